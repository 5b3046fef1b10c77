/*
 * Code 14: base handling through ActivityDao.updateUserCount with first argument 1.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class GroupExitHandler extends GroupHandler {
    GroupExitHandler() {
        super(14,1,false);
    }
}
