// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces.configuration;

import java.util.List;

/** One element of the XML configuration file. */
public interface IElement {
    /** First child element of that name, or null. */
    IElement getChild(String name);

    List<IElement> getChildren(String name);

    /** The attribute of that name, or null. */
    String getProterty(String name);
}
