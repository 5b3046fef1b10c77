/*
 * Parses the server's replies to the user-service IQ, and to the group-info and activity-invite
 * IQs, through those IQ classes' own parseIQ. It then checks the rows in the local stores and the
 * broadcasts sent. parse() builds a reply in the user-service namespace from a type and a response
 * text, and also checks that parsing stops on the query end tag. Each test starts and ends in a
 * new process, logged in as "me", so the stores and broadcast lists begin empty.
 */
package com.cymetro.wankasportwristlet.XMPP.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.XMPP.EmptyChildIQ;
import com.cymetro.wankasportwristlet.XMPP.Social;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The server's replies to the app's own IQs, parsed into rows and broadcasts by the IQ classes that sent them. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceReplyTest {
    private static final String NS = "com.lvtech.userservice";

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
        Social.login("me");
    }

    @After
    public void tearDown() throws Exception {
        Phone.newProcess();
    }

    private static void parse(String type, String response) throws Exception {
        // The response is inserted as raw text, so it can be a code such as "5" or a whole JSON
        // object.
        XmlPullParser parser = Social.reply(NS, "<type>" + type + "</type><response>" + response + "</response>");
        // A bare UserServiceIQ is used only as the parser here; its parseIQ handles every type in
        // this namespace.
        IQ iq = new UserServiceIQ().parseIQ(parser);
        assertTrue(iq instanceof EmptyChildIQ);
        // the parser is left on the end of query, where Smack goes on from
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("query", parser.getName());
    }

    @Test
    public void joiningACircleStoresItAndMakesMeAMember() throws Exception {
        // The group is owned by u9 with 8 members. It is stored with permission even though "me"
        // is not the owner.
        parse("13", Social.group("g1", "u9", 8).toString());
        GroupInfo stored = CircleHelper.loadGroup("g1");
        assertEquals("Runners g1", stored.getGroupName());
        assertEquals(8, stored.getUserCount());
        assertTrue(stored.hasPermission());
        assertEquals(1, Social.broadcasts("ACTION_REFRESH_INTERFACE").size());
    }

    @Test
    public void fullCircleAndFailureCodesStoreNothing() throws Exception {
        parse("13", "5");
        Intent full = Social.broadcasts("ACTION_REFRESH_INTERFACE").get(0);
        // A type 13 reply of "5" is passed on as a string type extra, and no circle is stored.
        assertEquals("5", full.getStringExtra("type"));
        for (String code : new String[]{"0", "100", "500"}) {
            parse("14", code);
        }
        // Each of the three codes for type 14 sends a failure broadcast.
        assertEquals(3, Social.broadcasts("ACTION_SYSTEM_MESSAGE_PROCESS_FAIL").size());
        // The failure codes add no refresh, so only the earlier one is counted.
        assertEquals(1, Social.broadcasts("ACTION_REFRESH_INTERFACE").size());
        assertTrue(CircleHelper.loadAll(0).isEmpty());
    }

    @Test
    public void activityJoinAndQuitKeepTheLocalActivityInStep() throws Exception {
        // A type 14 reply with an activity JSON stores that activity.
        parse("14", Social.activity("a1", "g1", 3, "").toString());
        CircleActivity joined = ActivityDao.findByUid("a1");
        assertEquals(3, joined.getRole());
        assertTrue(joined.hasPermission());
        // A type 16 reply carries just the activity uid.
        parse("16", "a1");
        CircleActivity left = ActivityDao.findByUid("a1");
        assertEquals(0, left.getRole());
        // Leaving lowers the stored count by one: 3 becomes 2. The role drops to 0 and permission
        // is lost.
        assertEquals(2, left.getUserCount());
        assertFalse(left.hasPermission());
        List<Intent> refreshes = Social.broadcasts("ACTION_REFRESH_INTERFACE");
        // Index 1 is the refresh from the quit; its result extra is 16.
        assertEquals(16, refreshes.get(1).getIntExtra("result", 0));
    }

    @Test
    public void friendInviteAndDeleteReplies() throws Exception {
        parse("1", "u2");
        // A type 1 reply of u2 stores a relation of kind 2 for u2.
        assertTrue(UserRelationStore.hasRelation("u2", 2));
        // This broadcast's action is the namespace string itself.
        assertEquals("u2", Social.broadcasts(NS).get(0).getStringExtra("result"));

        UserInfo friend = new UserInfo();
        friend.setUserId("u3");
        UserInfoDao.save(friend);
        // A kind 0 relation and a user row are prepared for u3, so the delete below has something
        // to remove.
        UserRelationStore.insertRelation("u3", 0);
        parse("10", "u3");
        assertFalse(UserRelationStore.hasRelation("u3", 0));
        // The type 10 reply removes both the relation and the user row.
        assertNull(UserInfoDao.findById("u3"));
        assertEquals(1, Social.broadcasts("USER_SERVICE_DELETE_FRIEND").size());
    }

    @Test
    public void kickRepliesNameWhoWasRemoved() throws Exception {
        parse("11", "u4");
        parse("12", "u5");
        // Type 11 names the removed circle member and type 12 the removed activity member, each in
        // the text extra.
        assertEquals("u4", Social.broadcasts("USER_SERVICE_DELETE_CIRCLE_MEMBER").get(0).getStringExtra("text"));
        assertEquals("u5", Social.broadcasts("USER_SERVICE_DELETE_ACTIVITY_MEMBER").get(0).getStringExtra("text"));
    }

    @Test
    public void familyInvitationRepliesNameTheAskedAndBringTheFamilyJoined() throws Exception {
        // Logging in as 2002 makes 2001, in the reply, the other account.
        Social.login("2002");
        parse("30", "2001");
        Intent asked = Social.broadcasts("ACTION_REFRESH_INTERFACE").get(0);
        assertEquals(30, asked.getIntExtra("type", 0));
        // The type 30 reply is broadcast with an int type extra and the named user id.
        assertEquals("2001", asked.getStringExtra("userId"));

        parse("32", "5"); // full: nothing joined
        // After the full reply of "5" no family is joined, and the current family's uid reads 0.
        assertEquals(0, FamilyHelper.getCurrentFamily().getUid().intValue());
        JSONObject info = new JSONObject().put("uid", 77).put("name", "Home").put("owner", "2001").put("signature", "")
                .put("icon", "").put("n", 3).put("create_time", "2024-05-01 10:00:00.000")
                .put("last_update_time", "2024-05-02 10:00:00.000");
        // Two accounts, 2001 and 2002, are listed under wk_user_list.
        JSONArray accounts = new JSONArray();
        for (String id : new String[]{"2001", "2002"}) {
            accounts.put(new JSONObject().put("username", id).put("nick_in_group", "N" + id).put("weight", 70)
                    .put("weight_h", 0).put("weight_l", 0).put("height", 180).put("gender", 0).put("birthday", "")
                    .put("icon", "").put("signature", ""));
        }
        // One member with no account goes in nwk_user_list with uid 5.
        JSONObject gran = new JSONObject().put("uid", 5).put("nick", "Gran").put("gender", 1).put("height", 160)
                .put("birthday", "1950-03-01").put("weight", 58).put("weight_h", 59).put("weight_l", 57).put("icon", "")
                .put("signature", "");
        parse("32", new JSONObject().put("family_info", info).put("wk_user_list", accounts)
                .put("nwk_user_list", new JSONArray().put(gran)).toString());
        assertEquals("Home", FamilyHelper.getCurrentFamily().getName());
        // The two accounts plus the one non-account member make 3 members.
        assertEquals(3, FamilyHelper.loadMembers().size());
        assertEquals("Gran", MemberStore.getMemberByType(1, 5).getNick());
        // Index 2 is the third refresh, after the ones from the type 30 reply and the full reply.
        assertEquals(32, Social.broadcasts("ACTION_REFRESH_INTERFACE").get(2).getIntExtra("type", 0));
    }

    @Test
    public void groupInfoReplyUpdatesTheCircleOrTheActivity() throws Exception {
        // The circle is stored first, so the reply below updates an existing row.
        CircleHelper.saveGroup(new GroupInfo(Social.group("g1", "me", 4)));
        IQ iq = new GroupInfoIQ().parseIQ(Social.reply(GroupInfoIQ.groupNamespace,
                "<response>" + Social.group("g1", "me", 4).put("groupName", "Walkers").toString() + "</response>"));
        assertTrue(iq instanceof EmptyChildIQ);
        // Only the name was changed in the reply, and the stored name follows it.
        assertEquals("Walkers", CircleHelper.loadGroup("g1").getGroupName());

        new GroupInfoIQ().parseIQ(Social.reply(GroupInfoIQ.groupNamespace,
                "<response>" + Social.activity("a2", "g1", 6, "1").put("title", "Night run").toString() + "</response>"));
        CircleActivity activity = ActivityDao.findByUid("a2");
        assertEquals("Night run", activity.getTitle());
        assertTrue(activity.isOwner());
        // One broadcast is counted for each of the two replies.
        assertEquals(2, Social.broadcasts("ACTION_INTENT_CHANGE_GROUPPASSWORD").size());
    }

    @Test
    public void activityInviteReplyIsBroadcast() throws Exception {
        XmlPullParser parser = Social.reply(ActivityInviteIQ.activityNamespace, "<response>ok</response>");
        new ActivityInviteIQ().parseIQ(parser);
        assertEquals(1, Social.broadcasts("ACTION_INTENT_INVITE_FOR_MOVEMENT").size());
        // As with the other replies, the parser ends on the query element.
        assertEquals("query", parser.getName());
    }
}
