/*
 * Drives the body scale's family and weigh-in screens through the app's own views under
 * Robolectric, checking both what the phone shows and what the backend object's families, notices
 * and accounts maps hold afterwards. Each test creates accounts, logs in through logIn, opens the
 * scale from the drawer and then moves from activity to activity with phone.next and
 * phone.handBackFinished. Weigh-ins are written straight into the weight DAO as the scale would
 * leave them, and server-side data is seeded by calling the backend's family methods directly. Row
 * and cell helpers read list contents either from laid-out children or from fresh adapter views.
 */
package com.cymetro.wankasportwristlet.activity.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.ElectronicScaleActivity;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.circle.SearchFriendResultActivity;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.ChartUtils;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.RecordAnalysisActivity;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.RecordDetailActivity;
import com.cymetro.wankasportwristlet.activity.scale.claim.ClaimDataActivity;
import com.cymetro.wankasportwristlet.activity.scale.claim.MemberChooseDialog;
import com.cymetro.wankasportwristlet.activity.scale.family.AddMemberActivity;
import com.cymetro.wankasportwristlet.activity.scale.family.AddWankaMemberActivity;
import com.cymetro.wankasportwristlet.activity.scale.family.MemberListActivity;
import com.cymetro.wankasportwristlet.activity.scale.family.ModifyMemberInfoActivity;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.WeightFormatter;
import com.cymetro.wankasportwristlet.view.NumberPickerView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import backend.Backend;
import backend.Families;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scale's family and weigh-in jobs from the app's start, against the backend replacement on this machine. */
@RunWith(PhoneRunner.class)
public class FamilyJobsTest {

    /**
     * JUnit builds a new instance of the class for every test method, so each test gets its own
     * Phone and its own launched activities.
     */
    private final Phone phone = new Phone();
    /**
     * Used for string lookups and for the shadows that record started activities and installed
     * packages.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned anew before every test; family() and the tests read its maps directly to see what
     * the phone sent.
     */
    private Backend backend;

    @Before
    public void aPhoneWithTheBackend() throws Exception {
        // Each test starts from the state Phone.usedPhoneWithTheBackend sets up and keeps the
        // backend handle it returns.
        backend = Phone.usedPhoneWithTheBackend();
    }

    /** An account as registration leaves it, its profile filled in. */
    /** Logged in as this account, from the main screen; the family the server keeps for it is on the phone. */
    private MainActivity logIn(String email) throws Exception {
        MainActivity main = phone.logIn(email, "secret1");
        // Both halves matter: family() stays null until the backend maps the logged-in user to a
        // family, and the phone's current family must carry that family's uid; optInt yields 0 if
        // the info has no uid.
        Phone.waitUntil(() -> family() != null && FamilyHelper.getCurrentFamily().getUid() == family().info.optInt("uid"));
        return main;
    }

    private Families.Family family() {
        // Two lookups: familyOf gives the family uid for the logged-in user, then families gives
        // the family; a user with no family yet yields null.
        Integer uid = backend.families.familyOf.get(App.getLoginUserId());
        return uid == null ? null : backend.families.families.get(uid);
    }

    /** The drawer's body scale entry. */
    private ElectronicScaleActivity scale(MainActivity main) throws Exception {
        // Opens the activity behind the drawer entry with this label and hands it back typed.
        return phone.drawer(main, R.string.tizhicheng, ElectronicScaleActivity.class);
    }

    static View row(RecyclerView list, String nick) {
        // Matches on the nickname text view, the field member lists show.
        return row(list, R.id.tv_nickname, nick);
    }

