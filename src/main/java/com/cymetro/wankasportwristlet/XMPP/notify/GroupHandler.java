/*
 * Handles group and friend notices. handle parses the JSON into a GroupMessage, then handleGroup
 * updates a stored user count for the message's group and broadcasts a refresh. Each subclass
 * fixes three values in its constructor: its notice code, the int passed first to the count calls,
 * and whether the add path or the update path runs.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupHandler extends MessageHandler<GroupMessage> {


    /**
     * Passed unchanged as the first argument to either count call. The subclasses use 1 or -1.
     */
    private int familyId;
    private boolean isAdd;

    @Override
    protected void process(GroupMessage message) {
        handleGroup(message);
    }

    @Override
    protected GroupMessage parse(JSONObject jObj) throws JSONException {
        return parseGroup(jObj);

    }

    public static Map<Integer, MessageHandler> createHandlers() {
        return toMap(new FriendAddHandler(),
                new FriendDeleteHandler(),
                new GroupJoinHandler(),
                new GroupExitHandler(),
                new GroupAddHandler(),
                new GroupKickHandler(),
                new GroupInviteHandler(),
                new GroupRemoveHandler());
    }

    public GroupHandler(int code,int familyId, boolean isAdd) {
        super(code);
        this.familyId = familyId;
        this.isAdd = isAdd;
    }
    protected GroupMessage parseGroup(JSONObject jObj) throws JSONException {
        return new GroupMessage(jObj);
    }

    /**
     * isAdd picks CircleHelper.addUserCount, otherwise ActivityDao.updateUserCount. The
     * ACTION_REFRESH_INTERFACE broadcast follows in both cases.
     */
    protected void handleGroup(GroupMessage message) {
        if (isAdd) {
            CircleHelper.addUserCount(familyId,message.getGroupId());
        } else {
            ActivityDao.updateUserCount(familyId, message.getGroupId());
        }
        App.getInstance().sendBroadcast(new Intent("ACTION_REFRESH_INTERFACE"));
    }
}
