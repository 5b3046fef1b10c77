/*
 * Code 16: base handling through ActivityDao.updateUserCount with first argument -1.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class GroupKickHandler extends GroupHandler {
    GroupKickHandler() {
        super(16,-1,false);
    }
}
