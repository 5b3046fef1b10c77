package com.cymetro.wankasportwristlet.XMPP.notify;

import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

class FamilyRemoveMemberHandler extends FamilyHandler {
    FamilyRemoveMemberHandler() {
        super(43);
    }

    @Override
    protected void handleFamily(FamilyMessage message) {
        // Deletes the member by type and id, then runs the base save with whatever the message
        // carries.
        MemberStore.deleteMember(message.getUserType(),message.getUserId());
        super.handleFamily(message);
    }
}
