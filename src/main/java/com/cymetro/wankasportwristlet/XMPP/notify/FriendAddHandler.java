/*
 * For code 6, calls UserRelationStore.deleteFriendRelation with the group id and username. The
 * base then calls CircleHelper.addUserCount with first argument 1.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;

class FriendAddHandler extends GroupHandler {
    FriendAddHandler() {
        super(6,1,true);
    }

    @Override
    protected void handleGroup(GroupMessage message) {
        UserRelationStore.deleteFriendRelation(message.getGroupId(),message.getUsername());
        super.handleGroup(message);
    }
}
