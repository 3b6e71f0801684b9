// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces.configuration;

public interface IConfiguration {
    IElement getRoot();
}
