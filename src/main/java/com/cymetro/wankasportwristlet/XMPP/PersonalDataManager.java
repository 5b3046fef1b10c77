package com.cymetro.wankasportwristlet.XMPP;

/**
 * Decides whether the reply to a RequestPacket (circle or activity creation, profile edit) is
 * dropped. Those requests go out through XmppManager, whose loading dialog carries the request
 * namespace as its tag: a reply whose namespace matches a dialog that was closed otherwise (state 1,
 * e.g. by its timeout) is ignored; any other reply closes the dialog by tag and is handled.
 */
public class PersonalDataManager {
    private static PersonalDataManager instance;

    private PersonalDataManager() {
    }

    public static synchronized PersonalDataManager getInstance() {
        if (instance == null) {
            instance = new PersonalDataManager();
        }
        return instance;
    }

    public boolean shouldIgnore(String namespace) {
        return XmppManager.getInstance().showTip(namespace);
    }
}
