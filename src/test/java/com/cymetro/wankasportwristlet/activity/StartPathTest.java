/*
 * Follows the app from launch to MainActivity under Robolectric, using Phone to launch, record the
 * screens shown in phone.seen and open screens as the system would. Before each test, a fresh
 * process and the phone setup run. seenGuideAndConsented stores the flags a completed first run
 * leaves, so tests can start past the guide and the consent. The tests cover the first and second
 * runs, declining consent, a permanently refused permission, the drawer and header entries, the
 * hidden debug taps, double back to exit, the points-reward popup, and sharing sleep data. The
 * sharing test swaps HessianUtil's static proxy factory for a recording one and restores it in
 * finally.
 */
package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.caucho.hessian.client.HessianProxyFactory;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.setting.DebugActivity;
import com.cymetro.wankasportwristlet.activity.setting.SetsAboutActivity;
import com.cymetro.wankasportwristlet.activity.thrid.ThridPartyActivity;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.SportUtils;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start path, from the launcher icon to MainActivity, through LaunchActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * Holds one test's screen stack, seen list and agrees flag; JUnit builds a new instance per
     * test.
     */
    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcessOnAPhone() throws Exception {
        Phone.newProcess();
        Phone.playPhone();
    }

    @Test
    public void firstRunShowsTheGuideThenTheConsentAndAgreeingOpensMainWithDrawerAndTabs() throws Exception {
        // Permissions are granted before launch here;
        // aPermanentlyRefusedPermissionOffersTheAppSettings skips this step so that the request is
        // made.
        Phone.grantRuntimePermissions();
        phone.launch();
        Activity main = phone.runUntilIdle(20);

        // The exact list asserts that the guide came before the consent and that no other screen
        // was shown.
        assertEquals(Arrays.asList(LaunchActivity.class, GuidePageActivity.class, DataPrivacyActivity.class,
                MainActivity.class), phone.seen);
        assertNotNull(main.findViewById(R.id.dl));
        assertNotNull(main.findViewById(R.id.lv));
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("gps"));
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dev"));
        // no band bound: the card rests right under the header's one line, measured before the first layout
        assertTrue(main.findViewById(R.id.ptr_content_layout).getTop() <= main.findViewById(R.id.ptr_state_layout).getHeight());
        // the guide is not shown again, and the consent is kept for this version
        assertFalse(AppSettings.getInstance().isLauchShow());
        assertEquals(SportUtils.getVersionCode(app), AppSettings.getInstance().getVersionCode(app));
    }

    @Test
    public void secondRunGoesStraightToMain() throws Exception {
        seenGuideAndConsented();
        Phone.grantRuntimePermissions();
        phone.launch();
        phone.runUntilIdle(20);

        // Only the launch screen and main: the stored flags skip both the guide and the consent.
        assertEquals(Arrays.asList(LaunchActivity.class, MainActivity.class), phone.seen);
    }

    @Test
    public void disagreeingExitsTheApp() throws Exception {
        // With agrees false, Phone declines on the consent screen.
        phone.agrees = false;
        Phone.grantRuntimePermissions();
        phone.launch();
        phone.runUntilIdle(20);

        assertFalse(phone.seen.contains(MainActivity.class));
        assertTrue(phone.seen.contains(DataPrivacyActivity.class));
        // An empty screens list means every activity, the launch screen included, finished after
        // the refusal.
        assertTrue("every screen is closed", phone.screens.isEmpty());
    }

    @Test
    public void aPermanentlyRefusedPermissionOffersTheAppSettings() {
        Activity launch = phone.launch();
        String[] asked = shadowOf(launch).getLastRequestedPermission().requestedPermissions;
        // Every permission LaunchActivity asked for is answered as denied, with a results array of
        // the same length.
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // refused with "don't ask again": the rationale is no longer offered
        launch.onRequestPermissionsResult(LaunchActivity.READ_CONTACTS_PERMISSION_REQUEST_CODE, asked, refused);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(app).clearNextStartedActivities(); // the system's own permission prompt
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must open this app's details page in the system settings.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        seenGuideAndConsented();
        Phone.grantRuntimePermissions();
        phone.launch();
        MainActivity main = (MainActivity) phone.runUntilIdle(20);

        ListView menu = main.findViewById(R.id.lv);
        // LinkedHashMap keeps insertion order, which must match the drawer's row order because
        // rows are matched to expected screens by index.
        Map<Integer, Class<?>> expected = new LinkedHashMap<>();
        expected.put(R.string.item_friend_circle_zhou, LoginAcitivty.class); // the guest logs in first
        expected.put(R.string.item_bracelet_zhou, WristBandConfiguration.class); // no band connected
        expected.put(R.string.item_alarm_clock_zhou, ClockAndSpaceActivity.class);
        expected.put(R.string.tizhicheng, ElectronicScaleActivity.class);
        expected.put(R.string.service, ThridPartyActivity.class);
        // The count is checked first, so an extra or missing row fails here rather than through an
        // index error in the loop.
        assertEquals(expected.size(), menu.getAdapter().getCount());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            // Index i of the map's values in insertion order is the screen expected for row i.
            opens(expected.values().toArray(new Class<?>[0])[i]);
        }
        // The header and the about entry are clicked through main.onClick directly rather than
        // through a view click.
        main.onClick(main.findViewById(R.id.ll1));
        opens(LoginAcitivty.class); // the header, for the guest
        main.onClick(main.findViewById(R.id.LnL_about));
        opens(SetsAboutActivity.class);
    }

    @Test
    public void sevenQuickTapsOnTheTitleOpenTheDebugScreen() throws Exception {
        seenGuideAndConsented();
        // MainActivity is built directly, without Phone, since only its own tap counting is
        // tested; started activities are cleared so that only the debug screen can appear.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        View title = main.findViewById(R.id.title);
        // Six taps, with no test time passing between them, must start nothing; the seventh opens
        // DebugActivity.
        for (int tap = 1; tap <= 6; tap++) {
            main.onClick(title);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        main.onClick(title);
        assertEquals(DebugActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeavesMain() throws Exception {
        seenGuideAndConsented();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back only shows the exit toast; the activity stays open.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(app.getString(R.string.press_again_exit_app), ShadowToast.getTextOfLatestToast());
        main.onBackPressed(); // again, within two seconds

        assertTrue(main.isFinishing());
    }

    @Test
    public void aPointsRewardForTheAppInFrontOpensTheRewardPopupOverMain() throws Exception {
        seenGuideAndConsented();
        // what XmppConnectionService starts when a reward arrives while the app is in front
        Intent reward = new Intent(app, MainActivity.class).putExtra("totalPoints", 120).putExtra("addPoint", 20)
                .putExtra("START_POINTS_REWARD_ACTIVITY", "START_POINTS_REWARD_ACTIVITY");
        // Only setup runs; the popup is looked for among the activities started on the way.
        Robolectric.buildActivity(MainActivity.class, reward).setup();

        Intent popup = null;
        // Every started intent is drained and the last one naming PointRemindActivity kept, since
        // main may start other screens first.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PointRemindActivity.class.getName().equals(next.getComponent().getClassName())) {
                popup = next;
            }
        }
        assertNotNull(popup);
        assertEquals(120, popup.getIntExtra("totalPoints", -1));
        assertEquals(20, popup.getIntExtra("addPoint", -1));
    }

    @Test
    public void sharingTheBandTabSendsLastNightsDeepAndLightSleepAndSharesTheDayOnFacebook() throws Exception {
        seenGuideAndConsented();
        // The share is expected to go to the package installed here, as sent.getPackage asserts
        // below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        // last night: light 23:00, deep 01:00 to 04:00, end
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        // Per the comment above, types 2, 3 and 4 mark light start, deep start and end: 23:00 to
        // 01:00 is 2 hours of light sleep and 01:00 to 04:00 is 3 hours of deep sleep, the 2.0 and
        // 3.0 asserted below.
        Object[][] night = {{yesterday + " 23:00:00", 2}, {today + " 01:00:00", 3}, {today + " 04:00:00", 4}};
        for (Object[] s : night) {
            SleepInfoTable.saveSleepInfo(new SleepInfo(new JSONObject().put("startTime", s[0]).put("type", s[1])
                    .put("uploadTime", 1L)), App.getLoginUserId());
        }
        // the UService proxy records the share upload instead of calling the server
        final List<String> uploads = new ArrayList<>();
        // Each proxy it creates answers uploadSharePhotoByte by recording its first argument, the
        // share's JSON, and returning a link; every other call returns null.
        HessianProxyFactory recording = new HessianProxyFactory() {
            @Override
            public Object create(Class<?> api, String url, ClassLoader loader) {
                return Proxy.newProxyInstance(loader, new Class<?>[]{api}, (proxy, method, args) -> {
                    if (method.getName().equals("uploadSharePhotoByte")) {
                        uploads.add((String) args[0]);
                        return "http://127.0.0.1/share/1"; // the link to the uploaded picture
                    }
                    return null;
                });
            }
        };
        // The original factory is saved and uservice cleared, so HessianUtil builds its service
        // again from the recording factory; the finally block restores the factory and clears
        // uservice again.
        Object factory = ReflectionHelpers.getStaticField(HessianUtil.class, "factory");
        ReflectionHelpers.setStaticField(HessianUtil.class, "factory", recording);
        ReflectionHelpers.setStaticField(HessianUtil.class, "uservice", null);
        // AsyncTasks run inline, so the upload finishes within the clicks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.ib_right).performClick(); // the band tab's share
            ShadowDialog.getLatestDialog().findViewById(R.id.share_wechar).performClick(); // Facebook
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Passing null puts back the default executor for later tests.
            ShadowPausedAsyncTask.overrideExecutor(null);
            ReflectionHelpers.setStaticField(HessianUtil.class, "factory", factory);
            ReflectionHelpers.setStaticField(HessianUtil.class, "uservice", null);
        }

        // The first upload's JSON gives the sleep lengths in hours, 3.0 deep and 2.0 light,
        // matching the night saved above.
        JSONObject share = new JSONObject(uploads.get(0));
        assertEquals(3.0, share.getDouble("deepSleepLen"), 0.01);
        assertEquals(2.0, share.getDouble("lightSleepLen"), 0.01);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.facebook.katana", sent.getPackage());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must contain a distance with two decimals, such as " walked 0.00 km ".
        assertTrue(text, text.matches(".* walked \\d+\\.\\d\\d km .*"));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification's text is checked so that it names the sharing target
        // actually used.
        String notice = shadowOf(notices).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
        assertFalse(notice, notice.contains("WeChat")); // shared on Facebook
    }

    /** As a first run leaves it: the guide seen, the consent given for this version. */
    private void seenGuideAndConsented() {
        // Clearing the guide flag and storing the current version code as consented matches what
        // the first-run test checks afterwards.
        AppSettings.getInstance().setLauchShow(false);
        AppSettings.getInstance().setVersionCode(app, SportUtils.getVersionCode(app));
    }

    private void opens(Class<?> screen) throws Exception {
        // Takes the next intent started from the application and checks which screen it names.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // startScreen opens it as the system would; it must not finish during its own setup, and
        // it is then closed and handed back so the next entry starts from main.
        Activity opened = phone.startScreen(next);
        assertFalse(screen.getSimpleName() + " opens", opened.isFinishing());
        opened.finish();
        phone.handBackFinished();
    }
}
