/*
 * Drives the app's social screens under Robolectric against a backend whose service objects the
 * code also calls directly, each JUnit method following one person's job from login to the server
 * state it leaves. Setup helpers create accounts, circles, activities and friendships by calling
 * the backend's services under its monitor. online() adds plain Smack clients whose chat messages
 * queue up per connection. Screen helpers tap views and wait through waitFor() and answered()
 * while the main looper and the AsyncTask pool drain, and names() flattens adapters into text that
 * the assertions compare with the screens and the backend's maps. Account emails draw on a static
 * counter, so they stay distinct across methods in one run.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.PointRemindActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.IntegralRulesActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.RankingActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.UserInfoActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.UserInfoModifyActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.UserInfoNickAndIntroduceModifyActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetHeightActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetSexActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetWeightActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetYoungActivity;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.NotificationHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The social jobs from the app's start (logged in; the drawer's Friends item or the profile header) against the
 * backend replacement on this machine. The other accounts' side is played through the replacement's own methods,
 * each as that account would send it over XMPP or Hessian, or through a plain Smack connection where a job needs
 * a second client online (the group chat).
 */
@RunWith(PhoneRunner.class)
public class SocialJobsTest {

    /**
     * A fresh Phone for each test method, since JUnit builds a new instance of the class for each;
     * the navigation calls next, handBackFinished, run, drawer and logIn all go through it.
     */
    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Static, so it outlives each instance; account() pre-increments it, which keeps every
     * generated email distinct within one JVM run even though nicknames like "Ann" repeat.
     */
    private static int accounts;

    @Before
    public void aPhoneWithTheBackend() throws Exception {
        backend = Phone.usedPhoneWithTheBackend();
    }

    // ---- the other accounts, through the backend's own methods ----

    /** A new account with this nickname (its profile filled in, so its login skips the first-run wizard). */
    private String account(String nick) throws Exception {
        // The local part is the nickname lowercased with spaces turned into dots, followed by the
        // counter. "Bob Stone" made as the third account of the run gives bob.stone3, then the
        // fixed domain; any other characters are kept as they are.
        String email = nick.toLowerCase().replace(' ', '.') + (++accounts) + "@example.com";
        // Returns the id Phone.account hands back; that id, not the email, is the key every other
        // helper uses with the backend's users, notices and member lists.
        return Phone.account(email, nick);
    }

    /** What an account does through the backend (as its own app would send it), under the backend's lock. */
    private <T> T as(Callable<T> call) throws Exception {
        // Holds the backend object's monitor while the call runs, so it cannot interleave with any
        // other code synchronized on that same object; exceptions from the callable pass straight
        // out once the monitor is released.
        synchronized (backend) {
            return call.call();
        }
    }

    private String newCircle(String owner, String name) throws Exception {
        // The groupInfo entry is the JSON text of an object holding the name and groupType 1,
        // passed as a string; the owner goes in as the acting user, not inside the map.
        String reply = as(() -> backend.circles.create(owner, Map.of("type", "group",
                "groupInfo", new JSONObject().put("groupName", name).put("groupType", 1).toString(), "icon", "")));
        // The reply is JSON text; a reply without groupId makes getString throw JSONException,
        // which fails the calling method during setup.
        return new JSONObject(reply).getString("groupId");
    }

    /** An activity in this circle from this many hours from now for that many hours. */
    private String newActivity(String owner, String circle, String title, int fromHours, int hours) throws Exception {
        // A new formatter on each call; it renders local time in the JVM's default time zone, to
        // whole seconds.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Multiplying by the long 3600000L keeps the arithmetic in long. A negative fromHours puts
        // the start in the past: -50 with hours 2 gives an activity that ended 48 hours ago, and
        // -1 with 2 gives one running until an hour from now.
        long start = System.currentTimeMillis() + fromHours * 3600000L;
        // The end time is the start plus the duration, both formatted the same way; groupId ties
        // the activity to the circle passed in.
        JSONObject info = new JSONObject().put("title", title).put("content", "all welcome")
                .put("startTime", f.format(start)).put("endTime", f.format(start + hours * 3600000L)).put("groupId", circle);
        // Only the owner is listed in users; everyone else joins later through userService or an
        // invitation.
        String reply = as(() -> backend.circles.create(owner, Map.of("type", "activity", "activityInfo", info.toString(),
                "users", owner, "icon", "")));
        // Activities answer with their id under uid, while the circle reply in newCircle carries
        // groupId.
        return new JSONObject(reply).getString("uid");
    }

    private String userService(String user, String oper, int type, String uid, String users) throws Exception {
        // Every value goes through Map.of, which throws NullPointerException on a null, so a null
        // uid (for example when noticeId finds nothing) fails here before the backend is reached;
        // type is sent as its decimal string, 13 as "13".
        return as(() -> backend.circles.userService(user, Map.of("oper", oper, "type", String.valueOf(type), "uid", uid,
                "users", users)));
    }

    /** The id of the last notice of this type the account got. */
    private String noticeId(String user, int type) throws Exception {
        // Stays null when no notice of the type is found.
        String id = null;
        // If the account has no entry, get gives null and the enhanced for loop throws
        // NullPointerException.
        for (JSONObject n : backend.notices.notices.get(user)) {
            // Overwritten on every match, so the last one in list order wins: with notices of
            // types 1, 2, 1 and type 1 asked for, the third notice's id is returned.
            id = n.getInt("type") == type ? n.getString("id") : id;
        }
        return id;
    }

    /** One account asks, the other accepts: friends on both sides. */
    private void befriend(String asker, String other) throws Exception {
        // The request has to come first, because the notice it leaves with the other account is
        // what noticeId looks up in the next step; uid is the asker's own id and users names the
        // account asked.
        userService(asker, "inviteUser", 1, asker, other);
        // Accepting is a type 4 response carrying the id of the newest type 1 notice the other
        // account holds, with an empty users value.
        userService(other, "userResponse", 4, noticeId(other, 1), "");
    }

    /** The account's own app online as a plain XMPP client; its chat messages are collected from the login on. */
    private XMPPTCPConnection online(String id) throws Exception {
        // The port is element 1 of the backend's setting split at every ':' or '/', so a setting
        // shaped like host:port/path yields the port; anything non-numeric there throws
        // NumberFormatException.
        ConnectionConfiguration config = new ConnectionConfiguration(Backend.HOST,
                Integer.parseInt(backend.setting().split("[:/]")[1]));
        // The client connects over plain TCP without negotiating TLS.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection client = new XMPPTCPConnection(config);
        client.connect();
        // The collector is registered before login, so chat messages the server hands over during
        // login, such as those kept while the account was offline, are queued rather than lost.
        inboxes.put(client, client.createPacketCollector(new MessageTypeFilter(Message.Type.chat)));
        // Logs in with the account's email, the password every generated account shares, and the
        // resource "test".
        client.login(backend.accounts.users.get(id).getString("email"), "secret1", "test");
        return client;
    }

    /**
     * Declared below its first use but, as an instance field, initialized before any method runs;
     * it holds one queue per connection, filled only with chat-type messages.
     */
    private final Map<XMPPTCPConnection, PacketCollector> inboxes = new java.util.HashMap<>();

    /** The next chat message the client gets. */
    private Message received(XMPPTCPConnection client) {
        // Waits up to 5000 ms; nextResult gives null on timeout, and the assertion turns that into
        // a "no message" failure.
        Message m = (Message) inboxes.get(client).nextResult(5000);
        assertTrue("no message", m != null);
        return m;
    }

