/*
 * Builds the fixtures the XMPP tests share. It stores a user and makes it the logged-in one,
 * builds group and activity JSON in the shape of the server's replies, wraps reply children in an
 * iq/query document with a pull parser placed where a provider starts, and collects the app's
 * broadcasts by action. Every helper reads the current App or its Robolectric shadow, and the
 * tests call Phone.newProcess before using them.
 */
package com.cymetro.wankasportwristlet.XMPP;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Xml;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** Fixtures of the social tests: a logged-in user, server replies and what the app broadcast. */
public final class Social {

    /** The profile reply has stored this user and made it the logged-in one. */
    public static UserInfo login(String id) {
        UserInfo me = new UserInfo();
        // The nickname becomes "Nick " plus the id. XmppConnectionServiceTest expects "Nick 2001"
        // as the chat's nickName.
        me.setUserId(id);
        me.setNick("Nick " + id);
        UserInfoDao.save(me);
        // The row is saved before the login id is set, and clearCachedUser runs after both.
        AppSettings.getInstance().setLoginUserId(id);
        App.getInstance().clearCachedUser();
        return me;
    }

    public static JSONObject group(String id, String owner, int userCount) throws Exception {
        // Only id, owner and userCount vary; the rest are fixed. groupName is "Runners " plus the
        // id, so "g1" gives the "Runners g1" that UserServiceReplyTest checks.
        return new JSONObject().put("groupId", id).put("groupName", "Runners " + id).put("groupOwner", owner)
                .put("groupCreationDate", "2024-05-01").put("groupSlogan", "run daily").put("userCount", userCount)
                .put("groupType", 1).put("groupIcon", "").put("groupClassify", "").put("groupLabel", "")
                .put("groupPlace", "").put("lat", 0).put("lng", 0).put("isHot", "0").put("updateTime", "2024-05-02");
    }

    public static JSONObject activity(String uid, String groupId, int userCount, String isCreator) throws Exception {
        // isCreator is passed through as a string. The tests use "" and "1".
        return new JSONObject().put("uid", uid).put("groupId", groupId).put("username", "u9")
                .put("createTime", "2024-05-01").put("title", "Park run").put("content", "5 km")
                .put("startTime", "2024-06-01 08:00").put("endTime", "2024-06-01 10:00").put("icon", "")
                .put("place", "").put("status", 0).put("isHot", "0").put("userCount", userCount).put("isCreator", isCreator);
    }

    /** A reply IQ from the server, the parser on its child element as Smack hands it to a provider. */
    public static XmlPullParser reply(String namespace, String children) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, the query's xmlns is read as its namespace rather than as a plain
        // attribute.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<iq type=\"result\" id=\"r1\" to=\"me@127.0.0.1/SportWirstlet\">"
                + "<query xmlns=\"" + namespace + "\">" + children + "</query></iq>"));
        // The empty loop advances past the iq start tag and stops on the query start tag, the
        // event a provider expects to begin on.
        while (parser.next() != XmlPullParser.START_TAG || !"query".equals(parser.getName())) {
        }
        return parser;
    }

    /** The broadcasts the app sent with this action, oldest first. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric records broadcasts in the order they were sent, and the filter keeps that
        // order, so index 0 is the first one matching.
        for (Intent i : shadowOf(App.getInstance()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private Social() {
    }
}
