/*
 * Code 15: base handling through CircleHelper.addUserCount with first argument -1.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class GroupAddHandler extends GroupHandler {
    GroupAddHandler() {
        super(15,-1,true);
    }
}
