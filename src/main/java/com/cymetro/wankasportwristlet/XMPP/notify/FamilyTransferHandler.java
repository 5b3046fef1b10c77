/*
 * Runs the base family handling unchanged for notice code 47.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class FamilyTransferHandler extends FamilyHandler {
    FamilyTransferHandler() {
        super(47);
    }
}
