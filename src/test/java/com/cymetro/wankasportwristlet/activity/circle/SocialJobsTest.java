package com.cymetro.wankasportwristlet.activity.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.SportUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The social jobs from the app's start (logged in; the drawer's Friends item or the profile header) against the
 * backend replacement on this machine. The other accounts' side is played through the replacement's own methods,
 * each as that account would send it over XMPP or Hessian, or through a plain Smack connection where a job needs
 * a second client online (the group chat).
 */
@RunWith(PhoneRunner.class)
public class SocialJobsTest {

    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private static int accounts;

    @Before
    public void aPhoneWithTheBackend() throws Exception {
        Phone.newProcess();
        backend = Phone.backend();
        Phone.playPhone();
        Phone.grantRuntimePermissions();
        AppSettings.getInstance().setLauchShow(false);
        AppSettings.getInstance().setVersionCode(app, SportUtils.getVersionCode(app));
    }

    // ---- the other accounts, through the backend's own methods ----

    /** A new account with this nickname (its profile filled in, so its login skips the first-run wizard). */
    private String account(String nick) throws Exception {
        String email = nick.toLowerCase().replace(' ', '.') + (++accounts) + "@example.com";
        synchronized (backend) {
            backend.accounts.regist(new JSONObject().put("email", email).put("password", "secret1").toString(), null);
            for (JSONObject u : backend.accounts.users.values()) {
                if (u.getString("email").equals(email)) {
                    u.put("nickname", nick).put("weight", "70").put("height", 175);
                    return u.getString("username");
                }
            }
        }
        throw new AssertionError(email);
    }

    /** What an account does through the backend (as its own app would send it), under the backend's lock. */
    private <T> T as(Callable<T> call) throws Exception {
        synchronized (backend) {
            return call.call();
        }
    }

    private String newCircle(String owner, String name) throws Exception {
        String reply = as(() -> backend.circles.create(owner, Map.of("type", "group",
                "groupInfo", new JSONObject().put("groupName", name).put("groupType", 1).toString(), "icon", "")));
        return new JSONObject(reply).getString("groupId");
    }

