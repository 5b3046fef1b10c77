/*
 * Builds SET IQs in groupNamespace that send details of a group or an activity. The details go as
 * a JSON string in a groupInfo child, with a type child and a Base64 icon child, and the class
 * also parses the reply. The type argument picks the JSON keys: "group" uses groupId, groupName,
 * groupSlogan and groupIcon, and any other value uses uid, title, content and icon. In the reply,
 * JSON with groupName updates the stored group; other JSON is saved as an activity with role 1.
 * Both paths broadcast ACTION_INTENT_CHANGE_GROUPPASSWORD.
 */
package com.cymetro.wankasportwristlet.XMPP.iq;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.XMPP.EmptyChildIQ;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GroupInfoIQ extends CustomIQ implements IQProvider {

    public static String groupNamespace = "com.lvtech.groupName";

    public GroupInfoIQ() {
        super();
        setType(Type.SET);
        setNamespace(groupNamespace);
    }

    /**
     * The JSON icon entry is always the fixed text ".jpg"; the image itself goes in the icon
     * child, read from the icon path.
     */
    public GroupInfoIQ(String groupID, String groupName, String groupSlogan, String icon, String type) {
        this();
        JSONObject jsonObject = new JSONObject();
        try {
            if ("group".equals(type)) {
                jsonObject.put("groupId", groupID);
                jsonObject.put("groupName", groupName);
                jsonObject.put("groupSlogan", groupSlogan);
                jsonObject.put("groupIcon", ".jpg");
                setGroupInfo(jsonObject.toString());
                setEntityType(type);
                setIcon(icon);
            } else {
                // activity
                jsonObject.put("uid", groupID);
                jsonObject.put("title", groupName);
                jsonObject.put("content", groupSlogan);
                jsonObject.put("icon", ".jpg");
                setGroupInfo(jsonObject.toString());
                setEntityType(type);
                setIcon(icon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text-only variant: the JSON has no icon entry and the icon child is empty.
     */
    public GroupInfoIQ(String groupID, String groupName, String groupSlogan, String type) {
        this();
        JSONObject jsonObject = new JSONObject();
        try {
            if ("group".equals(type)) {
                jsonObject.put("groupId", groupID);
                jsonObject.put("groupName", groupName);
                jsonObject.put("groupSlogan", groupSlogan);
                setGroupInfo(jsonObject.toString());
                setEntityType(type);
                setIcon("");
            } else {
                // activity
                jsonObject.put("uid", groupID);
                jsonObject.put("title", groupName);
                jsonObject.put("content", groupSlogan);
                setGroupInfo(jsonObject.toString());
                setEntityType(type);
                setIcon("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Icon-only variant: the JSON carries just the id and the ".jpg" entry, and the icon child
     * holds the image.
     */
    public GroupInfoIQ(String groupID, String icon, String type) {
        this();
        JSONObject jsonObject = new JSONObject();
        try {
            if ("group".equals(type)) {
                jsonObject.put("groupId", groupID);
                jsonObject.put("groupIcon", ".jpg");
                setGroupInfo(jsonObject.toString());
                setEntityType(type);
                setIcon(icon);
            } else {
                // activity
                jsonObject.put("uid", groupID);
                jsonObject.put("icon", ".jpg");
                setGroupInfo(jsonObject.toString());
                setEntityType(type);
                setIcon(icon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setGroupInfo(String value) {
        setChildText("groupInfo", value);
    }

    /**
     * An empty path writes an empty icon element; any other path is read as Base64. A read
     * failure, or a null path, is printed and leaves any existing icon child unchanged.
     */
    public void setIcon(String path) {
        if ("".equals(path)) {
            setChildText("icon", "");
        } else {
            try {
                setChildText("icon", readFileAsBase64(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEntityType(String enType) {
        setChildText("type", enType);
    }

    @Override
    public CharSequence getChildElementXML() {
        return this.queryElement.asXML();
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            String currentTag = "";
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // currentTag is not cleared on end tags, so text after the response
                        // element closes is also tried as JSON. Non-JSON text such as whitespace
                        // fails in the inner catch and is skipped.
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String txt = parser.getText();
                        if (currentTag.equals("response")) {
                            // If showTip returns true, the reply is left to it and an EmptyChildIQ
                            // is returned at once.
                            if (XmppManager.getInstance().showTip(groupNamespace)) {
                                return new EmptyChildIQ();
                            }
                            try {
                                JSONObject json = new JSONObject(txt);
                                // groupName decides the branch. For example,
                                // {"groupName":"Runners",...} updates the group and broadcasts
                                // with a result extra of "". {"uid":...} without groupName is
                                // stored as an activity with role 1 and broadcast with no extra.
                                if (json.has("groupName")) {
                                    GroupInfo g = new GroupInfo(json);
                                    CircleHelper.updateGroup(g);
                                    Intent i = new Intent("ACTION_INTENT_CHANGE_GROUPPASSWORD");
                                    i.putExtra("result", "");
                                    App.getInstance().sendBroadcast(i);
                                } else {
                                    CircleActivity ca = new CircleActivity(json);
                                    ca.setRole(1);
                                    ActivityDao.save(ca);
                                    Intent i = new Intent("ACTION_INTENT_CHANGE_GROUPPASSWORD");
                                    App.getInstance().sendBroadcast(i);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if ("query".equals(parser.getName())) {
                        break;
                    }
                }
                eventType = parser.next();
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new EmptyChildIQ();
    }
}
