/*
 * Reads a system notice from JSON into eleven fields, with the JSON key id stored as messageId.
 * Every key is required: a missing one makes getString or getInt throw JSONException, and no
 * object is built. Only uid has a getter.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessage {

    private String messageId;
    private int type;
    private String username;
    private String content;
    private int isRead;
    private int isOperation;
    private String createUsername;
    private String createNickname;
    private String uid;
    private String title;
    private String createTime;

    public SystemMessage(JSONObject jObj) throws JSONException {
        messageId = jObj.getString("id");
        type = jObj.getInt("type");
        username = jObj.getString("username");
        content = jObj.getString("content");
        isRead = jObj.getInt("isRead");
        isOperation = jObj.getInt("isOperation");
        createUsername = jObj.getString("createUsername");
        createNickname = jObj.getString("createNickname");
        uid = jObj.getString("uid");
        title = jObj.getString("title");
        createTime = jObj.getString("createTime");

    }

    public String getUid() {
        return uid;
    }
}
