/*
 * For code 8, calls UserRelationStore.deleteFriendRelation by group id and username. The base then
 * calls ActivityDao.updateUserCount with first argument 1 and broadcasts a refresh.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;

class FriendDeleteHandler extends GroupHandler {
    FriendDeleteHandler() {
        super(8,1,false);
    }

    @Override
    protected void handleGroup(GroupMessage message) {
        UserRelationStore.deleteFriendRelation(message.getGroupId(),message.getUsername());
        super.handleGroup(message);
    }
}
