/*
 * Turns family notices into local store updates. handle parses the JSON into a FamilyMessage
 * through parse and parseFamily, then process passes it to handleFamily. Subclasses differ only by
 * their notice code or by overriding those two hooks. createHandlers gathers one instance of each
 * into a map keyed by code.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyHandler extends MessageHandler<FamilyMessage> {

    @Override
    protected void process(FamilyMessage message) {
        handleFamily(message);
    }

    @Override
    protected FamilyMessage parse(JSONObject jObj) throws JSONException {
        return parseFamily(jObj);
    }

    /**
     * The keys are the subclass codes 41 to 45 and 47. A code with no entry here has no family
     * handler.
     */
    public static Map<Integer, MessageHandler> createHandlers() {
        return toMap(new FamilyCreateHandler(),
                new FamilyAddMemberHandler(),
                new FamilyRemoveMemberHandler(),
                new FamilyQuitHandler(),
                new FamilyDissolveHandler(),
                new FamilyTransferHandler());
    }

    protected FamilyMessage parseFamily(JSONObject jObj) throws JSONException {
        return new FamilyMessage(jObj);
    }

    /**
     * Saves the member only when the notice carries one. If family info came, saveFamily runs and
     * no broadcast is sent here. If it did not, the ACTION_FAMILY_CHANGE broadcast goes out
     * instead.
     */
    protected void handleFamily(FamilyMessage message) {
        if (message.getUserInfo() != null) {
            MemberStore.saveMember(message.getUserInfo());
        }
        if (message.getFamilyInfo() != null) {
            FamilyHelper.saveFamily(message.getFamilyInfo());
        } else {
            App.getInstance().sendBroadcast(new Intent("ACTION_FAMILY_CHANGE"));
        }
    }

    public FamilyHandler(int code) {
        super(code);
    }

}
