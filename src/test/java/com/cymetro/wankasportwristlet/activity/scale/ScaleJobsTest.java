/*
 * Drives the body scale's jobs through Phone, the Backend in backend and the Scale in scale, then
 * checks the screens, AppSettings, WeightDao and the backend family's weigh-ins. Most tests start
 * from the helpers in the order logIn, scaleScreen, pairedScale. logIn waits until the phone's
 * current family matches the backend's, and scaleScreen opens the drawer's scale entry.
 * pairedScale first gives the scale the family and keeps its address. tap and type press views and
 * idle the main looper after each press, so every assertion sees what the press set off. member
 * writes family members straight into the backend.
 */
package com.cymetro.wankasportwristlet.activity.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.ElectronicScaleActivity;
import com.cymetro.wankasportwristlet.activity.HealthAdviceDialog;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.bluetoothcheng.BluetoothSearchChengActivity;
import com.cymetro.wankasportwristlet.activity.bluetoothcheng.VerificationCodeChengActivity;
import com.cymetro.wankasportwristlet.activity.scale.claim.ClaimDataActivity;
import com.cymetro.wankasportwristlet.activity.scale.claim.MemberChooseDialog;
import com.cymetro.wankasportwristlet.activity.scale.family.MemberListActivity;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.AppSettings;


import backend.Backend;
import backend.Families;
import scale.Scale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The scale's own jobs from the app's start (pairing and unbinding, a guest sent to log in first, weigh-ins), with the
 * stand-in scale and the backend replacement on this machine, then the rules they rest on: a refused pairing, a link
 * lost, whose a weigh-in is.
 */
@RunWith(PhoneRunner.class)
public class ScaleJobsTest {
    /**
     * The scale's Bluetooth address; a pairing keeps it in AppSettings under 3, the number the
     * main-mode setting also uses for the scale, and an unbinding or refused pairing leaves ""
     * there.
     */
    private static final String SCALE = "C4:BE:84:00:00:03";

    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Scale scale;

    @Before
    public void aPhoneWithTheBackendAndTheScaleNearby() throws Exception {
        backend = Phone.usedPhoneWithTheBackend();
        scale = Phone.scale;
    }

