/*
 * Lazily created singleton that holds the shared XMPP connection set by callers. isLoggedIn is
 * true only when a connection is set, connected and authenticated; XmppManager checks it before
 * each send.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.XMPPConnection;

public class XmppConnectionHolder extends DialogController {
    private XMPPConnection connection = null;
    private static XmppConnectionHolder instance;

    private XmppConnectionHolder() {
    }

    public static synchronized XmppConnectionHolder getInstance() {
        if (instance == null) {
            instance = new XmppConnectionHolder();
        }
        return instance;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    public boolean isLoggedIn() {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }
}
