/*
 * Runs the base family handling unchanged for notice code 45.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class FamilyDissolveHandler extends FamilyHandler {
    FamilyDissolveHandler() {
        super(45);
    }
}
