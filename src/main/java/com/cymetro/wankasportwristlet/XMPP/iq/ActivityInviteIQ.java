/*
 * Acts both as an outgoing SET IQ in activityNamespace, carrying invite fields as query children,
 * and as the provider that reads the reply. parseIQ watches for text directly inside a response
 * element. Unless XmppManager's showTip takes the reply, it broadcasts
 * ACTION_INTENT_INVITE_FOR_MOVEMENT. The reply text itself is not used.
 */
package com.cymetro.wankasportwristlet.XMPP.iq;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.XMPP.EmptyChildIQ;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ActivityInviteIQ extends CustomIQ implements IQProvider {

    public static String activityNamespace = "com.lvtech.activityrecommend";

    public ActivityInviteIQ() {
        super();
        setType(Type.SET);
        setNamespace(activityNamespace);
    }

    /**
     * Children are appended in call order: groupId, activityId, title, users, activityStartTime,
     * nickname. A null argument leaves its element out.
     */
    public ActivityInviteIQ(String groupId, String activityId, String activityName,
                            String activityStartTime, String nickname, String users) {
        this();
        setGroupId(groupId);
        setActivityId(activityId);
        setTitle(activityName);
        setUsers(users);
        setStartTime(activityStartTime);
        setNickname(nickname);
    }

    public void setGroupId(String id) {
        setChildText("groupId", id);
    }

    public void setActivityId(String id) {
        setChildText("activityId", id);
    }

    public void setTitle(String title) {
        setChildText("title", title);
    }

    public void setStartTime(String st) {
        setChildText("activityStartTime", st);
    }

    public void setNickname(String nickName) {
        setChildText("nickname", nickName);
    }

    public void setUsers(String users) {
        setChildText("users", users);
    }

    @Override
    public CharSequence getChildElementXML() {
        // Serializes the whole query element, with its namespace and children, as the child XML of
        // the IQ.
        return this.queryElement.asXML();
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) {
        try {
            String currentTag = "";
            int eventType = parser.getEventType();
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // currentTag is cleared on every end tag, so only text that directly
                        // follows the response start tag counts; text after a nested end tag does
                        // not.
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = "";
                        break;
                    case XmlPullParser.TEXT:
                        parser.getText();
                        if (currentTag.equals("response")) {
                            // When showTip returns true for this namespace, parsing stops here and
                            // an EmptyChildIQ is returned.
                            if (XmppManager.getInstance().showTip(activityNamespace)) {
                                return new EmptyChildIQ();
                            }
                            if (currentTag.equals("response")) {
                                if (XmppManager.getInstance().showTip(activityNamespace)) {
                                    return new ActivityInviteIQ();
                                }
                                // Reached only when both showTip calls return false.
                                Intent i = new Intent("ACTION_INTENT_INVITE_FOR_MOVEMENT");
                                App.getInstance().sendBroadcast(i);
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
