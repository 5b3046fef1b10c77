/*
 * Drives MessagePacketListener.processPacket with chat messages whose body is a JSON object
 * carrying a numeric "type". For each type it checks what the listener leaves behind: rows in the
 * local tables, AppSettings' notice count, and the broadcasts that Social records. Each test
 * starts from a new Phone process logged in as 2001 with the notice count at zero. It seeds any
 * circle, activity, relation or weigh-in rows it needs, then feeds pushes through receive or
 * through a stanza parsed from XML, and reads the stores back. The JSON builders at the end give
 * each push the fields its type is read with.
 */
package com.cymetro.wankasportwristlet.XMPP.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.XMPP.Social;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.SystemNoticeDao;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;

import android.util.Xml;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushed messages from the server (a chat body with a JSON "type") turned into rows and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MessagePacketListenerTest {
    /**
     * JUnit makes a new instance of the test class for each test method, so every test gets its
     * own listener.
     */
    private final MessagePacketListener listener = new MessagePacketListener();

    @Before
    public void setUp() throws Exception {
        // Starts each test from a new process and then logs in as 2001, the account the pushes are
        // addressed to and the owner named in the family data.
        Phone.newProcess();
        Social.login("2001");
        // Notice-counting pushes are checked against exact counts such as 1 and 2, so the count
        // has to start at zero.
        AppSettings.getInstance().setNoticeNum(0);
    }

    @After
    public void tearDown() throws Exception {
        Phone.newProcess();
    }

    /**
     * Builds the stanza the server pushes: a chat message to 2001 whose body is the JSON text. The
     * packet ID joins type and groupId, so type 13 with groupId g1 gives p13g1, and two identical
     * member pushes carry the same ID.
     */
    private static Message push(String from, JSONObject body) {
        Message m = new Message("2001@127.0.0.1", Message.Type.chat);
        m.setFrom(from);
        m.setPacketID("p" + body.optInt("type") + body.optString("groupId"));
        m.setBody(body.toString());
        return m;
    }

    /**
     * Every notice here comes from the server's own address, unlike the group chat, whose sender
     * is a member's address.
     */
    private void receive(JSONObject body) {
        listener.processPacket(push("server@127.0.0.1", body));
    }

    @Test
    public void groupChatIsStoredWithItsSendTimeAndBroadcast() throws Exception {
        // Stores circle g1 before the chat arrives, so the message can be filed and counted under
        // it.
        CircleHelper.saveGroup(new GroupInfo(Social.group("g1", "u9", 3)));
        String body = new JSONObject().put("type", 40).put("nickName", "Bob").put("content", "hello")
                .put("groupId", "g1").put("icon", "b.jpg").put("destType", 1).toString();
        // kept offline by the server, so it comes with the time it was sent
        SmackConfiguration.getVersion(); // Smack's start-up (its extension providers), run by the service's first connection
        // Parses the stanza from XML rather than building it, so the delay element becomes an
        // extension of the Message. Namespace processing is switched on so that the urn:xmpp:delay
        // namespace is read.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // Escapes & and < in the JSON so it stays character data inside the body element. The
        // stamp 2023-11-14T22:13:20Z is epoch millisecond 1700000000000, the value checked below
        // as the send time.
        parser.setInput(new StringReader("<message id='c1' type='chat' from='u2@gpchat.127.0.0.1/x' to='2001@127.0.0.1'>"
                + "<body>" + body.replace("&", "&amp;").replace("<", "&lt;") + "</body>"
                + "<delay xmlns='urn:xmpp:delay' stamp='2023-11-14T22:13:20.000Z'/></message>"));
        // Moves from the start of the document to the message start tag, which is where
        // parseMessage expects to begin.
        parser.next();
        listener.processPacket(PacketParserUtils.parseMessage(parser));

        List<ChatMessage> stored = ChatMessageDao.findByGroup("g1");
        assertEquals(1, stored.size());
        ChatMessage m = stored.get(0);
        // The local part u2 of the sender's address, joined by a comma to the nickname Bob from
        // the body.
        assertEquals("u2,Bob", m.getUserId());
        assertEquals("hello", m.getContent());
        assertEquals("b.jpg", m.getIcon());
        assertEquals(1, m.getDestType());
        // Formatted with milliseconds in the default time zone; a match shows that the stored send
        // time is the delay stamp rather than the arrival time.
        assertEquals(com.cymetro.common.util.DateUtils.formatDateWithPattern(new Date(1700000000000L),
                "yyyy-MM-dd HH:mm:ss.SSS"), m.getSendTime());
        // One push leaves one unread message in g1.
        assertEquals(1, ChatMessageDao.countUnreadByGroup("g1"));
        ChatMessage sent = (ChatMessage) Social.broadcasts("ACTION_INTENT_GET_NEW_MSG").get(0).getSerializableExtra("msg");
        assertEquals("g1", sent.getGroupId());
        assertEquals(1, Social.broadcasts("ACTION_MESSAGE_COME_REFRESH_INTERFACE").size());
        assertEquals(0, AppSettings.getInstance().getNoticeNum()); // chat is not a notice
    }

    @Test
    public void friendRequestKeepsTheMessageIdToAcceptWith() throws Exception {
        // A type 1 notice from u2. Its id m1 is kept on the relation with u2, u2's nickname is
        // stored, and the notice is recorded with type 1 and counted once.
        receive(notice(1, "m1", "u2", "Bob"));
        assertEquals("m1", UserRelationStore.findMessageId("u2"));
        assertEquals("Bob", UserInfoDao.findById("u2").getNick());
        assertEquals(1, SystemNoticeDao.findByMsgId("m1").getType());
        assertEquals(1, AppSettings.getInstance().getNoticeNum());
        assertEquals(1, Social.broadcasts("ACTION_MESSAGE_COME_REFRESH_INTERFACE").size());
    }

    @Test
    public void acceptedFriendJoinsTheFriendList() throws Exception {
        // The relation of type 2 is expected to be gone after the type 4 push, replaced by an
        // entry in the friend list.
        UserRelationStore.insertRelation("u3", 2); // my pending invite
        JSONObject user = new JSONObject().put("username", "u3").put("nickname", "Cat").put("icon", "")
                .put("updateTime", "2024-05-01").put("weight", 60).put("height", 170).put("gender", 0)
                .put("points", 5).put("signature", "");
        // For type 4 the content is the accepted user's profile as a JSON object, in place of the
        // empty string that notice puts there.
        receive(notice(4, "m4", "u3", "Cat").put("content", user));
        assertFalse(UserRelationStore.hasRelation("u3", 2));
        List<UserInfo> friends = UserRelationStore.loadFriendList();
        assertEquals(1, friends.size());
        assertEquals("Cat", friends.get(0).getNick());
    }

    @Test
    public void memberCountPushesMoveTheStoredCounts() throws Exception {
        // The circle and the activity both start at 5 members. Pushes 13, 13 and 15 on g1 must
        // leave 6; pushes 14, 16 and 19 on a1 must leave 4. Each of the six pushes adds one
        // refresh broadcast.
        CircleHelper.saveGroup(new GroupInfo(Social.group("g1", "u9", 5)));
        ActivityDao.save(new CircleActivity(Social.activity("a1", "g1", 5, "3")));
        receive(member(13, "g1"));
        receive(member(13, "g1"));
        receive(member(15, "g1"));
        receive(member(14, "a1"));
        receive(member(16, "a1"));
        receive(member(19, "a1"));
        assertEquals(6, CircleHelper.loadGroup("g1").getUserCount());
        assertEquals(4, ActivityDao.findByUid("a1").getUserCount());
        assertEquals(6, Social.broadcasts("ACTION_REFRESH_INTERFACE").size());

        // Stores u5 in g1 with relation type 4. The type 6 push naming u5 then removes that
        // relation and takes g1 from 6 to 7.
        UserRelationStore.insertFullRelation(user("u5"), "g1", 4);
        assertTrue(UserRelationStore.hasRelationOfTypes("g1", "u5"));
        receive(member(6, "g1").put("username", "u5"));
        assertFalse(UserRelationStore.hasRelationOfTypes("g1", "u5"));
        assertEquals(7, CircleHelper.loadGroup("g1").getUserCount());
    }

    @Test
    public void deletedCircleOrActivityIsRemovedWithItsChat() throws Exception {
        CircleHelper.saveGroup(new GroupInfo(Social.group("g1", "u9", 5)));
        ActivityDao.save(new CircleActivity(Social.activity("a1", "g1", 5, "3")));
        // Puts a chat message in g1, so the check can show that deleting the circle takes its chat
        // with it.
        ChatMessageDao.save(new ChatMessage("u2", "2001", "hi", "2024-05-01", 1, 2, 0, "g1", "c1"));
        // Type 11 names the circle by uid and type 12 names the activity. Both are notices, which
        // gives the count of 2 checked below.
        receive(notice(11, "m11", "u9", "Owner").put("uid", "g1").put("isRead", 0).put("isOperation", 0));
        receive(notice(12, "m12", "u9", "Owner").put("uid", "a1").put("isRead", 0).put("isOperation", 0));
        assertNull(CircleHelper.loadGroup("g1"));
        assertNull(ActivityDao.findByUid("a1"));
        assertTrue(ChatMessageDao.findByGroup("g1").isEmpty());
        assertEquals(2, AppSettings.getInstance().getNoticeNum());
    }

    @Test
    public void pointsRewardUpdatesMyPointsOnlyForKnownRewards() throws Exception {
        // The content is a JSON string nested inside the JSON body; shareWX is a reward type the
        // listener acts on.
        receive(new JSONObject().put("type", 20).put("content", "{\"type\":\"shareWX\",\"totalPoints\":120,\"addPoint\":20}"));
        Intent reward = Social.broadcasts("ACTION_POINTS_REWARD_NOTIFICATION").get(0);
        assertEquals(120, reward.getIntExtra("totalPoints", 0));
        assertEquals(20, reward.getIntExtra("addPoint", 0));
        // Clears the cache before reading, so the 120 is read back from the user again rather than
        // from a cached object.
        App.getInstance().clearCachedUser();
        assertEquals(120, App.getInstance().getUserInfo().getPoints());

        // An unknown reward type adds no second broadcast. Neither points push counts as a notice.
        receive(new JSONObject().put("type", 20).put("content", "{\"type\":\"other\",\"totalPoints\":500,\"addPoint\":1}"));
        assertEquals(1, Social.broadcasts("ACTION_POINTS_REWARD_NOTIFICATION").size());
        assertEquals(0, AppSettings.getInstance().getNoticeNum());
    }

    @Test
    public void familyCreatedPushStoresTheFamily() throws Exception {
        JSONObject finfo = new JSONObject().put("create_time", "2024-05-01 10:00:00.000").put("icon", "")
                .put("last_update_time", "2024-05-01 10:00:00.000").put("n", 1).put("name", "Home")
                .put("owner", "2001").put("signature", "").put("uid", 77);
        // Type 41 carries the family in extra_finfo. extra_uinfo is set to JSON null rather than
        // left out, because putting a Java null into a JSONObject removes the key.
        receive(new JSONObject().put("type", 41).put("family_id", 77).put("user_id", "").put("user_type", 0)
                .put("extra_finfo", finfo).put("extra_uinfo", JSONObject.NULL));
        assertEquals(77, FamilyHelper.getCurrentFamily().getUid().intValue());
        assertEquals("Home", FamilyHelper.getCurrentFamily().getName());
        assertFalse(Social.broadcasts("ACTION_FAMILY_CHANGE").isEmpty());
    }

    @Test
    public void memberPushesAddAChangedMemberOnceAndRemoveIt() throws Exception {
        // Bluetooth is on and the band connection is set up before any family push arrives.
        Phone.bluetoothLeOn();
        BleManager.getInstance().initBandConnection(App.getInstance(), null); // as the main screen does at start
        // Type 42 with update count 2 adds member uid 5, user_type 1, to family 77.
        receive(family(42, 2, 1, 5, other(5, "Gran")));
        assertEquals(77, FamilyHelper.getCurrentFamily().getUid().intValue());
        assertEquals("Gran", FamilyHelper.loadMembers().get(0).getNick());
        // A weigh-in today for member 5, which the next change to that member should clear.
        WeightDao.insertIfAbsent(new BodyFatRecord(0, 0, 0, 5, 1, 58.4, 30, 50, 2.5, 40, 6, 1300, 22,
                DateUtils.today().getTime(), 1, 0));

        // changed on another phone: stored again in her place, her weigh-ins to be fetched anew
        receive(family(42, 3, 1, 5, other(5, "Nana")));
        // One member, not two: the changed member replaced the earlier entry.
        List<FamilyMember> members = FamilyHelper.loadMembers();
        assertEquals(1, members.size());
        assertEquals("Nana", members.get(0).getNick());
        assertTrue(members.get(0).isSynced());
        // Looks up user type 1 and uid 5, the same pair the weigh-in was stored with.
        assertTrue(WeightDao.findTodayRecords(1, 5).isEmpty());

        receive(family(43, 4, 1, 5, other(5, "Nana"))); // the notice may still carry her info
        assertTrue(FamilyHelper.loadMembers().isEmpty());
        // The family keeps the update count of the latest push, 4.
        assertEquals(4, FamilyHelper.getCurrentFamily().getUpdateN().intValue());
        // One family-change broadcast for each of the three pushes: 42, 42 and 43.
        assertEquals(3, Social.broadcasts("ACTION_FAMILY_CHANGE").size());
    }

    @Test
    public void familyWeighInsAreStoredOnceAndShownToTheScaleScreen() throws Exception {
        // Type 41 first, so that family 77 exists before any weigh-ins arrive.
        receive(family(41, 2, 0, "", null));
        // Now, with .000 appended so the timestamp has the millisecond form that the other family
        // dates use.
        String now = DateUtils.formatDateTime(System.currentTimeMillis()) + ".000";
        JSONArray items = new JSONArray().put(new JSONObject().put("owner", 5).put("owner_type", 1).put("weight", 58.4)
                .put("fat", 30.1).put("wet", 50).put("bones", 2.5).put("muscle", 40).put("visceral_fat", 6)
                .put("calorie", 1300).put("bmi", 22.5).put("gen_timestamp", now));
        // Type 46 from 2002 carries the weigh-ins as a JSON array in extra_uinfo. The same push
        // object is delivered twice.
        JSONObject push = family(46, 2, 0, "2002", null).put("extra_uinfo", items);
        receive(push);
        receive(push);
        List<Intent> shown = Social.broadcasts("ACTION_GATT_BODYFATINFO_NOTIFY_UI");
        // Two identical pushes produce only one broadcast to the scale screen.
        assertEquals(1, shown.size());
        BodyFatRecord record = (BodyFatRecord) shown.get(0).getSerializableExtra("bodyFat");
        assertEquals(10, record.getFlag());
        assertEquals(22.5, WeightDao.findTodayRecords(1, 5).get(0).getBmi(), 0);
        assertTrue(WeightDao.findUnuploaded().isEmpty()); // uploaded by the phone that weighed
    }

    @Test
    public void putOutOfAFamilyTheNoticeBringsTheAccountsOwnFamily() throws Exception {
        receive(family(42, 2, 1, 5, other(5, "Gran")));
        JSONObject me = new JSONObject().put("username", "2001").put("nick_in_group", "Me").put("nickname", "Nick 2001")
                .put("weight", 70).put("weight_h", 0).put("weight_l", 0).put("height", 180).put("gender", 0)
                .put("birthday", "").put("icon", "").put("signature", "");
        // Family 88 with a member list holding only 2001, sent as the notice content in string
        // form.
        JSONObject own = new JSONObject().put("family_info", familyInfo(88, 1)).put("wk_user_list", new JSONArray().put(me))
                .put("nwk_user_list", new JSONArray());
        // Type 31 about family 77 from 2002. Afterwards the current family must be 88, not 77.
        receive(notice(31, "f3", "2002", "Dad").put("uid", "77").put("content", own.toString()));
        assertEquals(88, FamilyHelper.getCurrentFamily().getUid().intValue());
        List<FamilyMember> members = FamilyHelper.loadMembers();
        assertEquals(1, members.size());
        assertTrue(members.get(0).isCurrentUser());
        assertEquals(31, SystemNoticeDao.findByMsgId("f3").getType());
        assertEquals(1, AppSettings.getInstance().getNoticeNum());
    }

    /**
     * Family info in the shape the pushes carry: uid is the family id and n its update count.
     */
    private static JSONObject familyInfo(int uid, int n) throws Exception {
        return new JSONObject().put("create_time", "2024-05-01 10:00:00.000").put("icon", "")
                .put("last_update_time", "2024-05-01 10:00:00.000").put("n", n).put("name", "Home")
                .put("owner", "2002").put("signature", "").put("uid", uid);
    }

    /** A family push of family 77 with its update count n, about one member. */
    private static JSONObject family(int type, int n, int userType, Object userId, JSONObject member) throws Exception {
        // String.valueOf lets userId be either 5 or an empty string. A null member becomes JSON
        // null, so extra_uinfo is always present.
        return new JSONObject().put("type", type).put("family_id", 77).put("user_id", String.valueOf(userId))
                .put("user_type", userType).put("extra_finfo", familyInfo(77, n))
                .put("extra_uinfo", member == null ? JSONObject.NULL : member);
    }

    /**
     * A member identified by a numeric uid, carrying a nickname, body measures and a birthday.
     */
    private static JSONObject other(int uid, String nick) throws Exception {
        return new JSONObject().put("uid", uid).put("nick", nick).put("gender", 1).put("height", 160)
                .put("birthday", "1950-03-01").put("weight", 58).put("weight_h", 59).put("weight_l", 57)
                .put("icon", "").put("signature", "");
    }

    @Test
    public void bodiesThatAreNotJsonOrHaveNoTypeAreDropped() throws Exception {
        // No sender and no packet ID; a plain-text body must be dropped without an exception,
        // which would fail the test.
        Message m = new Message("2001@127.0.0.1", Message.Type.chat);
        m.setBody("plain text");
        listener.processPacket(m);
        // Valid JSON with a groupId but no type.
        receive(new JSONObject().put("groupId", "g1"));
        assertTrue(Social.broadcasts("ACTION_MESSAGE_COME_REFRESH_INTERFACE").isEmpty());
    }

    /**
     * Notice fields: createUsername is the sender and username is the receiving account 2001. id,
     * uid and content are overridden per test.
     */
    private static JSONObject notice(int type, String id, String from, String nick) throws Exception {
        return new JSONObject().put("type", type).put("id", id).put("content", "").put("createNickname", nick)
                .put("createTime", "2024-05-01 10:00:00").put("createUsername", from).put("title", "")
                .put("uid", "").put("username", "2001");
    }

    /**
     * A member-count push for a circle or activity id. Its username is u8 unless a test replaces
     * it.
     */
    private static JSONObject member(int type, String groupId) throws Exception {
        return new JSONObject().put("type", type).put("groupId", groupId).put("username", "u8").put("nickname", "Dan");
    }

    private static UserInfo user(String id) {
        UserInfo u = new UserInfo();
        u.setUserId(id);
        return u;
    }
}