    private static View row(RecyclerView list, int id, String text) {
        // Idling first lets posted adapter updates reach the list before it is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView only attaches child views during layout, so it is measured and laid out
        // at a fixed 720 by 1280; rows falling outside that area are not searched and count as
        // absent.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView t = child.findViewById(id);
            // Exact text match; the first child whose view with this id shows the text wins, and a
            // child without that view is skipped.
            if (t != null && t.getText().toString().equals(text)) {
                return child;
            }
        }
        // Null doubles as "gone": tests wait on this to see a row leave a list.
        return null;
    }

    private static void toastSays(int text) throws InterruptedException {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // satisfy a later check.
        Phone.waitUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void familyMembersWithoutAnAccountAreAddedEditedAndDeletedAndTheFamilyRenamed() throws Exception {
        Phone.account("mum@example.com", "Mum");
        ElectronicScaleActivity scale = scale(logIn("mum@example.com"));
        scale.findViewById(R.id.civ_user).performClick();
        MemberListActivity members = phone.next(MemberListActivity.class);
        RecyclerView list = members.findViewById(R.id.recycler_view);
        // Before any member is added the list holds the account's own row and a visitor row.
        assertNotNull(row(list, "Mum"));
        assertNotNull(row(list, app.getString(R.string.visitor)));

        // rename the family: an empty name is refused on the phone
        EditText name = members.findViewById(R.id.et_homename);
        name.requestFocus();
        // A single space submitted by the keyboard's done action gets the empty-input toast, so
        // whitespace counts as empty.
        name.setText(" ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        toastSays(R.string.ninshujudebunengweikong);
        name.setText("The Smiths");
        members.findViewById(R.id.base_right_btn).performClick();
        toastSays(R.string.xiugaichenggong);
        // The rename is checked on both sides: the backend's family info and the phone's stored
        // current family.
        assertEquals("The Smiths", family().info.getString("name"));
        assertEquals("The Smiths", FamilyHelper.getCurrentFamily().getName());

        // add a member without an account
        members.findViewById(R.id.base_right_imagebtn).performClick();
        AddMemberActivity add = phone.next(AddMemberActivity.class);
        // This entry creates a member who has no account of their own.
        add.findViewById(R.id.member_normal_layout).performClick();
        ModifyMemberInfoActivity create = phone.next(ModifyMemberInfoActivity.class);
        // Saving with no nickname is refused on the phone with the input_nick toast.
        create.findViewById(R.id.btn_save).performClick();
        toastSays(R.string.input_nick);
        ((EditText) create.findViewById(R.id.et_nickname)).setText("Grandma");
        create.findViewById(R.id.btn_save).performClick();
        Phone.waitUntil(create::isFinishing);
        // The backend now holds exactly one member without an account, whose nick is checked next.
        assertEquals(1, family().others.size());
        JSONObject grandma = family().others.values().iterator().next();
        assertEquals("Grandma", grandma.getString("nick"));
        add.finish();
        // Repeats while Phone.handBackFinished returns true, so every finished screen is handed
        // back before the list is checked.
        while (phone.handBackFinished()) {
            // back to the member list
        }
        Phone.waitUntil(() -> row(list, "Grandma") != null);

        // she stands on the scale next: choose her, then change her name
        row(list, "Grandma").performClick();
        // Tapping a row picks that member and closes the list straight away, before the looper is
        // idled.
        assertTrue(members.isFinishing());
        phone.handBackFinished();
        TextView shown = scale.findViewById(R.id.tv_username);
        Phone.waitUntil(() -> "Grandma".equals(shown.getText().toString()));
        scale.findViewById(R.id.btn_switch_user).performClick();
        ModifyMemberInfoActivity edit = phone.next(ModifyMemberInfoActivity.class);
        ((EditText) edit.findViewById(R.id.et_nickname)).setText("Nana");
        edit.findViewById(R.id.btn_save).performClick();
        Phone.waitUntil(edit::isFinishing);
        phone.handBackFinished();
        // grandma() reads the same single entry of others, so this checks the backend renamed her
        // in place rather than adding someone.
        assertEquals("Nana", grandma().getString("nick"));
        Phone.waitUntil(() -> "Nana".equals(shown.getText().toString()));
        // loadMembers returns two entries while Nana exists; after the delete it returns one.
        assertEquals(1, FamilyHelper.loadMembers().size() - 1);

        // and delete her
        scale.findViewById(R.id.btn_switch_user).performClick();
        ModifyMemberInfoActivity delete = phone.next(ModifyMemberInfoActivity.class);
        delete.findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation in an alert dialog; its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitUntil(delete::isFinishing);
        phone.handBackFinished();
        assertTrue(family().others.isEmpty());
        assertEquals(1, FamilyHelper.loadMembers().size());
        // With her gone, the scale falls back to the account holder.
        Phone.waitUntil(() -> "Mum".equals(shown.getText().toString()));
    }

    @Test
    public void aBirthdayOn29FebruaryMovedToALaterYearShowsAndKeepsThe28th() throws Exception {
        Phone.account("leap@example.com", "Leap");
        // The birthday is set on the server's account before login, so the phone gets it with the
        // profile.
        backend.accounts.find("leap@example.com").put("birthday", "2000-02-29");
        ElectronicScaleActivity scale = scale(logIn("leap@example.com"));
        scale.findViewById(R.id.btn_switch_user).performClick();
        ModifyMemberInfoActivity edit = phone.next(ModifyMemberInfoActivity.class);
        edit.findViewById(R.id.ll_age).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View picker = Phone.findShown(edit.getWindow().getDecorView(), R.id.date_linearlayout);
        Phone.turn(edit, R.id.NumberPickerView1, 1); // a finger turns the year wheel one row on, to 2001
        NumberPickerView years = picker.findViewById(R.id.NumberPickerView1);
        NumberPickerView days = picker.findViewById(R.id.NumberPickerView3);
        // 2001 is not a leap year, so February has 28 days and the day wheel cannot stay on 29;
        // waiting for it to move shows the year change has been applied.
        Phone.waitUntil(() -> !"29".equals(days.getCurrentSelectedStr())); // eased back onto the row, 2001 reported
        assertEquals("2001", years.getCurrentSelectedStr());
        assertEquals("28", days.getCurrentSelectedStr());
        picker.findViewById(R.id.ok).performClick();
        // The chosen date is kept as the et_age view's tag in year-month-day form.
        assertEquals("2001-02-28", edit.findViewById(R.id.et_age).getTag());
    }

    @Test
    public void anAccountInvitedJoinsTheFamilyWhenItAcceptsAndIsPutOutAgain() throws Exception {
        Phone.account("dad@example.com", "Dad");
        String son = Phone.account("son@example.com", "Son");
        ElectronicScaleActivity scale = scale(logIn("dad@example.com"));
        // the friend as the phone keeps one once the friend request was accepted
        UserInfo friend = new UserInfo();
        friend.setUserId(son);
        friend.setNick("Son");
        UserInfoDao.save(friend);
        UserRelationStore.insertMessageRelation(friend, 0);

        scale.findViewById(R.id.civ_user).performClick();
        MemberListActivity members = phone.next(MemberListActivity.class);
        members.findViewById(R.id.base_right_imagebtn).performClick();
        phone.next(AddMemberActivity.class).findViewById(R.id.member_wanka_layout).performClick();
        phone.next(AddWankaMemberActivity.class).findViewById(R.id.add_friend_layout).performClick();
        SearchFriendResultActivity friends = phone.next(SearchFriendResultActivity.class);
        RecyclerView found = friends.findViewById(R.id.listView);
        View sonRow = row(found, R.id.tv_name, "Son");
        sonRow.findViewById(R.id.btn_invite).performClick();
        // Inviting removes the friend from the search results.
        Phone.waitUntil(() -> row(found, R.id.tv_name, "Son") == null); // asked: off the list
        JSONObject invitation = backend.notices.notices.get(son).get(0);
        assertEquals(30, invitation.getInt("type"));
        // The invitation notice names the family by uid, as a string.
        assertEquals(String.valueOf(family().info.getInt("uid")), invitation.getString("uid"));

        // Son's phone answers the invitation (userResponse 32); played here by the backend's own method
        assertTrue(backend.families.accept(son, invitation.getString("id")).contains("\"username\":\"" + son));
        // Finishes whatever is on top and hands it back until the member list is the top activity
        // again.
        while (!(phone.top() instanceof MemberListActivity)) {
            phone.top().finish();
            phone.handBackFinished();
        }
        RecyclerView list = members.findViewById(R.id.recycler_view);
        Phone.waitUntil(() -> row(list, R.id.tv_nickname, "Son") != null);
        // The family now has two accounts: Dad and Son.
        assertEquals(2, family().accounts.size());

        // put him out again
        row(list, R.id.tv_nickname, "Son").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitUntil(() -> row(list, R.id.tv_nickname, "Son") == null);
        assertFalse(family().accounts.containsKey(son));
        // Once put out, Son maps to a family of his own holding only his account.
        assertEquals(1, backend.families.families.get(backend.families.familyOf.get(son)).accounts.size());
        // The phone's member list is back to the account holder alone.
        assertEquals(1, FamilyHelper.loadMembers().size());
    }

    /** A weigh-in as the scale leaves it in weight_info: flag 0 matched to its owner, flag 1 one row per candidate. */
    private static void weighIn(long time, double weight, double fat, int ownerType, int owner, int flag) {
        // Only owner, owner type, weight, fat, time and flag vary between calls; every other
        // figure of the record stays the same.
        WeightDao.insertIfAbsent(new BodyFatRecord(0, 35, 0, owner, ownerType, weight, fat, 55.1, 2.6, 41.3, 6,
                1420, 21.5, time, 0, flag));
    }

    private static long today(int hour, int minute, int daysAgo) {
        // Builds a time on a day counted back from today, e.g. today(7, 30, 0) is 07:30:00.000
        // today and today(0, 0, 0) + 1000 is one second past midnight; Calendar.add rolls back
        // over month and year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so two calls with the same arguments give the same
        // time, which the two rows of one ambiguous reading need.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void readingsThatMatchedNoOneAreClaimedByTheMemberWhoStoodOnTheScale() throws Exception {
        String me = Phone.account("ann@example.com", "Ann");
        // The account's own family uid comes back as a string and is parsed for the add call
        // below.
        int ownFamily = Integer.parseInt(new JSONObject(backend.families.getMyFamily(
                new JSONObject().put("username", me).toString())).getJSONObject("family_info").getString("uid"));
        // the family's other member, as another phone of the family added her
        JSONObject gran = new JSONObject(backend.families.addNwkUserToFamily(new JSONObject().put("username", me)
                .put("family_id", ownFamily).put("user_detail", new JSONObject().put("nick", "Gran").put("gender", 1)
                        .put("height", 160).put("birthday", "1950-03-01").put("weight", 58).put("weight_h", 59)
                        .put("weight_l", 57).put("icon", "").put("signature", "").toString()).toString(), null))
                .getJSONObject("nwk_user");
        // Logging in after Gran was added means the family the phone fetches already includes her.
        MainActivity main = logIn("ann@example.com");
        // two readings the scale could not give to one member: one row per member it might be
        int g = gran.getInt("uid");
        long morning = today(7, 30, 0);
        // These two rows share time and weight, one for Ann with owner type 0 and one for Gran
        // with owner type 1, so they form one reading; the 71.2 row a day earlier is a second,
        // giving the count of 2 below rather than 3 rows.
        weighIn(morning, 58.4, 30.1, 0, Integer.parseInt(me), 1);
        weighIn(morning, 58.4, 30.1, 1, g, 1);
        weighIn(today(8, 0, 1), 71.2, 25.0, 0, Integer.parseInt(me), 1);
        ElectronicScaleActivity scale = scale(main);
        TextView count = scale.findViewById(R.id.tv_undistribute);
        assertEquals("2", count.getText().toString());

        count.performClick();
        ClaimDataActivity claim = phone.next(ClaimDataActivity.class);
        ListView readings = claim.findViewById(R.id.list_view);
        Phone.waitUntil(() -> reading(readings, 58.4) >= 0);
        tap(readings, reading(readings, 58.4));
        // The member chooser is a dialog fragment found by its tag.
        MemberChooseDialog choose = (MemberChooseDialog) claim.getFragmentManager().findFragmentByTag("dialog");
        RecyclerView who = choose.getView().findViewById(R.id.recycler_view);
        assertNotNull(row(who, "Ann"));
        assertNotNull(row(who, "Gran"));
        // not her after all: closed, nothing given
        choose.getView().findViewById(R.id.iv_dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the chooser leaves both candidate rows for that time and weight still
        // flagged.
        assertEquals(2, WeightDao.findFlaggedRecords(morning, 58.4).size());

        tap(readings, reading(readings, 58.4));
        choose = (MemberChooseDialog) claim.getFragmentManager().findFragmentByTag("dialog");
        row(choose.getView().findViewById(R.id.recycler_view), "Gran").performClick();
        // Giving the reading to Gran removes it from the claim list and leaves no flagged rows for
        // it.
        Phone.waitUntil(() -> reading(readings, 58.4) < 0);
        assertTrue(WeightDao.findFlaggedRecords(morning, 58.4).isEmpty());
        Phone.waitUntil(() -> {
            // Phone.startServices is called in every evaluation of the condition, so each check
            // gives the upload of the claimed reading another chance to reach the backend.
            Phone.startServices();
            return !family().weighIns.isEmpty();
        });
        JSONObject claimed = family().weighIns.get(0);
        // The uploaded reading carries Gran as its owner, with owner type 1.
        assertEquals(1, claimed.getInt("owner_type"));
        assertEquals(g, claimed.getInt("owner"));
        assertEquals(58.4, claimed.getDouble("weight"), 0);

        // the other one was nobody's: deleted
        claim.findViewById(R.id.base_right_btn).performClick();
        claim.findViewById(R.id.btn_select_all).performClick();
        claim.findViewById(R.id.btn_del).performClick();
        Phone.waitUntil(() -> reading(readings, 71.2) < 0);
        // With both readings gone no day has flagged weigh-ins left.
        assertEquals(0, WeightDao.countFlaggedDays());
    }

    @Test
    public void weighInsOfSeveralDaysAreRatedAndADayIsShownInDetail() throws Exception {
        String me = Phone.account("bob@example.com", "Bob");
        int id = Integer.parseInt(me);
        // a weigh-in of four days ago that only the server keeps (his phone before this one uploaded it)
        JSONObject item = new JSONObject().put("owner", id).put("owner_type", 0).put("weight", 62.0).put("fat", 21.0)
                .put("wet", 55.0).put("bones", 2.7).put("muscle", 42.0).put("visceral_fat", 7).put("calorie", 1500)
                .put("bmi", 21.0).put("gen_timestamp", DateUtils.formatDateTime(today(7, 0, 4)));
        // The family uid is kept as a string, the form uploadMeasureItems is given here.
        String family = new JSONObject(backend.families.getMyFamily(new JSONObject().put("username", me).toString()))
                .getJSONObject("family_info").getString("uid");
        // This reading, four days old, exists only on the server; the phone must fetch it for the
        // chart's oldest bar.
        backend.families.uploadMeasureItems(new JSONObject().put("username", me).put("family_id", family)
                .put("items", new JSONArray().put(item)).toString());
        // Logging in after the upload lets the phone receive the server's reading.
        MainActivity main = logIn("bob@example.com");
        // this week's, as the scale left them
        weighIn(today(7, 30, 2), 61.0, 22.0, 0, id, 0);
        // Two weigh-ins today, at one and two seconds past midnight, so both fall on today's date.
        weighIn(today(0, 0, 0) + 1000, 60.2, 24.0, 0, id, 0);
        weighIn(today(0, 0, 0) + 2000, 60.6, 25.0, 0, id, 0);
        scale(main).findViewById(R.id.btn_history_data).performClick();
        RecordAnalysisActivity analysis = phone.next(RecordAnalysisActivity.class);
        Gallery bars = analysis.findViewById(R.id.record_gallery);
        // Five bars cover four days ago up to today, 4, 3, 2, 1 and 0 days back, days with no
        // weigh-in included.
        Phone.waitUntil(() -> bars.getAdapter().getCount() == 5); // four days ago to today
        GridView figures = analysis.findViewById(R.id.record_gv);
        // Today's figures average its two weigh-ins: (60.2 + 60.6) / 2 = 60.4 kg and (24.0 + 25.0)
        // / 2 = 24.5 % fat.
        assertEquals(weight(60.4), cell(figures, 0));
        assertEquals("24.5%", cell(figures, 3));
        // today's bar is chosen at the start and rated as a tap on it would
        assertEquals(String.format(app.getString(R.string.record_normal), app.getString(R.string.weight)),
                ((TextView) analysis.findViewById(R.id.record_N)).getText().toString());

        // Grid position 3 is body fat; tapping it rates that figure instead of weight.
        figures.performItemClick(null, 3, 3); // body fat
        assertEquals(String.format(app.getString(R.string.record_high), app.getString(R.string.fat)),
                ((TextView) analysis.findViewById(R.id.record_N)).getText().toString());
        // the oldest day: its figures, but no day detail (only the last three days have one)
        bars.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(weight(62.0), cell(figures, 0));
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Bar 2 is two days ago, within the last three days, so its detail screen opens.
        bars.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecordDetailActivity day = phone.next(RecordDetailActivity.class);
        String title = ((TextView) day.findViewById(R.id.titleView)).getText().toString();
        assertTrue(title, title.startsWith(DateUtils.formatDate(today(0, 0, 2), "yyyy-MM-dd")));
        GridView dayFigures = day.findViewById(R.id.record_gv);
        Phone.waitUntil(() -> weight(61.0).equals(cell(dayFigures, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View fat = dayFigures.getChildAt(3); // the second row's first cell, laid out and shown
        // A whole percentage drops its decimals here, 22.0 shown as "22%", while today's average
        // showed "24.5%".
        assertEquals("22%", ((TextView) fat.findViewById(R.id.record_value)).getText().toString());
        dayFigures.performItemClick(fat, 3, 3); // body fat: its level for the day's weigh-in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(String.format(app.getString(R.string.record_high), app.getString(R.string.fat)),
                ((TextView) day.findViewById(R.id.record_N)).getText().toString());
    }

    @Test
    public void aWeighInIsSharedStraightToTheAppChosen() throws Exception {
        String me = Phone.account("cat@example.com", "Cat");
        MainActivity main = logIn("cat@example.com");
        // A weigh-in today gives the scale screen something to share.
        weighIn(today(0, 0, 0) + 1000, 55.3, 20.0, 0, Integer.parseInt(me), 0);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA); // the local share: the picture goes straight to the app chosen
        try {
            ElectronicScaleActivity scale = scale(main);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            scale.findViewById(R.id.base_right_imagebtn).performClick();
            Dialog share = ShadowDialog.getLatestDialog();
            share.findViewById(R.id.share_wechar).performClick();
            // With no app of that package installed the share is refused with a toast and nothing
            // is started.
            toastSays(R.string.not_installed_facebook);
            assertNull(shadowOf(app).peekNextStartedActivity());

            PackageInfo facebook = new PackageInfo();
            facebook.packageName = "com.facebook.katana";
            // Installing a package of that name lets the same tap send the share.
            shadowOf(app.getPackageManager()).installPackage(facebook);
            share.findViewById(R.id.share_wechar).performClick();
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("com.facebook.katana", sent.getPackage());
            Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared stream is a URI the content resolver can open, and what it opens decodes
            // to a bitmap.
            assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(picture)));
            assertFalse(share.isShowing());
            // the points a share earns
            Phone.waitUntil(() -> backend.accounts.users.get(me).optInt("points") == 5);
        } finally {
            // Restored in finally, so the changed default locale does not outlive the test even
            // when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    private static String weight(double kg) {
        // Expected text is built with the same WeightFormatter and ChartUtils calls, one decimal
        // place and unit label 0, so it does not fix the unit by hand.
        return ChartUtils.formatValue(WeightFormatter.convertWeight(kg), 1, ChartUtils.unitLabel(0));
    }

    private static String cell(GridView grid, int position) {
        // A fresh view from the adapter gives a cell's text without the grid having been laid out.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.record_value)).getText().toString();
    }

    /** The list position of the reading of this weight, or -1. */
    static int reading(ListView list, double weight) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView w = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_weight);
            // Compared with the weight as WeightFormatter.formatWeight prints it, and the first
            // match wins; callers treat any negative result as the reading being gone.
            if (w != null && w.getText().toString().equals(WeightFormatter.formatWeight(weight))) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(ListView list, int position) {
        // The click is given a fresh adapter view for the position, then the looper is idled so
        // work the click posted runs before the caller checks.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject grandma() {
        // Valid only while others holds a single member; on an empty map next() throws
        // NoSuchElementException.
        return family().others.values().iterator().next();
    }
}
