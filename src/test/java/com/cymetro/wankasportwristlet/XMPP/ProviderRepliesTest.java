/*
 * Feeds hand-made server replies to the providers that parse RequestPacket answers and checks what
 * they store and what they broadcast. Each reply comes from Social.reply with the parser on the
 * query start tag. Rows are then read back through the DAOs and intents through Social.broadcasts.
 * A new process before and after every test, plus a login as "me", gives each test the same user
 * and empty stores.
 */
package com.cymetro.wankasportwristlet.XMPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The providers XmppConnectionService registers for the RequestPacket replies: create circle/activity, profile, edit. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRepliesTest {

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
        // Logging in as "me" matches the groupOwner and username values the replies below use.
        Social.login("me");
    }

    @After
    public void tearDown() throws Exception {
        // Ending on a new process means no App or settings from this test reach the next one.
        Phone.newProcess();
    }

    @Test
    public void createdCircleIsStoredAsMineAndItsJsonBroadcast() throws Exception {
        // A group owned by "me" with one member, in the shape the server returns.
        String json = Social.group("g7", "me", 1).toString();
        XmlPullParser parser = Social.reply("com.lvtech.group", "<type>group</type><response>" + json + "</response>");
        // The provider returns an EmptyChildIQ and leaves the parser on the query element, which
        // is where Smack resumes.
        assertTrue(new GroupActivityProvider().parseIQ(parser) instanceof EmptyChildIQ);
        assertEquals("query", parser.getName());
        GroupInfo stored = CircleHelper.loadGroup("g7");
        // Owner and permission are both expected here, since groupOwner equals the login id set in
        // setUp.
        assertTrue(stored.isOwner());
        assertTrue(stored.hasPermission());
        // The result extra is the response JSON text, unchanged.
        assertEquals(json, Social.broadcasts("ACTION_INTENT_CREATE_GROUP").get(0).getStringExtra("result"));
    }

    @Test
    public void createdActivityIsStoredWithOwnerRole() throws Exception {
        // isCreator is empty, yet the stored role below is expected to be 1 for a create reply.
        new GroupActivityProvider().parseIQ(Social.reply("com.lvtech.group",
                "<type>activity</type><response>" + Social.activity("a7", "g7", 1, "").toString() + "</response>"));
        CircleActivity stored = ActivityDao.findByUid("a7");
        assertEquals(1, stored.getRole());
        assertEquals(1, Social.broadcasts("ACTION_INTENT_CREATE_ACTIVITY").size());
    }

    @Test
    public void createFailureCodesAreBroadcastAndStoreNothing() throws Exception {
        for (String code : new String[]{"100", "300", "500"}) {
            new GroupActivityProvider().parseIQ(Social.reply("com.lvtech.group",
                    "<type>group</type><response>" + code + "</response>"));
            // The broadcast list is cleared after each code, so get(0) always belongs to the code
            // just parsed.
            assertEquals(code, Social.broadcasts("ACTION_INTENT_CREATE_GROUP").get(0).getStringExtra("result"));
            org.robolectric.Shadows.shadowOf(App.getInstance()).clearBroadcastIntents();
        }
        // None of the failure codes left a circle row.
        assertTrue(CircleHelper.loadAll(0).isEmpty());
        // a type other than group/activity is not taken for either
        new GroupActivityProvider().parseIQ(Social.reply("com.lvtech.group", "<type>x</type><response>1</response>"));
        // The list was cleared in the loop, so an empty list here proves type x sent nothing.
        assertTrue(Social.broadcasts("ACTION_INTENT_CREATE_GROUP").isEmpty());
    }

    @Test
    public void profileEditReplyIsBroadcastOnlyForTypeOne() throws Exception {
        new ModifyPersonalDataProvider().parseIQ(Social.reply("com.lvtech.userinfo",
                "<type>1</type><response>http://127.0.0.1/icons/me.jpg</response>"));
        new ModifyPersonalDataProvider().parseIQ(Social.reply("com.lvtech.userinfo",
                "<type>2</type><response>1</response>"));
        // The type 2 reply added no broadcast, so only one is counted.
        assertEquals(1, Social.broadcasts("ACTION_INTENT_MODIFY_PERSONAL_DATA").size());
        assertEquals("http://127.0.0.1/icons/me.jpg",
                Social.broadcasts("ACTION_INTENT_MODIFY_PERSONAL_DATA").get(0).getStringExtra("result"));
    }

    @Test
    public void profileReplyStoresTheUserAndReportsLoginSuccess() throws Exception {
        // Every profile key is filled. goal is itself a JSON string nested inside the JSON.
        JSONObject profile = new JSONObject().put("username", "u42").put("equipment", "").put("icon", "i.jpg")
                .put("height", 172).put("email", "a@b.c").put("nickname", "Ann").put("phoneNumber", "555")
                .put("points", 30).put("sportsType", "run").put("gender", 1).put("signature", "hi")
                .put("goal", "{\"sleepGoal\":480,\"exGoal\":9000}").put("userType", 0).put("weight", "61.5")
                .put("birthday", "1990-01-02");
        XmlPullParser parser = Social.reply(RequestPacket.vcardNamespace, "<type>5</type><response>" + profile + "</response>");
        new LoginIQProvider().parseIQ(parser);
        assertEquals("query", parser.getName());
        // The login id moves from "me", set in setUp, to the username in the reply.
        assertEquals("u42", App.getLoginUserId());
        UserInfo me = App.getInstance().getUserInfo();
        assertEquals("Ann", me.getNick());
        assertEquals("hi", me.getSignature());
        // weight arrives as the string "61.5" and is read as a number.
        assertEquals(61.5, me.getWeight(), 0.001);
        // A successful profile reports a what of 0.
        assertEquals(0, Social.broadcasts("ACTION_LOGIN_MESSAGE").get(0).getIntExtra("what", -1));
    }

    @Test
    public void profileFailureOrBadProfileIsNotStored() throws Exception {
        // With no type element and a response of 500, the login broadcast carries -47.
        new LoginIQProvider().parseIQ(Social.reply(RequestPacket.vcardNamespace, "<response>500</response>"));
        assertEquals(-47, Social.broadcasts("ACTION_LOGIN_MESSAGE").get(0).getIntExtra("what", 0));
        // a profile without its goal is dropped whole: no row, the login id stays
        new LoginIQProvider().parseIQ(Social.reply(RequestPacket.vcardNamespace,
                "<response>{\"username\":\"u43\",\"equipment\":\"\"}</response>"));
        assertNull(UserInfoDao.findById("u43"));
        // The dropped profile left no row for u43, and the login id is still "me".
        assertEquals("me", App.getLoginUserId());
        // The second login broadcast also carries -47.
        assertEquals(-47, Social.broadcasts("ACTION_LOGIN_MESSAGE").get(1).getIntExtra("what", 0));
    }
}