    private JSONObject nextMessage(XMPPTCPConnection client) throws Exception {
        // The body is parsed as JSON, so a plain-text body throws JSONException.
        return new JSONObject(received(client).getBody());
    }

    /** The next message with a body of this type the client gets, the others passed over. */
    private Message received(XMPPTCPConnection client, int type) throws Exception {
        Message m = received(client);
        // Recurses past each message of another type, consuming it: if the queue holds types 13,
        // 13 and 40, asking for 40 drops both joins and returns the third. If no message of the
        // type comes, the recursion ends in the five-second timeout failure.
        return new JSONObject(m.getBody()).getInt("type") == type ? m : received(client, type);
    }

    private JSONObject nextMessage(XMPPTCPConnection client, int type) throws Exception {
        return new JSONObject(received(client, type).getBody());
    }

    // ---- the person's part ----

    /** Lets the app's threads run and its clock move on (its delayed posts run) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each pass and stops at the first true; otherwise it gives up
        // after 20 seconds of wall-clock time, sleeping 20 ms of real time per pass so that
        // background threads can make progress.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Moves Robolectric's main-looper clock on by 50 ms, running the posted and delayed
            // tasks that fall due; this is the only way postDelayed work on the UI thread runs
            // here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Once the condition holds, this runs whatever is already queued on the main looper
        // without moving its clock, so follow-up posts from the last handled answer run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Until the requests the app's screens sent are answered and the answers handled. */
    private static void answered() throws InterruptedException {
        // The shared AsyncTask pool is read as a ThreadPoolExecutor for its active count and
        // queue; only work that reaches this pool is counted.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both conditions must hold, since an empty queue alone would pass while a task is still
        // running; the final idle in waitFor then delivers the results posted back to the main
        // looper.
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    /**
     * Sets the text directly, so the field's TextWatchers fire, but no key events or IME actions
     * are sent.
     */
    private static void type(View text, String value) {
        ((EditText) text).setText(value);
    }

    /** From the launcher to the main screen, logged in as this account (tapping the profile header to log in). */
    private MainActivity logIn(String id) throws Exception {
        // Every generated account shares the password "secret1", the same one online() uses for
        // the XMPP login.
        return phone.logIn(backend.accounts.users.get(id).getString("email"), "secret1");
    }

    /** The drawer's Friends item. */
    private CircleofFriendsActivity openFriends(MainActivity main) throws Exception {
        // Opens the drawer entry whose label is that string resource and expects
        // CircleofFriendsActivity to come up.
        return phone.drawer(main, R.string.item_friend_circle_zhou, CircleofFriendsActivity.class);
    }

    private static void rightButton(Activity screen) {
        // The button sits in the common module's title-bar layout, hence the other R class; on a
        // screen without it, findViewById gives null and the click throws.
        screen.findViewById(com.cymetro.common.R.id.base_right_imagebtn).performClick();
    }

    /** The rows of a list, without the pull-to-refresh header and footer. */
    private static android.widget.ListAdapter rows(ListView list) {
        android.widget.ListAdapter a = list.getAdapter();
        // Pull-to-refresh lists wrap their adapter in a HeaderViewListAdapter, and unwrapping
        // makes index 0 the first real row. performItemClick on the ListView itself still counts
        // the header, which is why item clicks elsewhere add 1 to a row index.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Taps the button of a list row. */
    private static void tapRowButton(ListView list, int row, int button) {
        // Asks the adapter for a fresh row view, with no convertView and not attached to the list,
        // and clicks the button in it, so the click reaches only listeners the adapter sets in
        // getView; rows count from 0 without the header.
        rows(list).getView(row, null, list).findViewById(button).performClick();
    }

    private JSONObject lastNotice(String user) {
        // The notices the backend keeps for that account, in the order they were added.
        List<JSONObject> mine = backend.notices.notices.get(user);
        // The newest notice; an empty list throws IndexOutOfBoundsException.
        return mine.get(mine.size() - 1);
    }

    /** Shows the tab of this tag, as a tap on its label does. */
    @SuppressWarnings("unchecked")
    private static <T> T tab(android.support.v4.app.FragmentActivity screen, String tag) {
        FragmentTabHost host = screen.findViewById(android.R.id.tabhost);
        // Same effect as tapping the label: the host swaps in the fragment registered under that
        // tag.
        host.setCurrentTabByTag(tag);
        // Fragment transactions run later by default; running them now lets the lookup below find
        // the fragment and its view at once instead of null.
        screen.getSupportFragmentManager().executePendingTransactions();
        // An unchecked cast to whatever type the caller assigns to, so a wrong type fails with
        // ClassCastException at the call site; an unknown tag returns null.
        return (T) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static EditText searchBox(View root) {
        // The first child of the search_view container is taken as its text box.
        EditText box = (EditText) ((ViewGroup) root.findViewById(R.id.search_view)).getChildAt(0);
        // The box is clicked first, as a person would click it, before any text goes in.
        box.performClick();
        return box;
    }

    private static String names(android.widget.Adapter adapter) {
        List<Object> items = new ArrayList<>();
        // Collects the adapter's items by position, including any header rows the adapter itself
        // has, and hands them to the list version.
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return names(items);
    }

    private static int position(android.widget.Adapter adapter, String name) {
        // Splits the joined names back at ';', where split drops the trailing empty piece, and
        // returns the item's index or -1 when it is absent: in "Morning Runners;Full House;" the
        // name "Full House" is at 1. A name that itself contains ';' would shift the count.
        return java.util.Arrays.asList(names(adapter).split(";")).indexOf(name);
    }

    private static String nameOf(UserInfo user) {
        // Falls back to the phone-book name only when there is no nickname; with both null the
        // result is null, which names() prints as "null".
        return user.getNick() == null && user.getContactsName() != null ? user.getContactsName() : user.getNick();
    }

    private static String names(List<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object item : items) {
            // Each kind of model supplies its own label. Anything else, including a null item,
            // goes through String.valueOf, and a null label from nameOf is appended as "null",
            // which is where the friend list's leading "null;" comes from.
            s.append(item instanceof GroupInfo ? ((GroupInfo) item).getGroupName()
                    : item instanceof CircleActivity ? ((CircleActivity) item).getTitle()
                    : item instanceof UserInfo ? nameOf((UserInfo) item) : String.valueOf(item)).append(';');
        }
        // Each name is followed by ';', so two friends give "Bob;Cat;" and an empty list gives the
        // empty string.
        return s.toString();
    }

    // ---- the circle hub ----

    @Test
    public void circleHubListsMyCirclesFriendsHotCirclesAndActivitiesAndSearches() throws Exception {
        // Four fresh accounts; Ann is the one who logs in.
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        String dan = account("Dan");
        // Bob owns one circle and Cat the other. Ann enters only Bob's with a type 13 request, so
        // her own list should hold just that one.
        String runners = newCircle(bob, "Morning Runners");
        String owls = newCircle(cat, "Night Owls");
        userService(me, "enter", 13, runners, "");
        // Bob and Dan join Cat's circle, which Ann stays out of.
        userService(bob, "enter", 13, owls, "");
        userService(dan, "enter", 13, owls, "");
        // Bob and Ann become friends on both sides before Ann logs in.
        befriend(bob, me);
        // Starts now and lasts two hours, so it is running while the hot activity tab loads.
        newActivity(cat, owls, "Moonlight walk", 0, 2);

        CircleofFriendsActivity hub = openFriends(logIn(me));
        // The hub's first tab, tagged "circle", is already attached, so it is fetched directly
        // rather than through tab().
        MyCircleFragment mine = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        // The adapter fills in the background; waiting for exactly one entry avoids reading a list
        // that is still empty.
        waitFor(() -> mine.adapter.getCount() == 1);
        assertEquals("Morning Runners;", names(mine.adapter));

        FriendListFragment friends = tab(hub, "friends");
        assertEquals("null;Bob;", names(friends.adapter)); // the new-friends row, then the friends

        // the hot lists: everyone's, this backend's other tests' too
        HotActivityFragment hotActivities = tab(hub, "hot_activity");
        waitFor(() -> names(hotActivities.adapter).contains("Moonlight walk;"));

        HotCircleFragment hot = tab(hub, "hot_circle");
        waitFor(() -> names(hot.adapter).contains("Morning Runners;") && names(hot.adapter).contains("Night Owls;"));
        // Typing alone starts this search; no IME action is sent, unlike the friend search in the
        // friends method, which fires IME_ACTION_SEARCH.
        type(searchBox(hot.getView()), "owl");
        waitFor(() -> hub.getSearchGroupList().size() == 1); // serachGroup's answer
        assertEquals("Night Owls;", names(hot.adapter));
        // a search nothing matches
        type(searchBox(hot.getView()), "swimmers");
        // With no match the warning view becomes visible and the adapter empties, rather than
        // keeping the earlier result for "owl".
        TextView none = hot.getView().findViewById(R.id.none_member_warnning_tv);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.warnning_none_search_result), none.getText().toString());
        assertEquals(0, hot.adapter.getCount());
    }

