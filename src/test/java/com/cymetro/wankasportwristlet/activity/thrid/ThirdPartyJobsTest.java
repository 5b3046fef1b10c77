/*
 * Drives the app end to end under PhoneRunner against one Backend. The flows cover binding and
 * unbinding QQ Health, binding WeChat and reading its follow state, the dialogs for an expired QQ
 * token and an account that does not follow, and sharing the day's screenshot. Each test gets Main
 * through main() or openedByQqHealth(), reaches a service page with openService(), and returns
 * with backToMain() before Phone.startServices() runs the background work whose results land in
 * backend.openApis. bandSyncedToday() writes the band's records into the database before the app
 * reads them. The Backend is kept between tests, so the @After method undoes what tests change on
 * it.
 */
package com.cymetro.wankasportwristlet.activity.thrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.DataPrivacyActivity;
import com.cymetro.wankasportwristlet.activity.LaunchActivity;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.common.upload.UploadService;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** QQ Health and WeChat from the drawer's Service entry, and the shared screenshots, against the backend replacement. */
@RunWith(PhoneRunner.class)
public class ThirdPartyJobsTest {

    /**
     * One Phone per test instance; its screens, seen and top() follow the activities the test has
     * started, and the helpers below all work through it.
     */
    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void aPhoneWithTheBackend() throws Exception {
        // Replaced before every test; the assertions read backend.openApis, where the app's QQ
        // reports, WeChat follows and step pushes end up.
        backend = Phone.usedPhoneWithTheBackend();
    }

    @After
    public void serversAsBefore() {
        // the backend outlives the test (one per test process), the phone's QQ and WeChat accounts too
        backend.openApis.clock = Clock.systemUTC();
        // Leftover reports would satisfy the next test's counts early, e.g. reports() == 2 could
        // already be true before anything is sent.
        backend.openApis.qqReports.clear();
        backend.openApis.subscribed.clear();
    }


    /**
     * Cold start through the launcher; once the phone has run, Main is looked up among the shown
     * screens rather than taken from the top.
     */
    private MainActivity main() throws Exception {
        phone.launch();
        phone.runUntilIdle(20);
        return shownMain(); // LaunchActivity has gone
    }

    /**
     * Scans every screen the phone has shown, not only the top one, and returns the first
     * MainActivity; the test fails with an AssertionError when there is none.
     */
    private MainActivity shownMain() {
        for (ActivityController<? extends Activity> screen : phone.screens) {
            if (screen.get() instanceof MainActivity) {
                return (MainActivity) screen.get();
            }
        }
        throw new AssertionError("Main is not shown");
    }