    @Test
    public void theScaleIsPairedWithTheWeightOnItsDisplayAWrongOneRefusedAndUnbound() throws Exception {
        Phone.account("eve@example.com", "Eve");
        ElectronicScaleActivity screen = scaleScreen(logIn("eve@example.com"));
        // phone.run hands back the activity then in front, which is how the next steps reach the
        // search and pairing-code screens.
        phone.run(1);
        tap(screen, R.id.tv_state); // "no scale bound"
        Activity search = phone.run(2);
        assertTrue(search instanceof BluetoothSearchChengActivity);
        // The scale must show a weight before it is chosen: the code accepted below is that
        // weight's digits, 61.4 giving "614", while "615" is refused.
        scale.stepOn(61.4);
        Phone.tapDevice(search, "Body Scale");
        Activity code = phone.run(8);
        assertTrue(code instanceof VerificationCodeChengActivity);
        type(code, "615"); // not what the display shows
        tap(code, R.id.base_right_imagebtn);
        phone.run(3);
        // The refused code shows the error line and leaves the scale's family at 0, so nothing was
        // written to the scale.
        assertEquals(View.VISIBLE, code.findViewById(R.id.errnum_text).getVisibility());
        assertEquals(0, scale.family);

        // Pressed before every new code, as each try in the three-refusals test below also does.
        tap(code, R.id.imageViewc);
        type(code, "614");
        tap(code, R.id.base_right_imagebtn);
        assertTrue(phone.run(3) instanceof ElectronicScaleActivity);
        // An accepted code does three things: the address is kept under 3, the scale takes the
        // current family's uid, and scale.time is set.
        assertEquals(SCALE, AppSettings.getInstance().getBluetoothAddress(3));
        assertEquals((int) FamilyHelper.getCurrentFamily().getUid(), scale.family);
        assertNotNull(scale.time);
        assertTrue(scale.isConnected());

        tap(screen, R.id.tv_ble_status); // "Connected": unbind it
        AlertDialog unbind = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wanka_340), shadowOf(unbind).getMessage().toString());
        // The negative button is the one that unbinds here; it clears the kept address, drops the
        // link and turns the state line back to the unbound text.
        unbind.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.run(2);
        assertEquals("", AppSettings.getInstance().getBluetoothAddress(3));
        assertFalse(scale.isConnected());
        assertEquals(app.getString(R.string.ptr_dev_unbind), ((TextView) screen.findViewById(R.id.tv_state)).getText().toString());
    }

    @Test
    public void aGuestOpeningTheScaleAtStartLogsInFirstAndComesBackToIt() throws Exception {
        Phone.account("flo@example.com", "Flo");
        // With 3 as main mode the launch heads for the scale screen; as a guest the phone shows
        // login instead, with 3 in its intent and the scale screen as its parent, which is where
        // the login returns.
        AppSettings.getInstance().setGpsDevMainModeNum(3); // the scale as the main mode
        phone.launch();
        Activity login = phone.runUntilIdle(20);
        assertTrue(login instanceof LoginAcitivty);
        assertEquals(3, login.getIntent().getIntExtra("intent_send_data", 0));
        assertTrue(phone.parents.get(login) instanceof ElectronicScaleActivity);
        ((EditText) login.findViewById(R.id.user_name_edt)).setText("flo@example.com");
        ((EditText) login.findViewById(R.id.user_pass_word_edt)).setText("secret1");
        login.findViewById(R.id.user_login_layout).performClick();
        ElectronicScaleActivity screen = phone.next(ElectronicScaleActivity.class);
        // The name is polled rather than read at once, as it fills in only after the login screen
        // finishes.
        Phone.waitUntil(login::isFinishing);
        assertFalse(App.isGuest());
        Phone.waitUntil(() -> "Flo".equals(((TextView) screen.findViewById(R.id.tv_username)).getText().toString()));
    }

    @Test
    public void aWeighInIsReportedKeptUploadedAndChartedAndOneWithShoesOnAsksForBareFeet() throws Exception {
        String me = Phone.account("gus@example.com", "Gus");
        ElectronicScaleActivity screen = pairedScale("gus@example.com", me);
        assertEquals(1, scale.members.size()); // the app gave the scale its family

        // The first three values are the weight, fat and water that the report and the kept record
        // are checked against: 61.2 kg, 18.5 and 55.0.
        scale.stepOn(61.2, 18.5, 55.0, 2.9, 45.1, 6, 1520);
        phone.run(2);
        HealthAdviceDialog report = (HealthAdviceDialog) screen.getFragmentManager().findFragmentByTag("HealthSuggestDialogFragment");
        String said = ((TextView) report.getView().findViewById(R.id.tv_content)).getText().toString();
        // 55% water is low for a man of 35 (no birthday: the app's default age)
        assertEquals("Weight: Normal\nBMI: Normal\nBody water: Low\n" + app.getString(R.string.health_suggest_end_bad), said);
        // The first argument is 0 for the account's own records here, and 1 in the tests that read
        // Gran's or the visitor's.
        BodyFatRecord kept = WeightDao.findTodayRecords(0, Integer.parseInt(me)).get(0);
        assertEquals(18.5, kept.getFat(), 0);
        // 61.2 kg at a BMI of 20.7 puts the height given near 1.72 m, since 61.2 / 1.72² ≈ 20.7.
        assertEquals(20.7, kept.getBmi(), 0); // the scale's, from the height the app gave it
        report.getView().findViewById(R.id.iv_exit).performClick();

        scale.stepOn(61.6); // shoes on: the weight alone
        phone.run(2);
        // The weight alone brings up the bare-feet dialog instead of the report, yet still counts
        // as a weigh-in: the chart holds two bars and the small weight line shows 61.6.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("NotShoesDialogFragment"));
        RecyclerView bars = screen.findViewById(R.id.mLineAddView).findViewById(R.id.recycler_view);
        assertEquals(2, bars.getAdapter().getItemCount());
        assertTrue(((TextView) screen.findViewById(R.id.tv_weight_small)).getText().toString().contains("61.6"));
        // Services are started on every poll until the backend holds both weigh-ins; get(0) being
        // the first, with fat 18.5, checks they arrive in the order taken.
        Phone.waitUntil(() -> {
            Phone.startServices();
            return family(me).weighIns.size() == 2;
        });
        assertEquals(18.5, family(me).weighIns.get(0).getDouble("fat"), 0);
    }

    @Test
    public void aWeighInTheScaleGaveToNoOneIsGivenToWhoStoodOnItAndTwoKeptMeanwhileAreOfferedAtTheNextLink() throws Exception {
        String me = Phone.account("hal@example.com", "Hal");
        ElectronicScaleActivity screen = pairedScale("hal@example.com", me);
        // 74.3 kg is in no member's range, so the app asks whose it is, offering the visitor as
        // well as Hal.
        scale.stepOn(74.3, 25.0, 50.0, 3.1, 50.2, 9, 1700); // outside Hal's range
        phone.run(2);
        MemberChooseDialog who = (MemberChooseDialog) screen.getFragmentManager().findFragmentByTag("MemberChooseDialogFragment");
        RecyclerView members = who.getView().findViewById(R.id.recycler_view);
        assertNotNull(FamilyJobsTest.row(members, app.getString(R.string.visitor)));
        FamilyJobsTest.row(members, "Hal").performClick();
        phone.run(1);
        // Picking Hal keeps the weigh-in under his uid, then uploads it as his first.
        assertEquals(74.3, WeightDao.findTodayRecords(0, Integer.parseInt(me)).get(0).getWeight(), 0);
        Phone.waitUntil(() -> {
            Phone.startServices();
            return family(me).weighIns.size() == 1;
        });

        // out of the phone's reach: the scale keeps weigh-ins of nobody's range for the app to ask about later
        scale.goOutOfRange();
        phone.run(1);
        // The status line shows wanka_339 once the link is lost, before the scale takes two more
        // weigh-ins on its own.
        assertEquals(app.getString(R.string.wanka_339), ((TextView) screen.findViewById(R.id.tv_ble_status)).getText().toString());
        scale.stepOn(90.0, 30.0, 45.0, 3.3, 55.0, 12, 1900);
        scale.stepOn(95.0, 31.0, 44.0, 3.4, 56.0, 13, 1950);
        scale.comeInRange();
        // After comeInRange the app gets what the scale kept; tv_undistribute then shows how many
        // weigh-ins are still to claim.
        phone.run(20);
        TextView count = screen.findViewById(R.id.tv_undistribute);
        assertEquals("2", count.getText().toString()); // both, at the first link
        count.performClick();
        ClaimDataActivity claim = phone.next(ClaimDataActivity.class);
        ListView readings = claim.findViewById(R.id.list_view);
        // reading gives a row's index for a weight, or a negative number while it is not listed,
        // so the wait lasts until both 90.0 and 95.0 are shown.
        Phone.waitUntil(() -> FamilyJobsTest.reading(readings, 90.0) >= 0 && FamilyJobsTest.reading(readings, 95.0) >= 0);
        int at = FamilyJobsTest.reading(readings, 90.0);
        // performItemClick needs the row's view, taken from the adapter, and its position; idling
        // lets the chooser dialog appear under the tag "dialog".
        readings.performItemClick(readings.getAdapter().getView(at, null, readings), at, at);
        shadowOf(Looper.getMainLooper()).idle();
        MemberChooseDialog whose = (MemberChooseDialog) claim.getFragmentManager().findFragmentByTag("dialog");
        FamilyJobsTest.row(whose.getView().findViewById(R.id.recycler_view), "Hal").performClick();
        Phone.waitUntil(() -> {
            Phone.startServices();
            return family(me).weighIns.size() == 2;
        });
        // Index 1 is the family's second upload, after the 74.3 one.
        assertEquals(90.0, family(me).weighIns.get(1).getDouble("weight"), 0);
        assertEquals(1, WeightDao.countFlaggedDays()); // the other, still to claim
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void aPairingCodeRefusedThreeTimesOrALinkLostWhilePairingEndsThePairing() throws Exception {
        Phone.account("ida@example.com", "Ida");
        ElectronicScaleActivity screen = scaleScreen(logIn("ida@example.com"));
        phone.run(1);
        tap(screen, R.id.tv_state);
        Activity search = phone.run(2);
        scale.stepOn(58.0);
        Phone.tapDevice(search, "Body Scale");
        Activity code = phone.run(8);
        // Each wrong code is typed after imageViewc is pressed, like a new try; after the third
        // the pairing ends with the link dropped, no family written and no address kept. At 58.0
        // kg the right code would be "580", which none of these is.
        for (String wrong : new String[]{"579", "581", "508"}) {
            tap(code, R.id.imageViewc);
            type(code, wrong);
            tap(code, R.id.base_right_imagebtn);
            phone.run(3);
        }
        assertTrue(code.isFinishing());
        assertFalse(scale.isConnected());
        assertEquals(0, scale.family);
        assertEquals("", AppSettings.getInstance().getBluetoothAddress(3));

        // The search screen stays open after the refusals, so the same scale can be chosen again
        // for the second case.
        Phone.tapDevice(search, "Body Scale");
        code = phone.run(8);
        assertTrue(code instanceof VerificationCodeChengActivity);
        scale.goOutOfRange(); // the scale is carried off before the code is typed
        assertTrue(phone.run(1) instanceof BluetoothSearchChengActivity);
        assertTrue(code.isFinishing());
        assertEquals("", AppSettings.getInstance().getBluetoothAddress(3));
    }

    @Test
    public void aWeighInGoesToTheOneMemberWhoseRangeHoldsItAndIsClaimedWhereTwoRangesHoldIt() throws Exception {
        String me = Phone.account("jo@example.com", "Jo"); // 61 kg: 60 to 62
        // Gran's 57 to 59 and Tom's 58 to 60 overlap from 58 to 59, and neither reaches Jo's 60 to
        // 62; the scale gets all three, as the count of 3 shows.
        int gran = member(me, "Gran", 57, 59);
        member(me, "Tom", 58, 60);
        ElectronicScaleActivity screen = pairedScale("jo@example.com", me);
        assertEquals(3, scale.members.size());

        // 58.5 lies in both Gran's and Tom's ranges, so no one gets it: one weigh-in waits to be
        // claimed, findAllFlagged holds 2 and the screen stays on Jo.
        scale.stepOn(58.5, 30.0, 50.0, 2.4, 38.0, 7, 1250); // Gran's and Tom's
        phone.run(2);
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_undistribute)).getText().toString());
        assertEquals(2, WeightDao.findAllFlagged().size());
        TextView who = screen.findViewById(R.id.tv_username);
        assertEquals("Jo", who.getText().toString());

        scale.stepOn(57.2, 31.0, 49.0, 2.3, 37.5, 7, 1240); // Gran's alone: the screen turns to her
        phone.run(2);
        assertEquals("Gran", who.getText().toString());
        // 57.2 / 1.60² = 57.2 / 2.56 ≈ 22.3, the BMI from the 160 cm that member gives each member
        // it adds.
        BodyFatRecord hers = WeightDao.findTodayRecords(1, gran).get(0);
        assertEquals(57.2, hers.getWeight(), 0);
        assertEquals(22.3, hers.getBmi(), 0); // from her 160 cm
        assertNotNull(screen.getFragmentManager().findFragmentByTag("HealthSuggestDialogFragment"));
    }

    @Test
    public void theVisitorsWeighInsAreWeighedWithTheVisitorsProfileAndStayOnThePhone() throws Exception {
        String me = Phone.account("kim@example.com", "Kim");
        ElectronicScaleActivity screen = pairedScale("kim@example.com", me);
        // civ_user opens the member list, where the visitor row puts the scale into visitor mode
        // and the screen under the visitor's name.
        tap(screen, R.id.civ_user);
        Activity list = phone.run(1);
        assertTrue(list instanceof MemberListActivity);
        FamilyJobsTest.row(list.findViewById(R.id.recycler_view), app.getString(R.string.visitor)).performClick();
        phone.run(3);
        assertTrue(scale.visitorMode);
        assertEquals(app.getString(R.string.visitor), ((TextView) screen.findViewById(R.id.tv_username)).getText().toString());

        // the scale has no profile for the visitor yet: the app gives it one and keeps nothing
        scale.stepOn(66.0, 20.0, 57.0, 2.8, 48.0, 8, 1550);
        phone.run(3);
        assertTrue(WeightDao.findTodayRecords(1, 0).isEmpty());
        assertTrue(scale.members.stream().anyMatch(m -> m[0] == 1));
        // With the profile now on the scale, this weigh-in is kept under 1 and 0 and brings up the
        // report.
        scale.stepOn(66.2, 20.0, 57.0, 2.8, 48.0, 8, 1550);
        phone.run(3);
        BodyFatRecord visitors = WeightDao.findTodayRecords(1, 0).get(0);
        assertEquals(66.2, visitors.getWeight(), 0);
        assertEquals(1, visitors.uploaded); // nothing to upload for the visitor
        assertNotNull(screen.getFragmentManager().findFragmentByTag("HealthSuggestDialogFragment"));
    }

    @Test
    public void aMemberDeletedIsGivenNoMoreWeighIns() throws Exception {
        String me = Phone.account("liz@example.com", "Liz"); // 61 kg: 60 to 62
        int gran = member(me, "Gran", 57, 59);
        ElectronicScaleActivity screen = pairedScale("liz@example.com", me);
        tap(screen, R.id.civ_user);
        Activity list = phone.run(1);
        // A long click on Gran's row asks to delete her; the positive button confirms, and the
        // wait lasts until only the account's own member is left.
        FamilyJobsTest.row(list.findViewById(R.id.recycler_view), "Gran").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitUntil(() -> FamilyHelper.loadMembers().size() == 1);
        phone.run(2);
        // 58.0 is outside Liz's 60 to 62 and inside Gran's old 57 to 59, so any record under her
        // uid could only come from her old range.
        scale.stepOn(58.0, 30.0, 50.0, 2.4, 38.0, 7, 1250); // in the range she had
        phone.run(2);
        assertTrue(WeightDao.findTodayRecords(1, gran).isEmpty());
    }

    // ---- the person's part ----

    /** A member without an account, added to the family by another phone of the family; her uid. */
    private int member(String me, String nick, double low, double high) throws Exception {
        // Reads the account's family uid from getMyFamily, then adds the member with
        // addNwkUserToFamily and returns the uid in its answer. The weight is the middle of the
        // range, 58 for 57 and 59, and the 160 cm height is where Gran's BMI comes from.
        int family = new JSONObject(backend.families.getMyFamily(new JSONObject().put("username", me).toString()))
                .getJSONObject("family_info").getInt("uid");
        return new JSONObject(backend.families.addNwkUserToFamily(new JSONObject().put("username", me).put("family_id", family)
                .put("user_detail", new JSONObject().put("nick", nick).put("gender", 1).put("height", 160)
                        .put("birthday", "1950-03-01").put("weight", (low + high) / 2).put("weight_h", high)
                        .put("weight_l", low).put("icon", "").put("signature", "").toString()).toString(), null))
                .getJSONObject("nwk_user").getInt("uid");
    }

    /**
     * Logged in, with the scale paired with the account's family on an earlier run, and linked from the scale
     * screen: it says "Connection failed. Pull down to retry." and the person pulls the page down.
     */
    private ElectronicScaleActivity pairedScale(String email, String me) throws Exception {
        MainActivity main = logIn(email);
        // Giving the scale the family and keeping its address before the screen opens makes both
        // sides look paired already; onRefresh is then called as the pull-down would call it.
        scale.family = backend.families.familyOf.get(me);
        AppSettings.getInstance().setBluetoothAddress(3, SCALE);
        ElectronicScaleActivity screen = scaleScreen(main);
        phone.run(1);
        screen.onRefresh();
        phone.run(12);
        assertTrue(scale.isConnected());
        return screen;
    }

    private Families.Family family(String me) {
        // The backend's family record for the account, whose weighIns the tests count.
        return backend.families.families.get(backend.families.familyOf.get(me));
    }

    private MainActivity logIn(String email) throws Exception {
        MainActivity main = phone.logIn(email, "secret1");
        // Waits until the phone's current family and the backend's family for the logged-in user
        // are both known and share a uid; the null checks come first because getUid().intValue()
        // and the comparison with familyOf's value unbox.
        Phone.waitUntil(() -> FamilyHelper.getCurrentFamily() != null && backend.families.familyOf.get(App.getLoginUserId()) != null
                && FamilyHelper.getCurrentFamily().getUid().intValue() == backend.families.familyOf.get(App.getLoginUserId()));
        return main;
    }

    /** The drawer's body scale entry. */
    private ElectronicScaleActivity scaleScreen(MainActivity main) throws Exception {
        return phone.drawer(main, R.string.tizhicheng, ElectronicScaleActivity.class);
    }

    private static void tap(Activity screen, int id) {
        // findShown looks for the id among shown views from the decor view down; a missing one
        // fails with the screen's class and the id's resource name.
        View view = Phone.findShown(screen.getWindow().getDecorView(), id);
        assertNotNull(screen.getClass().getSimpleName() + " shows " + screen.getResources().getResourceEntryName(id), view);
        view.performClick();
        // Idled after every click so the work it posts runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Indexed by digit, so KEYS[6] is imageView6.
     */
    private static final int[] KEYS = {R.id.imageView0, R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4,
            R.id.imageView5, R.id.imageView6, R.id.imageView7, R.id.imageView8, R.id.imageView9};

    /** Types the digits on the pairing screen's keypad. */
    private static void type(Activity code, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns '6' into 6; any character other than a digit gives an index outside 0
            // to 9 and throws.
            tap(code, KEYS[c - '0']);
        }
    }
}