    // ---- a circle of my own ----

    @Test
    public void createACircleEditItInviteAFriendAndRankAndRemoveMembers() throws Exception {
        // Cat is not Ann's friend, so she is not offered on the invite screen; she joins the
        // circle on her own later.
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        befriend(bob, me);
        // Bob's points are set straight in the backend's user record; his 120 points are what put
        // him first in the member ranking checked below.
        backend.accounts.users.get(bob).put("points", 120);
        CircleofFriendsActivity hub = openFriends(logIn(me));
        MyCircleFragment mine = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        // The hub's right title button starts circle creation.
        rightButton(hub);
        CreateCircleForTypeActivity kind = phone.next(CreateCircleForTypeActivity.class);
        kind.findViewById(R.id.linear_layout2).performClick();
        kind.findViewById(R.id.create_next_layout).performClick();
        CreateCircleForNameActivity naming = phone.next(CreateCircleForNameActivity.class);
        // A single-letter name is refused with a toast and the naming screen stays.
        type(naming.findViewById(R.id.circle_name_edt), "L");
        naming.findViewById(R.id.create_next_layout).performClick();
        assertEquals(app.getString(R.string.circle_name_shi_dao_er), ShadowToast.getTextOfLatestToast());
        type(naming.findViewById(R.id.circle_name_edt), "Lake Runners");
        naming.findViewById(R.id.create_next_layout).performClick();
        // The head-portrait step is passed with its right button, so no picture is chosen.
        rightButton(phone.next(CreateCircleForHeadPortraitActivity.class));
        CreateCircleSucceedActivity done = phone.next(CreateCircleSucceedActivity.class);
        // The new circle's id arrives in the success screen's intent under "groupid".
        String circle = done.getIntent().getStringExtra("groupid");
        // The backend's stored record. The slogan check after the edit reads this same object
        // again instead of fetching it anew.
        JSONObject made = backend.circles.circles.get(circle);
        assertEquals("Lake Runners", made.getString("groupName"));
        assertEquals(1, made.getInt("groupType"));
        assertEquals(me, made.getString("groupOwner"));
        assertTrue(made.getString("groupIcon").endsWith(".jpg")); // the default head, uploaded

        done.findViewById(R.id.create_next_layout).performClick();
        ModifyCircleInfoActivity edit = phone.next(ModifyCircleInfoActivity.class);
        // Both the name and the slogan change; the new name is checked in the phone's local store
        // and the slogan in the backend record.
        type(edit.findViewById(R.id.et_name), "Lake Runners Club");
        type(edit.findViewById(R.id.et_slavery), "Laps at dawn");
        edit.findViewById(R.id.btn_save).performClick();
        // The edit screen finishes once the save has been handled, so waiting for that orders the
        // checks after it.
        waitFor(edit::isFinishing);
        assertEquals("Laps at dawn", made.getString("groupSlogan"));
        assertEquals("Lake Runners Club", CircleHelper.loadGroup(circle).getGroupName());
        // Control goes back to the success screen before its next button is tapped.
        phone.handBackFinished();

        done.findViewById(R.id.invite_friend_layout).performClick();
        AddFriendsActivity invite = phone.next(AddFriendsActivity.class);
        ListView friends = invite.findViewById(R.id.lv_allpeople);
        // Only Bob is listed, because the invite list offers friends and Cat is not one.
        assertEquals("Bob;", names(friends.getAdapter()));
        // This list has no header, so position 0 is Bob's row itself.
        friends.performItemClick(null, 0, 0);
        invite.findViewById(R.id.btn_sure).performClick();
        waitFor(invite::isFinishing);
        phone.handBackFinished();
        // Bob accepts on his phone; Cat joins from the hot circles
        userService(bob, "userResponse", 6, noticeId(bob, 2), "");
        userService(cat, "enter", 13, circle, "");

        done.onBackPressed(); // back at the hub, which lists the circle just made
        phone.run(1);
        // The hub's list shows the edited name after coming back.
        assertEquals("Lake Runners Club;", names(mine.adapter));
        ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        // The click before this used position 1 because the header takes 0; it opens the circle's
        // chat, whose right button leads to the detail.
        ConversationActivity chat = phone.next(ConversationActivity.class);
        rightButton(chat);
        CircleDetailActivity detail = phone.next(CircleDetailActivity.class);
        TextView creator = detail.findViewById(R.id.tv_creater_and_manager);
        // Ann's nickname shows as creator; the text is filled asynchronously, hence the wait.
        waitFor(() -> "Ann".contentEquals(creator.getText()));
        TextView count = detail.findViewById(R.id.tv_cicle_detail_num_people);
        // Three members: Ann, Bob who accepted, and Cat who entered.
        waitFor(() -> count.getText().toString().startsWith("3"));

        detail.findViewById(R.id.rl_circle_member).performClick();
        CircleMemberActivity members = phone.next(CircleMemberActivity.class);
        // The member count and the ranking type are filled separately, so the wait covers both
        // before anything is read.
        waitFor(() -> members.memberAdapter.getMemberCount() == 3 && members.memberAdapter.getRankingType() != 0);
        // Bob, with 120 points, comes first.
        assertEquals("Bob;Ann;Cat;", names(members.members));
        assertEquals(2, members.memberAdapter.getRankingType()); // my place by points
        ListView rows = ((PullToRefreshListView) members.findViewById(R.id.listView)).getRefreshableView();
        // The long-press listener is called directly with that list position.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 4 + 2, 0); // Cat's row
        // Confirms the removal dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> members.memberAdapter.getMemberCount() == 2);
        // After the removal the backend lists Ann and Bob, in that order.
        assertEquals(List.of(me, bob), new ArrayList<>(backend.circles.members.get(circle)));
        assertEquals(circle, backend.notices.notices.get(cat).get(0).getString("uid")); // Cat is told
    }

