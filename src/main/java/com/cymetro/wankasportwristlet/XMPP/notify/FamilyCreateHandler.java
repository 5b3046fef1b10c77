/*
 * Runs the base family save and broadcast unchanged for notice code 41.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class FamilyCreateHandler extends FamilyHandler {
    FamilyCreateHandler() {
        super(41);
    }
}
