/*
 * Runs the base family handling unchanged for notice code 44.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class FamilyQuitHandler extends FamilyHandler {
    FamilyQuitHandler() {
        super(44);
    }
}
