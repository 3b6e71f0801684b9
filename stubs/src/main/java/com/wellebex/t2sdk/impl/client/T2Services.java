// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.impl.client;

import com.wellebex.mcstandin.MCStandIn;
import com.wellebex.t2sdk.interfaces.ICallBackMethod;
import com.wellebex.t2sdk.interfaces.IClient;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.configuration.IConfiguration;
import com.wellebex.t2sdk.interfaces.configuration.IElement;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The client container. init(file) reads the XML configuration: each root child
 * &lt;client name=".." callback=".."/&gt; declares a client whose callback class is created by
 * reflection, and &lt;mcserver&gt; configures the message-centre stand-in all clients reach.
 */
public class T2Services {
    private static final T2Services INSTANCE = new T2Services();

    private IConfiguration config;
    private MCStandIn server;
    private final Map<String, IClient> clients = new HashMap<String, IClient>();

    public static T2Services getInstance() {
        return INSTANCE;
    }

    /** Starts from the XML file; a second call replaces the first, stand-in included. */
    public synchronized void init(String xmlFile) throws T2SDKException {
        final IElement root;
        try {
            root = new XmlElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(xmlFile)).getDocumentElement());
        } catch (Exception e) {
            throw new T2SDKException("cannot read " + xmlFile + ": " + e.getMessage());
        }
        if (server != null) {
            server.stop();
        }
        server = new MCStandIn(root.getChild("mcserver"));
        clients.clear();
        for (IElement client : root.getChildren("client")) {
            try {
                ICallBackMethod callback = (ICallBackMethod) Class.forName(client.getProterty("callback"))
                        .getConstructor().newInstance();
                clients.put(client.getProterty("name"), new T2Client(callback, server));
            } catch (Exception e) {
                throw new T2SDKException("cannot create the callback of " + client.getProterty("name") + ": " + e);
            }
        }
        config = new IConfiguration() {
            public IElement getRoot() {
                return root;
            }
        };
    }

    /** Null until init. */
    public synchronized IConfiguration getT2sdkConfig() {
        return config;
    }

    public synchronized IClient getClient(String name) throws T2SDKException {
        IClient client = clients.get(name);
        if (client == null) {
            throw new T2SDKException("no client named " + name);
        }
        return client;
    }

    /** The message-centre stand-in the clients reach. */
    public synchronized MCStandIn getServer() {
        return server;
    }
}
