package com.cymetro.wankasportwristlet.XMPP.notify;

import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

import org.json.JSONException;
import org.json.JSONObject;

class FamilyRemoveMemberHandler extends FamilyHandler {
    FamilyRemoveMemberHandler() {
        super(43);
    }

    /**
     * The removed member's info, if the notice carries it, is left out, so the base save does not
     * store the member again.
     */
    @Override
    protected FamilyMessage parseFamily(JSONObject jObj) throws JSONException {
        jObj.remove("extra_uinfo");
        return super.parseFamily(jObj);
    }

    @Override
    protected void handleFamily(FamilyMessage message) {
        // Deletes the member by type and id, then runs the base save of the family.
        MemberStore.deleteMember(message.getUserType(),message.getUserId());
        super.handleFamily(message);
    }
}