    // ---- group chat ----

    @Test
    public void groupChatBothWaysOfflineDeliveryJoinQuitAndAFullCircle() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        String dan = account("Dan");
        // Bob owns River Runners and Cat joins it at once, before Bob's client is online.
        String river = newCircle(bob, "River Runners");
        userService(cat, "enter", 13, river, "");
        String full = newCircle(dan, "Full House");
        // Fresh "Member" accounts are added until the backend lists 50 members; at that size the
        // app answers the join attempt below with the full-circle toast.
        while (backend.circles.members.get(full).size() < 50) {
            userService(account("Member"), "enter", 13, full, "");
        }
        // From here on, messages about later joins go into this client's queue in order.
        XMPPTCPConnection bobPhone = online(bob); // Bob's own app, as a plain XMPP client

        CircleofFriendsActivity hub = openFriends(logIn(me));
        HotCircleFragment hot = tab(hub, "hot_circle");
        // Waits until the hot list includes the circle; it may hold other methods' circles too.
        waitFor(() -> names(hot.adapter).contains("River Runners;"));
        ListView hotList = ((PullToRefreshListView) hot.getView().findViewById(R.id.listView)).getRefreshableView();
        // a full circle refuses
        hotList.performItemClick(null, 1 + position(hot.adapter, "Full House"), 0);
        ConversationActivity fullChat = phone.next(ConversationActivity.class);
        // While Ann is not a member, btn_activity is the join button.
        fullChat.findViewById(R.id.btn_activity).performClick();
        waitFor(() -> app.getString(R.string.join_circle_people_ceiling).equals(ShadowToast.getTextOfLatestToast()));
        // The rl_estop bar stays visible, as it is whenever Ann is not a member, because the join
        // was refused.
        assertEquals(View.VISIBLE, fullChat.findViewById(R.id.rl_estop).getVisibility());
        // Closing the refused chat returns to the hub's hot list.
        fullChat.finish();
        phone.handBackFinished();

        hotList.performItemClick(null, 1 + position(hot.adapter, "River Runners"), 0);
        ConversationActivity chat = phone.next(ConversationActivity.class);
        // Before the join the bar is shown; it goes only once the join has been answered.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_estop).getVisibility());
        chat.findViewById(R.id.btn_activity).performClick(); // join
        waitFor(() -> chat.findViewById(R.id.rl_estop).getVisibility() == View.GONE);
        assertTrue(backend.circles.members.get(river).contains(me));
        // Bob, Cat and Ann make three.
        assertEquals("3" + app.getString(R.string.wanka_201),
                ((TextView) chat.findViewById(R.id.tv_num_people)).getText().toString());
        // Dan joins too: Ann's screen counts him
        userService(dan, "enter", 13, river, "");
        TextView count = chat.findViewById(R.id.tv_num_people);
        // Dan's join reaches Ann's open chat without any action of hers, and the count shows 4.
        waitFor(() -> count.getText().toString().equals("4" + app.getString(R.string.wanka_201)));
        // Bob's app is told the count grew: Cat's join, kept while he was offline, then Ann's
        assertEquals(cat, nextMessage(bobPhone).getString("username"));
        // The second message Bob gets is Ann's type 13 join.
        JSONObject joined = nextMessage(bobPhone);
        assertEquals(13, joined.getInt("type"));
        assertEquals(me, joined.getString("username"));

        // Ann writes; Bob, online, gets it now; Cat, offline, when she next comes online
        type(chat.findViewById(R.id.et_send_content), "Meet at the bridge");
        chat.findViewById(R.id.btn_send).performClick();
        // Sending leaves nothing unread for the circle in the phone's store.
        assertEquals(0, ChatMessageDao.countUnreadByGroup(river)); // her own line is read
        // Type 40 is a chat line; asking by type skips Dan's type 13 join, which sits ahead of it
        // in Bob's queue.
        JSONObject toBob = nextMessage(bobPhone, 40);
        assertEquals("Meet at the bridge", toBob.getString("content"));
        assertEquals("Ann", toBob.getString("nickName"));
        assertEquals(river, toBob.getString("groupId"));
        // Cat comes online only now, so everything sent to her since she joined arrives as stored
        // messages.
        XMPPTCPConnection catPhone = online(cat);
        assertEquals(me, nextMessage(catPhone, 13).getString("username")); // Ann's join, kept for Cat too
        Message toCat = received(catPhone, 40);
        assertEquals("Meet at the bridge", new JSONObject(toCat.getBody()).getString("content"));
        // The delay element in the urn:xmpp:delay namespace marks the message as stored and
        // delivered late.
        assertTrue(toCat.getExtension("delay", "urn:xmpp:delay") != null);
        // The part of the sender address before '@' is Ann's account id; domain and resource are
        // cut off.
        assertEquals(me, toCat.getFrom().split("@")[0]);

        // Bob answers
        bobPhone.sendPacket(chat(river, "Bob", "On my way"));
        ListView lines = chat.findViewById(R.id.listview);
        // Two lines now: Ann's and Bob's.
        waitFor(() -> lines.getAdapter().getCount() == 2);
        // Index 1 is the later line, Bob's.
        assertEquals("On my way", ((ChatMessage) lines.getAdapter().getItem(1)).getContent());

