/*
 * Code 13: base handling through CircleHelper.addUserCount with first argument 1.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class GroupJoinHandler extends GroupHandler {
    GroupJoinHandler() {
        super(13,1,true);
    }
}