    /** QQ Health opens the app: straight to Main, past the consent a new version would ask for. */
    private MainActivity openedByQqHealth() throws Exception {
        // A stored version code of 0 makes this build look new, which is the case the launch from
        // QQ Health must still skip the consent screen for.
        AppSettings.getInstance().setVersionCode(app, 0);
        // The "from" extra set to "qqhealth" marks the launch as QQ Health's; setup() takes
        // LaunchActivity through create, start and resume before the phone shows it.
        phone.show(Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(app, LaunchActivity.class.getName()).putExtra("from", "qqhealth")).setup());
        phone.runUntilIdle(20);
        assertFalse(phone.seen.contains(DataPrivacyActivity.class));
        return shownMain();
    }

    /** The drawer's Service entry, then the service's row. */
    private ThridPartyOAuthActivity openService(MainActivity main, int row) throws Exception {
        // The row id picks the service on the ThridPartyActivity page; next() then returns the
        // ThridPartyOAuthActivity that the click started.
        phone.drawer(main, R.string.service, ThridPartyActivity.class).findViewById(row).performClick();
        return phone.next(ThridPartyOAuthActivity.class);
    }

    /**
     * The label of the bind/unbind button is how the tests read a page's state: qq_bind,
     * qq_unbind, login_we_chat, we_chat_subscribe or we_chat_unbind.
     */
    private static String button(Activity page) {
        return ((Button) page.findViewById(R.id.btn_bind_unbind)).getText().toString();
    }

    /** Back from the service pages to Main, which shows again (its day tab reports the day). */
    private void backToMain(MainActivity main) {
        // Compared by identity; screens above main are finished one at a time, each handing back
        // to the one beneath before that is finished too.
        while (phone.top() != main) {
            phone.top().finish();
            phone.handBackFinished(); // the screen behind comes back
        }
    }

    /**
     * Start of today plus hour*60+minute minutes, e.g. (9, 0) gives today at 09:00:00 and (-1, 0)
     * gives 23:00:00 of the day before; the 60000L keeps the product a long.
     */
    private static String today(int hour, int minute) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                new Date(DateUtils.startOfDayMillis(System.currentTimeMillis()) + (hour * 60 + minute) * 60000L));
    }

    /** The band's figures for today: 4000 steps by 09:00, and last night's sleep from 23:00 to 07:00. */
    private static void bandSyncedToday() throws Exception {
        // Two records for the day; the QQ report later asserts 4000 steps and 2800 distance, the
        // 09:00 figures, not the sums 5000 and 3500.
        SportRecord r = new SportRecord();
        r.setTimestamp(today(8, 0));
        r.setSteps(1000); r.setDistance(700); r.setCalories(40000); r.setSustainMins(600);
        SportInfoDao.upsert(r);
        r = new SportRecord();
        r.setTimestamp(today(9, 0));
        r.setSteps(4000); r.setDistance(2800); r.setCalories(160000); r.setSustainMins(1200);
        SportInfoDao.upsert(r);
        // light 23:00, deep 01:00, awake 04:00, end 07:00
        Object[][] night = {{-1, 0, 2}, {1, 0, 3}, {4, 0, 1}, {7, 0, 4}};
        for (Object[] s : night) {
            // Every phase gets uploadTime 1 and is saved under the logged-in user's id.
            SleepInfoTable.saveSleepInfo(new SleepInfo(new JSONObject().put("startTime", today((Integer) s[0],
                    (Integer) s[1])).put("type", s[2]).put("uploadTime", 1L)), App.getLoginUserId());
        }
    }

    private ThridPartyOAuthActivity bindQq(MainActivity main) throws Exception {
        ThridPartyOAuthActivity qq = openService(main, R.id.ll_qq_health);
        qq.findViewById(R.id.btn_bind_unbind).performClick(); // the first tap only turns the page
        assertEquals(app.getString(R.string.qq_bind), button(qq));
        qq.findViewById(R.id.btn_bind_unbind).performClick(); // QQ's login
        // The label changes only after QQ's login answer has come back, so the test waits for it
        // instead of checking at once.
        Phone.waitUntil(() -> button(qq).equals(app.getString(R.string.qq_unbind)));
        return qq;
    }

    @Test
    public void qqHealthBindReportsTheDayAndAWeighInThenUnbinds() throws Exception {
        bandSyncedToday();
        MainActivity main = openedByQqHealth();
        ThridPartyOAuthActivity qq = bindQq(main);
        backToMain(main);
        // Upload work queued while the pages were open runs here; the wait needs one key in
        // qqReports holding two reports, the steps and the sleep.
        Phone.startServices();
        Phone.waitUntil(() -> backend.openApis.qqReports.size() == 1 && reports() == 2);
        Map<String, String> steps = qqReport("steps"), sleep = qqReport("sleep");
        assertEquals("4000", steps.get("steps"));
        assertEquals("2800", steps.get("distance"));
        assertEquals("480", sleep.get("total_time")); // 23:00 to 07:00
        assertEquals("180", sleep.get("deep_sleep"));

        // a weigh-in of the owner's, as BleManager hands on the scale's reading
        UploadService.startSerializableUpload(10, new BodyFatRecord(0, 30, 0, Integer.parseInt(App.getLoginUserId()), 0,
                70.5, 18, 0, 0, 0, 0, 0, 22.1, System.currentTimeMillis(), 0, 0));
        Phone.startServices();
        Phone.waitUntil(() -> reports() == 3);
        assertEquals("70.5", qqReport("weight").get("weight"));

        qq = openService(main, R.id.ll_qq_health);
        // Unlike binding, a single tap unbinds: the label goes back to qq_bind and the stored QQ
        // login info is cleared.
        qq.findViewById(R.id.btn_bind_unbind).performClick(); // unbind
        assertEquals(app.getString(R.string.qq_bind), button(qq));
        assertEquals("", AppSettings.getInstance().getQqHealthLoginInfo());
        backToMain(main);
        // Once unbound, returning to Main must not start UploadService among the service starts
        // still queued.
        assertTrue(noUploadStarted());
    }

    private int reports() {
        // Sums the lists under every key, e.g. one key with steps and sleep gives 2, and the
        // weigh-in makes it 3.
        return backend.openApis.qqReports.values().stream().mapToInt(List::size).sum();
    }

    /**
     * Returns the first report whose "kind" matches, across all lists; fails the test when no
     * report of that kind was sent.
     */
    private Map<String, String> qqReport(String kind) {
        for (List<Map<String, String>> list : backend.openApis.qqReports.values()) {
            for (Map<String, String> report : list) {
                if (kind.equals(report.get("kind"))) {
                    return report;
                }
            }
        }
        throw new AssertionError("no " + kind + " report");
    }

    private boolean noUploadStarted() {
        Intent started;
        // getNextStartedService() removes each start it returns, so starts read once are not seen
        // by a later call.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (UploadService.class.getName().equals(started.getComponent().getClassName())) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void anEndedQqTokenOffersToBindAgain() throws Exception {
        MainActivity main = main();
        bindQq(main);
        // Only the backend's clock moves on, so it treats the stored token as expired while the
        // app's own clock is unchanged.
        backend.openApis.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(91)); // the token's 90 days are over
        backToMain(main);
        Phone.startServices();
        phone.next(AlertDialogActivity.class); // message 10001
        // The stored QQ login is already dropped when the dialog shows, before the owner answers
        // it.
        assertEquals("", AppSettings.getInstance().getQqHealthLoginInfo());
        // The positive button opens the QQ page on its bind step, without the first page-turning
        // tap bindQq needs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ThridPartyOAuthActivity qq = phone.next(ThridPartyOAuthActivity.class);
        assertEquals(app.getString(R.string.qq_bind), button(qq)); // straight on the bind step
        qq.findViewById(R.id.btn_bind_unbind).performClick();
        Phone.waitUntil(() -> button(qq).equals(app.getString(R.string.qq_unbind)));
    }

    private ThridPartyOAuthActivity bindWeChat(MainActivity main) throws Exception {
        ThridPartyOAuthActivity weChat = openService(main, R.id.ll_we_chat_sport);
        // A fresh WeChat page offers the login first.
        assertEquals(app.getString(R.string.login_we_chat), button(weChat));
        weChat.findViewById(R.id.btn_bind_unbind).performClick(); // WeChat asks its owner, who allows it
        phone.next(WXEntryActivity.class);
        phone.handBackFinished(); // WeChat's answer handed on, the entry screen closes
        // After the login the page asks for the follow, so the label becomes we_chat_subscribe,
        // not we_chat_unbind.
        Phone.waitUntil(() -> button(weChat).equals(app.getString(R.string.we_chat_subscribe)));
        return weChat;
    }

    @Test
    public void weChatBindShowsTheFollowStateAndPushesTheDaysSteps() throws Exception {
        bandSyncedToday();
        MainActivity main = main();
        ThridPartyOAuthActivity weChat = bindWeChat(main);
        // The union id is stored by the bind; tests use it as the key into the backend's
        // subscriptions and step pushes.
        String unionId = AppSettings.getInstance().getWeChatUnionId();
        backend.openApis.subscribed.add(unionId); // the owner follows the official account in WeChat
        // Pausing and resuming the last shown screen, the WeChat page, makes it show the follow
        // state again, now that the union id is in subscribed.
        phone.screens.get(phone.screens.size() - 1).pause().resume();
        Phone.waitUntil(() -> button(weChat).equals(app.getString(R.string.we_chat_unbind)));

        backToMain(main);
        Phone.startServices();
        Phone.waitUntil(() -> backend.openApis.weChatSteps.containsKey(unionId));
        // Each union id maps to an ordered map whose first entry holds the pushed count; 4000 is
        // the 09:00 total from bandSyncedToday().
        assertEquals(Integer.valueOf(4000), backend.openApis.weChatSteps.get(unionId).firstEntry().getValue());
    }

    @Test
    public void stepsRefusedForAnAccountNotFollowingOfferToBindAgain() throws Exception {
        MainActivity main = main();
        // The union id is left out of subscribed, so the step push that startServices() triggers
        // is refused.
        bindWeChat(main); // but not following the official account
        String unionId = AppSettings.getInstance().getWeChatUnionId();
        backToMain(main);
        Phone.startServices();
        phone.next(AlertDialogActivity.class); // message 10002
        // The positive button leads back to the WeChat page, on its follow step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ThridPartyOAuthActivity weChat = phone.next(ThridPartyOAuthActivity.class);
        Phone.waitUntil(() -> button(weChat).equals(app.getString(R.string.we_chat_subscribe)));
        weChat.findViewById(R.id.btn_bind_unbind).performClick(); // Follow: WeChat opens the official account
        // The test records the follow on the backend itself, as the official account would once
        // the owner follows.
        backend.openApis.subscribed.add(unionId);
        backToMain(main);
        Phone.startServices();
        Phone.waitUntil(() -> backend.openApis.weChatSteps.containsKey(unionId));
    }

    /** The apps the owner has for sharing. */
    private void installed(String... packages) {
        // Bare PackageInfo entries with only a package name, enough for the shadow package manager
        // to report the app installed.
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private Intent shareIntent() throws Exception {
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] found = new Intent[1];
        Phone.waitUntil(() -> {
            // Activity starts that are not ACTION_SEND are read and dropped while polling.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_SEND.equals(next.getAction())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's graphics
    public void theDaysScreenshotGoesUpThenToTheChosenApp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only this package is installed, so the first share button tapped finds no app and shows
        // a toast, while the second one resolves.
        installed("com.facebook.katana");
        bandSyncedToday();
        MainActivity main = main();
        main.findViewById(R.id.ib_right).performClick(); // share, on the day tab
        Dialog panel = ShadowDialog.getLatestDialog();
        // The share button on Main's day tab must open the ShareDialog.
        assertTrue(panel instanceof ShareDialog);
        panel.findViewById(R.id.share_sina).performClick(); // Twitter, which this phone lacks
        Phone.waitUntil(() -> app.getString(R.string.not_installed_twitter).equals(ShadowToast.getTextOfLatestToast()));
        panel.findViewById(R.id.share_wechar).performClick(); // Facebook
        Intent share = shareIntent();
        assertEquals("com.facebook.katana", share.getPackage());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture URI's authority is the app's own package name.
        assertEquals(app.getPackageName(), picture.getAuthority());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text carries a link; the part from the backend's base URL on is opened and its first
        // byte read.
        try (InputStream uploaded = new URL(text.substring(text.indexOf(backend.baseUrl()))).openStream()) {
            assertEquals(0x89, uploaded.read()); // the screenshot, as a PNG, where the link says
        }
    }
}
