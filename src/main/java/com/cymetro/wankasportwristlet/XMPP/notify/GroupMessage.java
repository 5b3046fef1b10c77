/*
 * Reads a group notice from JSON, and all four keys are required: a missing one makes getString or
 * getInt throw JSONException. Only the group id and username are exposed.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessage {

    private String nickname;
    private int type;
    private String groupId;
    private String username;

    public GroupMessage(JSONObject jObj) throws JSONException {
        nickname = jObj.getString("nickname");
        type = jObj.getInt("type");
        groupId = jObj.getString("groupId");
        username = jObj.getString("username");
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUsername() {
        return username;
    }
}
