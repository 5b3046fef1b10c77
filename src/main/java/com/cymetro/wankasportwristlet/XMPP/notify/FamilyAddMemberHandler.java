/*
 * For notice code 42, calls MemberStore.deleteMember with the notice's user type and id, then runs
 * the base family save, which stores any member info the notice carries.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

class FamilyAddMemberHandler extends FamilyHandler {
    FamilyAddMemberHandler() {
        super(42);
    }

    @Override
    protected void handleFamily(FamilyMessage message) {
        MemberStore.deleteMember(message.getUserType(),message.getUserId());
        super.handleFamily(message);
    }
}
