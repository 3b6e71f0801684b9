// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.impl.client;

import com.wellebex.t2sdk.interfaces.configuration.IElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/** IElement over a DOM element. */
public class XmlElement implements IElement {
    private final Element element;

    XmlElement(Element element) {
        this.element = element;
    }

    public IElement getChild(String name) {
        List<IElement> children = getChildren(name);
        return children.isEmpty() ? null : children.get(0);
    }

    public List<IElement> getChildren(String name) {
        List<IElement> children = new ArrayList<IElement>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                children.add(new XmlElement((Element) node));
            }
        }
        return children;
    }

    public String getProterty(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