    /** An activity in this circle from this many hours from now for that many hours. */
    private String newActivity(String owner, String circle, String title, int fromHours, int hours) throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long start = System.currentTimeMillis() + fromHours * 3600000L;
        JSONObject info = new JSONObject().put("title", title).put("content", "all welcome")
                .put("startTime", f.format(start)).put("endTime", f.format(start + hours * 3600000L)).put("groupId", circle);
        String reply = as(() -> backend.circles.create(owner, Map.of("type", "activity", "activityInfo", info.toString(),
                "users", owner, "icon", "")));
        return new JSONObject(reply).getString("uid");
    }

    private String userService(String user, String oper, int type, String uid, String users) throws Exception {
        return as(() -> backend.circles.userService(user, Map.of("oper", oper, "type", String.valueOf(type), "uid", uid,
                "users", users)));
    }

    /** The id of the last notice of this type the account got. */
    private String noticeId(String user, int type) throws Exception {
        String id = null;
        for (JSONObject n : backend.notices.notices.get(user)) {
            id = n.getInt("type") == type ? n.getString("id") : id;
        }
        return id;
    }

    /** One account asks, the other accepts: friends on both sides. */
    private void befriend(String asker, String other) throws Exception {
        userService(asker, "inviteUser", 1, asker, other);
        userService(other, "userResponse", 4, noticeId(other, 1), "");
    }

    /** The account's own app online as a plain XMPP client; its chat messages are collected from the login on. */
    private XMPPTCPConnection online(String id) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(Backend.HOST,
                Integer.parseInt(backend.setting().split("[:/]")[1]));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection client = new XMPPTCPConnection(config);
        client.connect();
        inboxes.put(client, client.createPacketCollector(new MessageTypeFilter(Message.Type.chat)));
        client.login(backend.accounts.users.get(id).getString("email"), "secret1", "test");
        return client;
    }

    private final Map<XMPPTCPConnection, PacketCollector> inboxes = new java.util.HashMap<>();

    /** The next chat message the client gets. */
    private Message received(XMPPTCPConnection client) {
        Message m = (Message) inboxes.get(client).nextResult(5000);
        assertTrue("no message", m != null);
        return m;
    }

    private JSONObject nextMessage(XMPPTCPConnection client) throws Exception {
        return new JSONObject(received(client).getBody());
    }

    /** The JSON body of the next message of this type the client gets, the others passed over. */
    private JSONObject nextMessage(XMPPTCPConnection client, int type) throws Exception {
        JSONObject m;
        while ((m = nextMessage(client)).getInt("type") != type) {
            continue;
        }
        return m;
    }

    // ---- the person's part ----

    /** The screen of this class once the app's threads have started it; screens started before it are shown too. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        Activity found = null;
        while (found == null || !screen.isInstance(found)) {
            Phone.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            found = phone.startScreen(shadowOf(app).getNextStartedActivity());
        }
        return (T) found;
    }

    /** Lets the app's threads run and its clock move on (its delayed posts run) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View text, String value) {
        ((EditText) text).setText(value);
    }

    /** From the launcher to the main screen, logged in as this account (tapping the profile header to log in). */
    private MainActivity logIn(String id) throws Exception {
        long t = System.currentTimeMillis();
        phone.launch();
        System.out.println("TIME launch " + (System.currentTimeMillis() - t));
        MainActivity main = (MainActivity) phone.runUntilIdle(20);
        System.out.println("TIME main " + (System.currentTimeMillis() - t));
        main.onClick(main.findViewById(R.id.ll1));
        LoginAcitivty login = next(LoginAcitivty.class);
        type(login.findViewById(R.id.user_name_edt), backend.accounts.users.get(id).getString("email"));
        type(login.findViewById(R.id.user_pass_word_edt), "secret1");
        login.findViewById(R.id.user_login_layout).performClick();
        return next(MainActivity.class);
    }

    /** The drawer's Friends item. */
    private CircleofFriendsActivity openFriends(MainActivity main) throws Exception {
        ListView menu = main.findViewById(R.id.lv);
        shadowOf(menu).populateItems();
        int item = shadowOf(menu).findIndexOfItemContainingText(main.getString(R.string.item_friend_circle_zhou));
        menu.performItemClick(menu.getChildAt(item), item, item);
        return next(CircleofFriendsActivity.class);
    }

    private static void rightButton(Activity screen) {
        screen.findViewById(com.cymetro.common.R.id.base_right_imagebtn).performClick();
    }

    private org.robolectric.android.controller.ActivityController<? extends Activity> controllerOf(Activity screen) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : phone.screens) {
            if (c.get() == screen) {
                return c;
            }
        }
        throw new AssertionError(screen + " not shown");
    }

    /** Taps a tab (Robolectric's tab host keeps the tabs without their indicator views). */
    @SuppressWarnings("unchecked")
    private static <T> T tab(android.support.v4.app.FragmentActivity screen, String tag) {
        FragmentTabHost host = screen.findViewById(android.R.id.tabhost);
        host.setCurrentTabByTag(tag);
        screen.getSupportFragmentManager().executePendingTransactions();
        return (T) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static EditText searchBox(View root) {
        EditText box = (EditText) ((ViewGroup) root.findViewById(R.id.search_view)).getChildAt(0);
        box.performClick();
        return box;
    }

    private static String names(android.widget.Adapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return names(items);
    }

    private static String names(List<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object item : items) {
            s.append(item instanceof GroupInfo ? ((GroupInfo) item).getGroupName()
                    : item instanceof CircleActivity ? ((CircleActivity) item).getTitle()
                    : item instanceof UserInfo ? ((UserInfo) item).getNick() : String.valueOf(item)).append(';');
        }
        return s.toString();
    }

    // ---- job 1 ----

    @Test
    public void circleHubListsMyCirclesFriendsHotCirclesAndActivitiesAndSearches() throws Exception {
        long t0 = System.currentTimeMillis();
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        String dan = account("Dan");
        String runners = newCircle(bob, "Morning Runners");
        String owls = newCircle(cat, "Night Owls");
        userService(me, "enter", 13, runners, "");
        userService(bob, "enter", 13, owls, "");
        userService(dan, "enter", 13, owls, "");
        befriend(bob, me);
        newActivity(cat, owls, "Moonlight walk", 0, 2);

        MainActivity m0 = logIn(me);
        System.out.println("TIME login " + (System.currentTimeMillis() - t0));
        CircleofFriendsActivity hub = openFriends(m0);
        MyCircleFragment mine = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        waitFor(() -> mine.adapter.getCount() == 1);
        assertEquals("Morning Runners;", names(mine.adapter));

        FriendListFragment friends = tab(hub, "friends");
        assertEquals("null;Bob;", names(friends.adapter)); // the new-friends row, then the friends

        HotActivityFragment hotActivities = tab(hub, "hot_activity");
        assertEquals("Moonlight walk;", names(hotActivities.adapter));

        HotCircleFragment hot = tab(hub, "hot_circle");
        assertEquals("Morning Runners;Night Owls;", names(hot.adapter));
        type(searchBox(hot.getView()), "owl");
        waitFor(() -> hub.getSearchGroupList().size() == 1); // serachGroup's answer
        assertEquals("Night Owls;", names(hot.adapter));
        // a search nothing matches
        type(searchBox(hot.getView()), "swimmers");
        TextView none = hot.getView().findViewById(R.id.none_member_warnning_tv);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.warnning_none_search_result), none.getText().toString());
        assertEquals(0, hot.adapter.getCount());
        System.out.println("TIME end " + (System.currentTimeMillis() - t0));
    }

    // ---- job 2 ----

    @Test
    public void createACircleEditItInviteAFriendAndRankAndRemoveMembers() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        befriend(bob, me);
        backend.accounts.users.get(bob).put("points", 120);
        CircleofFriendsActivity hub = openFriends(logIn(me));
        MyCircleFragment mine = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        rightButton(hub);
        CreateCircleForTypeActivity kind = next(CreateCircleForTypeActivity.class);
        kind.findViewById(R.id.linear_layout2).performClick();
        kind.findViewById(R.id.create_next_layout).performClick();
        CreateCircleForNameActivity naming = next(CreateCircleForNameActivity.class);
        type(naming.findViewById(R.id.circle_name_edt), "L");
        naming.findViewById(R.id.create_next_layout).performClick();
        assertEquals(app.getString(R.string.circle_name_shi_dao_er), ShadowToast.getTextOfLatestToast());
        type(naming.findViewById(R.id.circle_name_edt), "Lake Runners");
        naming.findViewById(R.id.create_next_layout).performClick();
        rightButton(next(CreateCircleForHeadPortraitActivity.class));
        CreateCircleSucceedActivity done = next(CreateCircleSucceedActivity.class);
        String circle = done.getIntent().getStringExtra("groupid");
        JSONObject made = backend.circles.circles.get(circle);
        assertEquals("Lake Runners", made.getString("groupName"));
        assertEquals(1, made.getInt("groupType"));
        assertEquals(me, made.getString("groupOwner"));
        assertTrue(made.getString("groupIcon").endsWith(".jpg")); // the default head, uploaded

        done.findViewById(R.id.create_next_layout).performClick();
        ModifyCircleInfoActivity edit = next(ModifyCircleInfoActivity.class);
        type(edit.findViewById(R.id.et_name), "Lake Runners Club");
        type(edit.findViewById(R.id.et_slavery), "Laps at dawn");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Laps at dawn", made.getString("groupSlogan"));
        assertEquals("Lake Runners Club", CircleHelper.loadGroup(circle).getGroupName());
        phone.handBackFinished();

        done.findViewById(R.id.invite_friend_layout).performClick();
        AddFriendsActivity invite = next(AddFriendsActivity.class);
        ListView friends = invite.findViewById(R.id.lv_allpeople);
        assertEquals("Bob;", names(friends.getAdapter()));
        friends.performItemClick(null, 0, 0);
        invite.findViewById(R.id.btn_sure).performClick();
        waitFor(invite::isFinishing);
        phone.handBackFinished();
        // Bob accepts on his phone; Cat joins from the hot circles
        userService(bob, "userResponse", 6, noticeId(bob, 2), "");
        userService(cat, "enter", 13, circle, "");

        waitFor(() -> mine.adapter.getCount() == 1);
        ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        ConversationActivity chat = next(ConversationActivity.class);
        rightButton(chat);
        CircleDetailActivity detail = next(CircleDetailActivity.class);
        TextView creator = detail.findViewById(R.id.tv_creater_and_manager);
        waitFor(() -> "Ann".contentEquals(creator.getText()));
        TextView count = detail.findViewById(R.id.tv_cicle_detail_num_people);
        waitFor(() -> count.getText().toString().startsWith("3"));

        detail.findViewById(R.id.rl_circle_member).performClick();
        CircleMemberActivity members = next(CircleMemberActivity.class);
        waitFor(() -> members.memberAdapter.getMemberCount() == 3 && members.memberAdapter.getRankingType() != 0);
        assertEquals("Bob;Ann;Cat;", names(members.members));
        assertEquals(2, members.memberAdapter.getRankingType()); // my place by points
        ListView rows = ((PullToRefreshListView) members.findViewById(R.id.listView)).getRefreshableView();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 4 + 2, 0); // Cat's row
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> members.memberAdapter.getMemberCount() == 2);
        assertEquals(List.of(me, bob), new ArrayList<>(backend.circles.members.get(circle)));
        assertEquals(circle, backend.notices.notices.get(cat).get(0).getString("uid")); // Cat is told
    }

    // ---- job 3 ----

    @Test
    public void groupChatBothWaysOfflineDeliveryJoinQuitAndAFullCircle() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        String dan = account("Dan");
        String river = newCircle(bob, "River Runners");
        userService(cat, "enter", 13, river, "");
        String full = newCircle(dan, "Full House");
        while (backend.circles.members.get(full).size() < 50) {
            userService(account("Member"), "enter", 13, full, "");
        }
        XMPPTCPConnection bobPhone = online(bob); // Bob's own app, as a plain XMPP client

        CircleofFriendsActivity hub = openFriends(logIn(me));
        HotCircleFragment hot = tab(hub, "hot_circle");
        waitFor(() -> hot.adapter.getCount() == 2);
        assertEquals("Full House;River Runners;", names(hot.adapter));
        ListView hotList = ((PullToRefreshListView) hot.getView().findViewById(R.id.listView)).getRefreshableView();
        // a full circle refuses
        hotList.performItemClick(null, 1, 0);
        ConversationActivity fullChat = next(ConversationActivity.class);
        fullChat.findViewById(R.id.btn_activity).performClick();
        waitFor(() -> app.getString(R.string.join_circle_people_ceiling).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, fullChat.findViewById(R.id.rl_estop).getVisibility());
        fullChat.finish();
        phone.handBackFinished();

        hotList.performItemClick(null, 2, 0);
        ConversationActivity chat = next(ConversationActivity.class);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_estop).getVisibility());
        chat.findViewById(R.id.btn_activity).performClick(); // join
        waitFor(() -> chat.findViewById(R.id.rl_estop).getVisibility() == View.GONE);
        assertTrue(backend.circles.members.get(river).contains(me));
        assertEquals("3" + app.getString(R.string.wanka_201),
                ((TextView) chat.findViewById(R.id.tv_num_people)).getText().toString());
        // Bob's app is told the count grew: Cat's join, kept while he was offline, then Ann's
        assertEquals(cat, nextMessage(bobPhone).getString("username"));
        JSONObject joined = nextMessage(bobPhone);
        assertEquals(13, joined.getInt("type"));
        assertEquals(me, joined.getString("username"));

        // Ann writes; Bob, online, gets it now; Cat, offline, when she next comes online
        type(chat.findViewById(R.id.et_send_content), "Meet at the bridge");
        chat.findViewById(R.id.btn_send).performClick();
        JSONObject toBob = nextMessage(bobPhone);
        assertEquals(40, toBob.getInt("type"));
        assertEquals("Meet at the bridge", toBob.getString("content"));
        assertEquals("Ann", toBob.getString("nickName"));
        assertEquals(river, toBob.getString("groupId"));
        XMPPTCPConnection catPhone = online(cat);
        assertEquals(13, nextMessage(catPhone).getInt("type")); // Ann's join, kept for Cat too
        Message toCat = received(catPhone);
        assertEquals("Meet at the bridge", new JSONObject(toCat.getBody()).getString("content"));
        assertTrue(toCat.getExtension("delay", "urn:xmpp:delay") != null);
        assertEquals(me, toCat.getFrom().split("@")[0]);

        // Bob answers
        Message answer = new Message(river + "@gpchat." + Backend.HOST, Message.Type.chat);
        answer.setBody(new JSONObject().put("type", 40).put("nickName", "Bob").put("content", "On my way")
                .put("groupId", river).put("icon", "").put("destType", 1).toString());
        bobPhone.sendPacket(answer);
        ListView lines = chat.findViewById(R.id.listview);
        waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals("On my way", ((ChatMessage) lines.getAdapter().getItem(1)).getAvatarUrl());

        // Ann quits
        chat.findViewById(R.id.btn_quit).performClick();
        waitFor(chat::isFinishing);
        assertEquals(15, nextMessage(bobPhone).getInt("type"));
        assertTrue(!backend.circles.members.get(river).contains(me));
        assertEquals(null, CircleHelper.loadGroup(river));
        bobPhone.disconnect();
        catPhone.disconnect();
    }

    // ---- job 4 ----

    @Test
    public void activitiesJoinedFromTheRecommendationListedCreatedInvitedAndChatted() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String dan = account("Dan");
        befriend(dan, me);
        String trail = newCircle(bob, "Trail Club");
        userService(me, "enter", 13, trail, "");
        MainActivity main = logIn(me);
        newActivity(bob, trail, "Old race", -50, 2);
        newActivity(bob, trail, "Sunset jog", -1, 2);
        String hill = newActivity(bob, trail, "Hill sprint", 48, 2); // recommended to the club's members
        XMPPTCPConnection bobPhone = online(bob);

        CircleofFriendsActivity hub = openFriends(main);
        MyCircleFragment mine = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        waitFor(() -> mine.adapter.getCount() == 1);
        ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        ConversationActivity club = next(ConversationActivity.class);
        // the recommendation, with its join button
        TextView notice = club.findViewById(R.id.tv_notice_content);
        assertTrue(notice.getText().toString(), notice.getText().toString().endsWith("Hill sprint"));
        assertEquals(View.VISIBLE, club.findViewById(R.id.btn_join).getVisibility());
        club.findViewById(R.id.btn_join).performClick();
        waitFor(() -> ActivityDao.findByUid(hill) != null && ActivityDao.findByUid(hill).getRole() == 3);
        assertTrue(backend.circles.members.get(hill).contains(me));
        assertEquals(hill, nextMessage(bobPhone, 14).getString("groupId")); // Bob's app: one more in Hill sprint

        club.findViewById(R.id.btn_activity).performClick();
        MovementListActivity list = next(MovementListActivity.class);
        waitFor(() -> list.endedActivities.size() == 1 && list.upcomingActivities.size() == 1);
        assertEquals("Sunset jog;", names(list.ongoingActivities));
        assertEquals("Hill sprint;", names(list.upcomingActivities));
        assertEquals("Old race;", names(list.endedActivities));

        // a new activity: a too short name first
        rightButton(list);
        CreateMovementActivity create = next(CreateMovementActivity.class);
        type(create.findViewById(R.id.activity_name_edt), "N");
        type(create.findViewById(R.id.activity_info_edt), "Easy 5 km along the river");
        create.findViewById(R.id.invitation_btn).performClick();
        assertEquals(app.getString(R.string.max_lenght_tow_name), ShadowToast.getTextOfLatestToast());
        type(create.findViewById(R.id.activity_name_edt), "Night run");
        create.findViewById(R.id.invitation_btn).performClick();
        waitFor(create::isFinishing);
        phone.handBackFinished();
        controllerOf(list).pause().resume(); // back on the list
        assertEquals("Hill sprint;Night run;", names(list.upcomingActivities));
        String night = list.upcomingActivities.get(1).getUid();
        assertEquals(me, backend.circles.activities.get(night).getString("username"));

        // invite Dan to it from its detail
        MovementOngoingFragment ongoing = tab(list, "ongoing");
        openActivity(ongoing, "Night run");
        ConversationActivity nightChat = next(ConversationActivity.class);
        rightButton(nightChat);
        next(CircleDetailActivity.class).findViewById(R.id.btn_invite_friend).performClick();
        InviteCircleAddFriendForMovementActicity invite = next(InviteCircleAddFriendForMovementActicity.class);
        android.widget.GridView friends = invite.findViewById(R.id.gridview_friend);
        assertEquals("Dan;", names(friends.getAdapter()));
        friends.performItemClick(null, 0, 0);
        invite.findViewById(R.id.invitation_btn).performClick();
        waitFor(invite::isFinishing);
        assertEquals(night, backend.notices.notices.get(dan).get(1).getString("uid"));
        assertEquals(3, backend.notices.notices.get(dan).get(1).getInt("type"));

        // the chat of the activity joined
        openActivity(ongoing, "Hill sprint");
        ConversationActivity hillChat = next(ConversationActivity.class);
        type(hillChat.findViewById(R.id.et_send_content), "Count me in");
        hillChat.findViewById(R.id.btn_send).performClick();
        JSONObject toBob = nextMessage(bobPhone, 40);
        assertEquals("Count me in", toBob.getString("content"));
        assertEquals(2, toBob.getInt("destType"));
        assertEquals(hill, toBob.getString("groupId"));
        bobPhone.disconnect();
    }

    private void openActivity(MovementOngoingFragment tab, String title) {
        for (int i = 0; i < tab.adapter.getCount(); i++) {
            if (title.equals(((CircleActivity) tab.adapter.getItem(i)).getTitle())) {
                ((PullToRefreshListView) tab.getView().findViewById(R.id.ongoing_refreshi_listview)).getRefreshableView()
                        .performItemClick(null, i + 1, 0);
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }
}
