/*
 * Code 18: base handling through CircleHelper.addUserCount with first argument -1.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class GroupInviteHandler extends GroupHandler {
    GroupInviteHandler() {
        super(18,-1,true);
    }
}