        // Ann quits
        chat.findViewById(R.id.btn_quit).performClick();
        // Quitting closes the chat screen; the type 15 message to Bob, Ann's removal in the
        // backend and the circle's removal from the phone's store are all checked after it.
        waitFor(chat::isFinishing);
        assertEquals(15, nextMessage(bobPhone, 15).getInt("type"));
        assertTrue(!backend.circles.members.get(river).contains(me));
        assertEquals(null, CircleHelper.loadGroup(river));
        bobPhone.disconnect();
        catPhone.disconnect();
    }

    // ---- activities ----

    @Test
    public void activitiesJoinedFromTheRecommendationListedCreatedInvitedAndChatted() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String dan = account("Dan");
        // Dan asks and Ann accepts, so Dan is the only friend offered on the invite screen later.
        befriend(dan, me);
        String trail = newCircle(bob, "Trail Club");
        userService(me, "enter", 13, trail, "");
        // Ann is logged in before the activities exist; all three are created while she is on the
        // main screen.
        MainActivity main = logIn(me);
        // Started 50 hours ago and ran 2, so it ended 48 hours ago.
        newActivity(bob, trail, "Old race", -50, 2);
        // Started an hour ago and runs until an hour from now.
        newActivity(bob, trail, "Sunset jog", -1, 2);
        // Starts in 48 hours, so it is upcoming.
        String hill = newActivity(bob, trail, "Hill sprint", 48, 2); // recommended to the club's members
        XMPPTCPConnection bobPhone = online(bob);

        CircleofFriendsActivity hub = openFriends(main);
        MyCircleFragment mine = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        waitFor(() -> mine.adapter.getCount() == 1);
        ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        // The click before this used position 1 because of the header; it opens the club's chat.
        ConversationActivity club = phone.next(ConversationActivity.class);
        // the recommendation, with its join button
        TextView notice = club.findViewById(R.id.tv_notice_content);
        // The notice text is passed as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(notice.getText().toString(), notice.getText().toString().endsWith("Hill sprint"));
        assertEquals(View.VISIBLE, club.findViewById(R.id.btn_join).getVisibility());
        club.findViewById(R.id.btn_join).performClick();
        // Both parts matter: the activity must be in the local store before getRole is called on
        // it, and its role must have become 3 after the join.
        waitFor(() -> ActivityDao.findByUid(hill) != null && ActivityDao.findByUid(hill).getRole() == 3);
        assertTrue(backend.circles.members.get(hill).contains(me));
        assertEquals(hill, nextMessage(bobPhone, 14).getString("groupId")); // Bob's app: one more in Hill sprint

        club.findViewById(R.id.btn_activity).performClick();
        MovementListActivity list = phone.next(MovementListActivity.class);
        // Waits on the ended and upcoming lists; the ongoing one is asserted right after.
        waitFor(() -> list.endedActivities.size() == 1 && list.upcomingActivities.size() == 1);
        assertEquals("Sunset jog;", names(list.ongoingActivities));
        assertEquals("Hill sprint;", names(list.upcomingActivities));
        assertEquals("Old race;", names(list.endedActivities));

        // a new activity: a too short name first
        rightButton(list);
        CreateMovementActivity create = phone.next(CreateMovementActivity.class);
        // A one-letter name is refused with a toast even though the description is filled in.
        type(create.findViewById(R.id.activity_name_edt), "N");
        type(create.findViewById(R.id.activity_info_edt), "Easy 5 km along the river");
        create.findViewById(R.id.invitation_btn).performClick();
        assertEquals(app.getString(R.string.max_lenght_tow_name), ShadowToast.getTextOfLatestToast());
        type(create.findViewById(R.id.activity_name_edt), "Night run");
        create.findViewById(R.id.invitation_btn).performClick();
        // The create screen finishes once the activity is made, returning to the list.
        waitFor(create::isFinishing);
        phone.handBackFinished(); // back on the list
        // The new activity lands in the upcoming list after Hill sprint.
        assertEquals("Hill sprint;Night run;", names(list.upcomingActivities));
        // Its id is read from the second upcoming entry.
        String night = list.upcomingActivities.get(1).getUid();
        // The backend records Ann as the creator.
        assertEquals(me, backend.circles.activities.get(night).getString("username"));

        // invite Dan to it from its detail
        MovementOngoingFragment ongoing = tab(list, "ongoing");
        openActivity(ongoing, "Night run");
        ConversationActivity nightChat = phone.next(ConversationActivity.class);
        rightButton(nightChat);
        // The activity's detail screen, reached through its chat's right button, has the invite
        // button.
        phone.next(CircleDetailActivity.class).findViewById(R.id.btn_invite_friend).performClick();
        InviteCircleAddFriendForMovementActicity invite = phone.next(InviteCircleAddFriendForMovementActicity.class);
        android.widget.GridView friends = invite.findViewById(R.id.gridview_friend);
        // Only Dan is offered, Ann's one friend in this method.
        assertEquals("Dan;", names(friends.getAdapter()));
        friends.performItemClick(null, 0, 0);
        invite.findViewById(R.id.invitation_btn).performClick();
        waitFor(invite::isFinishing);
        // Dan's second notice names Night run, with type 3 checked next.
        assertEquals(night, backend.notices.notices.get(dan).get(1).getString("uid"));
        assertEquals(3, backend.notices.notices.get(dan).get(1).getInt("type"));

        // the chat of the activity joined
        openActivity(ongoing, "Hill sprint");
        ConversationActivity hillChat = phone.next(ConversationActivity.class);
        type(hillChat.findViewById(R.id.et_send_content), "Count me in");
        hillChat.findViewById(R.id.btn_send).performClick();
        JSONObject toBob = nextMessage(bobPhone, 40);
        assertEquals("Count me in", toBob.getString("content"));
        // Activity chat goes out with destType 2 and the activity id as groupId, where the circle
        // chat built by chat() uses destType 1.
        assertEquals(2, toBob.getInt("destType"));
        assertEquals(hill, toBob.getString("groupId"));
        bobPhone.disconnect();
    }

    private void openActivity(MovementOngoingFragment tab, String title) {
        // Scans the tab's adapter by title and clicks the first match; the click position adds 1
        // for the list's header.
        for (int i = 0; i < tab.adapter.getCount(); i++) {
            if (title.equals(((CircleActivity) tab.adapter.getItem(i)).getTitle())) {
                ((PullToRefreshListView) tab.getView().findViewById(R.id.ongoing_refreshi_listview)).getRefreshableView()
                        .performItemClick(null, i + 1, 0);
                return;
            }
        }
        // Fails the calling method when no row has that title.
        throw new AssertionError(title + " not listed");
    }

    // ---- friends ----

    /** The phone book: the contacts the test puts in, served as Android's contacts provider serves them. */
    public static class PhoneBook extends ContentProvider {
        static final List<String[]> contacts = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever columns the caller asks for, but each row always carries
            // three values, id, name and number in that order, and MatrixCursor.addRow throws
            // IllegalArgumentException when the projection's length differs. The uri, selection,
            // arguments and sort order are ignored, so every query returns every contact.
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 0; i < contacts.size(); i++) {
                // Ids start at 1, so the second contact gets id 2.
                rows.addRow(new Object[]{i + 1, contacts.get(i)[0], contacts.get(i)[1]}); // id, name, number
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: getType gives null, inserts give null, and deletes and
            // updates report 0 rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void friendsFoundByNameAndPhoneBookAskedAcceptedOnBothSidesAndDeleted() throws Exception {
        String me = account("Ann");
        // A two-word nickname, found below by searching "stone".
        String bob = account("Bob Stone");
        String cat = account("Cat");
        String eve = account("Eve");
        // The backend holds Eve's number as bare digits.
        backend.accounts.users.get(eve).put("phoneNumber", "13800138001");
        // The phone book holds the same digits with a country code, spaces and dashes; Eve showing
        // under her account nickname further down shows that the two were matched.
        PhoneBook.contacts.add(new String[]{"Eve Green", "+86 138-0013-8001"});
        // Gus has no account.
        PhoneBook.contacts.add(new String[]{"Gus", "139 0013 9000"});
        // Registers the provider under the contacts authority, so the app's contact queries reach
        // it.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        // commit writes the flag synchronously before the login runs.
        App.getPreferences().edit().putBoolean(App.KEY_DOMESTIC_FEATURE, false).commit(); // the phone-book build
        MainActivity main = logIn(me);
        CircleofFriendsActivity hub = openFriends(main);
        FriendListFragment friends = tab(hub, "friends");

        // invite from the phone book: Eve has an account, Gus gets a text
        rightButton(hub);
        InviteFriendsActivity book = phone.next(InviteFriendsActivity.class);
        ListView contacts = ((PullToRefreshListView) book.findViewById(R.id.listView)).getRefreshableView();
        // Waits for two rows with Eve, the first, shown by her account nickname rather than her
        // contact name.
        waitFor(() -> rows(contacts).getCount() == 2 && "Eve".equals(((UserInfo) rows(contacts).getItem(0)).getNick()));
        // Row 1 is Gus; his button sends a text and his row goes.
        tapRowButton(contacts, 1, R.id.btn); // Gus: by text
        waitFor(() -> rows(contacts).getCount() == 1);
        // Row 0 is now Eve, whose button sends a friend request.
        tapRowButton(contacts, 0, R.id.btn); // Eve: a friend request
        waitFor(() -> rows(contacts).getCount() == 0);
        // Eve's first notice names Ann as its sender.
        assertEquals(me, backend.notices.notices.get(eve).get(0).getString("createUsername"));

        // search by name: an empty search first
        EditText search = searchBox(book.getWindow().getDecorView());
        // An empty search is refused with a toast, and no result screen opens.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.wanka_232), ShadowToast.getTextOfLatestToast());
        type(search, "stone");
        // This search fires through the IME search action.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchFriendResultActivity found = phone.next(SearchFriendResultActivity.class);
        waitFor(() -> found.adapter.getItemCount() == 1);
        // Read through resultGroups, whose first item is Bob's UserInfo.
        assertEquals("Bob Stone", ((UserInfo) found.resultGroups.getItem(0)).getNick());
        RecyclerView results = found.findViewById(R.id.listView);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // at 480 by 800 before the first holder is looked up; without that,
        // findViewHolderForAdapterPosition gives null.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_invite).performClick();
        // The result row goes once the request has been sent.
        waitFor(() -> found.adapter.getItemCount() == 0);
        // Both screens are finished, and each handBackFinished returns one screen, back to the
        // hub.
        found.finish();
        book.finish();
        phone.handBackFinished();
        phone.handBackFinished();

        // Bob accepts on his phone: Ann's list shows him at once
        userService(bob, "userResponse", 4, noticeId(bob, 1), "");
        // The open tab updates on its own, without being reopened.
        waitFor(() -> names(friends.adapter).contains("Bob Stone"));

        // Cat asks Ann: New friends lists her request beside Ann's own, and Ann accepts
        userService(cat, "inviteUser", 1, cat, me);
        // Waits until Cat's request has reached the phone's relation store.
        waitFor(() -> UserRelationStore.findMessageId(cat) != null);
        ((PullToRefreshListView) friends.getView().findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        // The click before this used position 1, the first row after the header: the new-friends
        // entry that names() prints as "null".
        NewFriendsActivity newFriends = phone.next(NewFriendsActivity.class);
        ListView requests = ((PullToRefreshListView) newFriends.findViewById(R.id.listView)).getRefreshableView();
        // Gus and Eve, both invited by Ann, are listed with Cat's request between them.
        assertEquals("Gus;Cat;Eve;", names(rows(requests)));
        // Row 1, Cat's request, is accepted.
        tapRowButton(requests, 1, R.id.ib_sure);
        // Accepting removes Cat's row, leaving Gus and Eve.
        waitFor(() -> rows(requests).getCount() == 2);
        assertTrue(backend.accounts.friends.get(cat).contains(me));
        assertEquals(4, lastNotice(cat).getInt("type")); // Cat's app: Ann is her friend now
        // Both screens are closed and the hub is opened again, so its list is built anew.
        newFriends.finish();
        hub.finish();
        phone.handBackFinished();
        phone.handBackFinished();
        // the hub again: both friends listed
        hub = openFriends(main);
        FriendListFragment again = tab(hub, "friends");
        // The exact string: the new-friends row, then Bob Stone and Cat.
        waitFor(() -> names(again.adapter).equals("null;Bob Stone;Cat;"));

        // Ann deletes Bob
        ListView list = ((PullToRefreshListView) again.getView().findViewById(R.id.listView)).getRefreshableView();
        // Position 2 counts the header at 0 and the new-friends row at 1, so it is Bob's row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        // In this dialog the negative button is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> names(again.adapter).equals("null;Cat;"));
        // Bob's friends no longer include Ann, and his newest notice is of type 10.
        assertTrue(!backend.accounts.friends.get(bob).contains(me));
        assertEquals(10, lastNotice(bob).getInt("type"));
    }

    // ---- system notices ----

    @Test
    public void systemNoticesCountedListedAcceptedAndCleared() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        String trail = newCircle(bob, "Trail Club");
        String hill = newActivity(bob, trail, "Hill sprint", 48, 2);
        // Bob invites Ann to his circle: type 2 with the circle as uid.
        userService(bob, "inviteUser", 2, trail, me);
        // The activity invitation goes through recommend rather than userService, with an empty
        // groupId.
        as(() -> backend.circles.recommend(bob, Map.of("groupId", "", "activityId", hill, "title", "Hill sprint",
                "users", me))); // Bob's invitation from the activity's page
        // A friend request, type 1.
        userService(cat, "inviteUser", 1, cat, me);
        // getMyFamily is called for Cat inside the lock before familyOf is read for her; the
        // Integer is unboxed to int, so a missing entry would throw NullPointerException.
        int catsFamily = as(() -> {
            backend.families.getMyFamily(new JSONObject().put("username", cat).toString());
            return backend.families.familyOf.get(cat);
        });
        // The family id goes as uid, as its decimal string, with type 30.
        userService(cat, "inviteUser", 30, String.valueOf(catsFamily), me); // to Cat's family

        MainActivity main = logIn(me);
        TextView badge = main.findViewById(R.id.tv_notice_message);
        // Four notices: the circle, activity, friend and family invitations.
        waitFor(() -> "4".contentEquals(badge.getText())); // getMessageCount

        // MainActivity's onClick is called directly with the header view.
        main.onClick(main.findViewById(R.id.ll1));
        phone.next(UserInfoActivity.class).findViewById(R.id.ll_sms).performClick();
        SystemNoticeActivity notices = phone.next(SystemNoticeActivity.class);
        ListView list = notices.findViewById(R.id.listview);
        // The first list may come from the phone's own store; answered() then waits out the server
        // request that replaces it.
        waitFor(() -> notices.noticeList.size() == 4);
        answered(); // the server's list has replaced the one kept on the phone
        // Rows are found by notice type, so the order of the server's list does not matter.
        tapRowButton(list, indexOfType(notices, 2), R.id.btn); // join the circle
        // Each accepted notice leaves the list, so four become three.
        waitFor(() -> notices.noticeList.size() == 3);
        assertTrue(backend.circles.members.get(trail).contains(me));
        assertEquals("Trail Club", CircleHelper.loadGroup(trail).getGroupName());
        tapRowButton(list, indexOfType(notices, 3), R.id.btn); // join the activity
        waitFor(() -> notices.noticeList.size() == 2);
        assertTrue(backend.circles.members.get(hill).contains(me));
        // Role 3 in the local store after joining, as for the recommendation in the activities
        // method.
        assertEquals(3, ActivityDao.findByUid(hill).getRole());
        // Joining a family asks for confirmation first.
        tapRowButton(list, indexOfType(notices, 30), R.id.btn); // join Cat's family, once asked to confirm
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notices.noticeList.size() == 1);
        // The backend now maps Ann to Cat's family, and the phone's current family follows.
        assertEquals(catsFamily, (int) backend.families.familyOf.get(me));
        waitFor(() -> FamilyHelper.getCurrentFamily() != null && FamilyHelper.getCurrentFamily().getUid() == catsFamily);

        // clear what is left: the server marks it read
        notices.findViewById(com.cymetro.common.R.id.base_right_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notices.noticeList.isEmpty());
        // Ann's newest notice, the friend request left over, is marked read.
        assertEquals(1, lastNotice(me).getInt("isRead"));
        // The backend's count reply is compared as exact JSON text.
        assertEquals("{\"count\":0}", as(() -> backend.notices.getMessageCount(new JSONObject().put("username", me).toString())));
        // nothing left to clear
        notices.findViewById(com.cymetro.common.R.id.base_right_btn).performClick();
        // A second clear with nothing left only shows a toast.
        assertEquals(app.getString(R.string.wanka_251), ShadowToast.getTextOfLatestToast());
    }

    private static int indexOfType(SystemNoticeActivity screen, int type) {
        // Returns the first index whose notice has that type, which tapRowButton then uses as the
        // row; fails when none has it.
        for (int i = 0; i < screen.noticeList.size(); i++) {
            if (screen.noticeList.get(i).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no notice of type " + type);
    }

    // ---- profiles and points ----

    @Test
    public void profilesWithPointsAndLastDayEditedRankedAndTheRules() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String cat = account("Cat");
        befriend(bob, me);
        // Points put Cat first, Bob second and Ann third; the ranking rows and Ann's place below
        // depend on this.
        backend.accounts.users.get(cat).put("points", 9000);
        backend.accounts.users.get(bob).put("points", 8000);
        backend.accounts.users.get(me).put("points", 7000);
        // Bob's band uploaded a day: two sport records and the night before it
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(new java.util.Date());
        String yesterday = day.format(new java.util.Date(System.currentTimeMillis() - 86400000L));
        // Two sport records of 3000 m and 2000 m today; Bob's page shows their sum, 5000.
        as(() -> backend.records.addLoadData(0, new org.json.JSONArray()
                .put(sport(today + " 10:00:00", 3000, 150)).put(sport(today + " 18:00:00", 2000, 100)).toString(), "", bob));
        // Two entries with no removals; from 23:00 yesterday to 06:30 today is 7 h 30 min, the
        // hour and minute shown on Bob's page.
        as(() -> backend.records.addLoadData(1, new JSONObject().put("removeTime", new org.json.JSONArray())
                .put("data", new org.json.JSONArray().put(new JSONObject().put("type", 1).put("startTime", yesterday + " 23:00:00"))
                        .put(new JSONObject().put("type", 3).put("startTime", today + " 06:30:00"))).toString(), "", bob));

        MainActivity main = logIn(me);
        // Bob's profile from the friend list
        FriendListFragment friends = tab(openFriends(main), "friends");
        // The new-friends row and Bob.
        waitFor(() -> friends.adapter.getCount() == 2);
        ((PullToRefreshListView) friends.getView().findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 2, 0);
        // The click before this used position 2: the header, then the new-friends row, then Bob.
        UserInfoActivity bobsPage = phone.next(UserInfoActivity.class);
        TextView distance = bobsPage.findViewById(R.id.user_distance_tv);
        // Waits for the distance, then reads the points and sleep fields from the same page.
        waitFor(() -> "5000".contentEquals(distance.getText())); // getFriendInfo
        assertEquals("8000", ((TextView) bobsPage.findViewById(R.id.user_integral_tv)).getText().toString());
        assertEquals("7", ((TextView) bobsPage.findViewById(R.id.sleep_hour_tv)).getText().toString());
        assertEquals("30", ((TextView) bobsPage.findViewById(R.id.sleep_minutes_tv)).getText().toString());

        // Ann's own profile: the header of the main screen
        main.onClick(main.findViewById(R.id.ll1));
        UserInfoActivity mine = phone.next(UserInfoActivity.class);
        rightButton(mine);
        UserInfoModifyActivity edit = phone.next(UserInfoModifyActivity.class);
        edit.findViewById(R.id.modify_nick_layout).performClick();
        UserInfoNickAndIntroduceModifyActivity nick = phone.next(UserInfoNickAndIntroduceModifyActivity.class);
        // A nickname of only spaces is refused with a toast.
        type(nick.findViewById(R.id.user_input_edt), "  ");
        nick.findViewById(R.id.user_finishi_layout).performClick();
        assertEquals(app.getString(R.string.nick_can_not_null), ShadowToast.getTextOfLatestToast());
        type(nick.findViewById(R.id.user_input_edt), "Annie");
        nick.findViewById(R.id.user_finishi_layout).performClick();
        waitFor(nick::isFinishing);
        phone.handBackFinished();
        edit.findViewById(R.id.modify_introduce_layout).performClick();
        UserInfoNickAndIntroduceModifyActivity sign = phone.next(UserInfoNickAndIntroduceModifyActivity.class);
        type(sign.findViewById(R.id.user_input_edt), "Running by the lake");
        sign.findViewById(R.id.user_finishi_layout).performClick();
        waitFor(sign::isFinishing);
        phone.handBackFinished();
        // Both changes reach the backend's user record.
        assertEquals("Annie", backend.accounts.users.get(me).getString("nickname"));
        assertEquals("Running by the lake", backend.accounts.users.get(me).getString("signature"));
        // a new picture: the phone's picker hands back the cropped image
        File picture = new File(app.getFilesDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        edit.onImageSelected(picture);
        // Waits until the backend has an icon and it equals the head path the app keeps for the
        // logged-in user.
        waitFor(() -> !backend.accounts.users.get(me).optString("icon").isEmpty()
                && backend.accounts.users.get(me).optString("icon").equals(App.getInstance().getUserInfo().getHeadpath()));

        // the points ranking
        mine.findViewById(R.id.check_ranking_tv).performClick();
        RankingActivity ranking = phone.next(RankingActivity.class);
        ListView rankingRows = ranking.findViewById(R.id.listview);
        waitFor(() -> rows(rankingRows).getCount() > 3); // getPointRanking's rows below mine (the list's footer left out)
        // Rows 3 to 5 follow points order, with Ann under her new nickname.
        assertEquals("Cat", rankText(rankingRows, 3, R.id.tv_nickname));
        assertEquals("Bob", rankText(rankingRows, 4, R.id.tv_nickname));
        assertEquals("Annie", rankText(rankingRows, 5, R.id.tv_nickname));
        waitFor(() -> !rankText(rankingRows, 1, R.id.tv_remark).isEmpty()); // getMyPointRanking
        // getString puts "%d" into the resource's own placeholder, giving a format string that
        // String.format fills with 3: Ann's place behind 9000 and 8000.
        assertEquals(String.format(app.getString(R.string.wanka_258, "%d"), 3), rankText(rankingRows, 1, R.id.tv_remark));

        // the points rules
        mine.findViewById(R.id.integral_rules_tv).performClick();
        IntegralRulesActivity rules = phone.next(IntegralRulesActivity.class);
        // The rules screen loads the English page from the app's assets.
        assertEquals("file:///android_asset/html2/en.html",
                shadowOf((android.webkit.WebView) rules.findViewById(R.id.wb)).getLastLoadedUrl());
        // Reads the same asset to check two rows of the points table.
        String page = new String(app.getAssets().open("html2/en.html").readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("<td>Registering</td><td>50</td>") && page.contains("<td>Reaching your daily goal</td><td>10</td>"));
    }

    private static JSONObject sport(String start, int metres, int calories) throws Exception {
        // Steps are metres times 4 over 3 in integer division, so 3000 gives 4000 and 2000 gives
        // 2666; every record has type 1 and lasts 30 minutes.
        return new JSONObject().put("type", 1).put("startTime", start).put("steps", metres * 4 / 3)
                .put("calories", calories).put("distance", metres).put("sustain_mins", 30);
    }

    private static String rankText(ListView list, int row, int id) {
        // Uses the ListView's own adapter, header views included, so row numbers count from the
        // top of the whole list, unlike rows().
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    // ---- pushes while the app runs ----

    @Test
    public void pushedWhileRunningPointsRewardANoticeAndChatInAnotherCircle() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        String river = newCircle(bob, "River Runners");
        // Cat's circle is made inline; Ann and Bob both join it, and Ann also joins Bob's River
        // Runners.
        String lake = newCircle(account("Cat"), "Lake Runners");
        userService(me, "enter", 13, river, "");
        userService(me, "enter", 13, lake, "");
        userService(bob, "enter", 13, lake, "");
        backend.accounts.users.get(me).put("weight", "0"); // her first login: the wizard, and the points for registering
        // Bob's client is online before Ann logs in.
        XMPPTCPConnection bobPhone = online(bob);

        // Launches without the logIn helper, so that the wizard path after login is seen.
        phone.launch();
        MainActivity start = (MainActivity) phone.runUntilIdle(20);
        // The header click leads to the login screen, which is filled in by hand.
        start.onClick(start.findViewById(R.id.ll1));
        LoginAcitivty login = phone.next(LoginAcitivty.class);
        type(login.findViewById(R.id.user_name_edt), backend.accounts.users.get(me).getString("email"));
        type(login.findViewById(R.id.user_pass_word_edt), "secret1");
        login.findViewById(R.id.user_login_layout).performClick();
        // the points reward, pushed as the server counts it, opens its screen over the wizard
        PointRemindActivity reward = phone.next(PointRemindActivity.class);
        assertEquals(String.format("+ %d" + app.getString(R.string.wanka_43), 50),
                ((TextView) reward.findViewById(R.id.tv_points_pointsRemind)).getText().toString());
        // The 50 points are in the backend's record too.
        assertEquals(50, backend.accounts.users.get(me).getInt("points"));
        // OK on the reward, then next through the four wizard steps without changes, ending on a
        // new MainActivity.
        reward.findViewById(R.id.tv_ok_pointsRemind).performClick();
        phone.next(SetSexActivity.class).findViewById(R.id.next_btn).performClick();
        phone.next(SetWeightActivity.class).findViewById(R.id.next_btn).performClick();
        phone.next(SetHeightActivity.class).findViewById(R.id.next_btn).performClick();
        phone.next(SetYoungActivity.class).findViewById(R.id.next_btn).performClick();
        MainActivity main = phone.next(MainActivity.class);
        answered(); // Main, shown again, has the server's notice count it asked for
        // ten seconds on the main screen, the login screen and its binding gone: the chat connection stays up
        for (int second = 0; second < 10; second++, Thread.sleep(1000)) {
            phone.run(1);
        }

        // a notice: the main screen counts it
        userService(bob, "inviteUser", 1, bob, me);
        TextView badge = main.findViewById(R.id.tv_notice_message);
        waitFor(() -> "1".contentEquals(badge.getText()));

        // a chat line while no chat is open: kept unread, the phone rings and vibrates
        CircleofFriendsActivity hub = openFriends(main);
        // The hub's title shows wanka_210.
        assertEquals(app.getString(R.string.wanka_210), ((TextView) hub.findViewById(com.cymetro.common.R.id.titleView)).getText().toString());
        MyCircleFragment mine = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        // Both circles are listed.
        waitFor(() -> mine.adapter.getCount() == 2);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // Marks the device as having a vibrator before the message arrives.
        vibrator.setHasVibrator(true);
        // Sent to the Lake circle while no chat is open.
        bobPhone.sendPacket(chat(lake, "Bob", "Anyone at the lake?"));
        // The shadow records the vibration's duration, and 1200 ms is what the wait expects.
        waitFor(() -> vibrator.getMilliseconds() == 1200);
        // NotificationHelper keeps its Ringtone in a private field, read here by reflection.
        assertTrue(ReflectionHelpers.<Ringtone>getField(NotificationHelper.instance, "ringtone").isPlaying());
        assertEquals(1, ChatMessageDao.countUnreadByGroup(lake));
        // another circle's chat open: the line is not in it
        ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 2, 0);
        // The click before this used position 2, which in this list is River Runners, as the title
        // check confirms.
        ConversationActivity riverChat = phone.next(ConversationActivity.class);
        assertEquals("River Runners", ((TextView) riverChat.findViewById(R.id.tv_circle_title)).getText().toString());
        // The Lake line does not appear in River's open chat.
        assertEquals(0, ((ListView) riverChat.findViewById(R.id.listview)).getAdapter().getCount());
        // with the app in the background, a notification that opens that chat
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        bobPhone.sendPacket(chat(lake, "Bob", "Bring water"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The first notification posted carries the line as ticker text and Bob as its text.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bring water", shown.tickerText.toString());
        assertEquals("Bob", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent holds an Intent whose "circle" extra is the Lake
        // circle.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(lake, ((GroupInfo) opens.getSerializableExtra("circle")).getGroupId());
        bobPhone.disconnect();
    }

    /** A group chat message as an app sends it to id@gpchat.host. */
    private static Message chat(String circle, String nick, String text) throws Exception {
        // Addressed to the circle id at the gpchat subdomain of the backend host; the body carries
        // type 40, the nickname, the text, the circle id, an empty icon and destType 1.
        Message m = new Message(circle + "@gpchat." + Backend.HOST, Message.Type.chat);
        m.setBody(new JSONObject().put("type", 40).put("nickName", nick).put("content", text).put("groupId", circle)
                .put("icon", "").put("destType", 1).toString());
        return m;
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void refusedRequestsTheCircleQuotaAndAnInvitationToACircleThatIsGone() throws Exception {
        String me = account("Ann");
        String bob = account("Bob");
        // Ann already owns one circle.
        newCircle(me, "Ann's Club"); // level 1: one circle
        String gone = newCircle(bob, "Short Lived");
        // Bob invites Ann and then quits as the only member; the invitation stays in Ann's
        // notices.
        userService(bob, "inviteUser", 2, gone, me);
        userService(bob, "quit", 15, gone, ""); // alone in it, Bob deletes it
        MainActivity main = logIn(me);

        CircleofFriendsActivity hub = openFriends(main);
        rightButton(hub);
        CreateCircleForTypeActivity kind = phone.next(CreateCircleForTypeActivity.class);
        // Next is pressed straight away, and the quota check answers with a dialog.
        kind.findViewById(R.id.create_next_layout).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        // wanka_220 gets "%d/%d" in its placeholder, then String.format fills both with 1, showing
        // "1/1".
        assertEquals(String.format(app.getString(R.string.wanka_220, "%d/%d"), 1, 1),
                shadowOf(limit).getMessage().toString());
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // how to earn more
        phone.next(IntegralRulesActivity.class);

        main.onClick(main.findViewById(R.id.ll1));
        phone.next(UserInfoActivity.class).findViewById(R.id.ll_sms).performClick();
        SystemNoticeActivity notices = phone.next(SystemNoticeActivity.class);
        // One notice, the invitation; its button is tapped once the server's list has arrived.
        waitFor(() -> notices.noticeList.size() == 1);
        answered(); // the server's list has replaced the one kept on the phone
        tapRowButton(notices.findViewById(R.id.listview), 0, R.id.btn);
        // Accepting fails, and the notice's process result becomes the failure string.
        waitFor(() -> app.getString(R.string.OPERATION_TYPE_PROCESS_FAIL).equals(notices.noticeList.get(0).getProcessResult()));
        // The circle is gone from the backend.
        assertTrue(!backend.circles.circles.containsKey(gone));
    }
}
