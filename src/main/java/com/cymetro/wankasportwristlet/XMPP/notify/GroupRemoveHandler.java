/*
 * Code 19: base handling through ActivityDao.updateUserCount with first argument -1.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

class GroupRemoveHandler extends GroupHandler {
    GroupRemoveHandler() {
        super(19,-1,false);
    }
}
