/*
 * Builds the settings activities with Robolectric.buildActivity in a new process from
 * Phone.newProcess, and follows a row by building the next screen from the intent the previous one
 * recorded in its shadow. Where a screen would reach the server, HessianUtil's static factory is
 * swapped for a proxy that records its first argument. AsyncTask work is run in place, and both
 * changes are undone in a finally block. Pixel colors, buttons found by label, dialogs,
 * notifications and the vibrator's shadow show what the person would see or hear.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caucho.hessian.client.HessianProxyFactory;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.Social;
import com.cymetro.wankasportwristlet.XMPP.listener.MessagePacketListener;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.SetDeviceInformationActivity;
import com.cymetro.wankasportwristlet.activity.UserAgreementActivity;
import com.cymetro.wankasportwristlet.activity.scale.family.ScaleHelpActivity;
import com.cymetro.wankasportwristlet.activity.setting.test.NotificationTestActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UpdateEntity;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.NotificationHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** The settings hub's rows and the screens they open (feedback, main mode), and the debug screen's server setting and test screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        Phone.newProcess();
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        Activity settings = Robolectric.buildActivity(SetsAboutActivity.class).setup().get();
        // A LinkedHashMap keeps the rows in the order put, and two rows lead to the same screen,
        // which a map keyed by screen could not hold.
        Map<Integer, Class<?>> rows = new LinkedHashMap<>();
        rows.put(R.id.ll_shouhuan_bang_layout, BoundDeviceActivity.class);
        rows.put(R.id.ll_scales_help, ScaleHelpActivity.class);
        rows.put(R.id.ll_version_information, SetDeviceInformationActivity.class);
        rows.put(R.id.ll_device_upgrade, DevListUpgradeActivity.class);
        rows.put(R.id.ll_technique_support, TechniqueSupportActivity.class);
        rows.put(R.id.ll_about_wanka_layout, AboutWankaActivity.class);
        rows.put(R.id.ll_privacy_policy, UserAgreementActivity.class);
        rows.put(R.id.ll_teams_of_use, UserAgreementActivity.class);
        rows.put(R.id.ll_delete_account, LoginAcitivty.class); // the guest must log in first
        for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
            settings.findViewById(row.getKey()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against its own intent, and a failure names the row's resource entry.
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(settings.getResources().getResourceEntryName(row.getKey()),
                    row.getValue().getName(), next.getComponent().getClassName());
        }
        // Clicked again because the loop has already taken this row's intent off the queue.
        settings.findViewById(R.id.ll_teams_of_use).performClick();
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("type", 0)); // terms, not privacy
    }

    @Test
    public void feedbackTakesAMessageUpToItsLimitAndSendsIt() throws Exception {
        Activity settings = Robolectric.buildActivity(SetsAboutActivity.class).setup().get();
        settings.findViewById(R.id.ll_suggestion_layout).performClick(); // the row the code hides
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText input = feedback.findViewById(R.id.slet_et_input);
        // i runs from 0 to 500, giving 501 letters cycling a to z, so the check that 500 are sent
        // shows the limit at work.
        for (int i = 0; i <= 500; i++) {
            input.getText().append((char) ('a' + i % 26)); // typed to one past the limit
        }
        // the UService proxy answers the message instead of the server
        final List<String> sent = new ArrayList<>();
        // Kept to be put back in the finally block, so later tests get HessianUtil's own factory.
        Object factory = ReflectionHelpers.getStaticField(HessianUtil.class, "factory");
        ReflectionHelpers.setStaticField(HessianUtil.class, "factory", new HessianProxyFactory() {
            @Override
            public Object create(Class<?> api, String url, ClassLoader loader) {
                // Every method of the api answers "1" and records its first argument as a String,
                // so the feedback's JSON can be read back.
                return Proxy.newProxyInstance(loader, new Class<?>[]{api}, (proxy, method, args) -> {
                    sent.add((String) args[0]);
                    return "1";
                });
            }
        });
        // Cleared here and again in the finally block, so no uservice built with the other factory
        // is kept across the swap.
        ReflectionHelpers.setStaticField(HessianUtil.class, "uservice", null);
        // Runnable::run runs each task on the calling thread, so sending finishes within the click
        // and the idle; null later puts back the usual executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            feedback.findViewById(R.id.send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            ReflectionHelpers.setStaticField(HessianUtil.class, "factory", factory);
            ReflectionHelpers.setStaticField(HessianUtil.class, "uservice", null);
        }

        assertEquals(500, new JSONObject(sent.get(0)).getString("content").length());
        assertTrue(feedback.isFinishing());
    }

    /**
     * NATIVE graphics make view.draw paint real pixels, which middlePixel reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainModeMarksTheChosenModeApartFromTheOthers() {
        Activity settings = Robolectric.buildActivity(SetsAboutActivity.class).setup().get();
        settings.findViewById(R.id.choose_main_mode_llayout).performClick(); // the row the code hides
        Activity modes = Robolectric.buildActivity(ChooseMainModeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        modes.findViewById(R.id.ll_wristband_mode_setting_main_activity).performClick();

        // Tapping the wristband row stores 2 as the main mode; its check mark's center must then
        // differ in color from both others.
        assertEquals(2, AppSettings.getInstance().getGpsDevMainModeNum());
        int chosen = middlePixel(modes.findViewById(R.id.check_wristband_mode));
        assertNotEquals(chosen, middlePixel(modes.findViewById(R.id.check_phone_mode)));
        assertNotEquals(chosen, middlePixel(modes.findViewById(R.id.check_scale_mode)));
    }

    @Test
    public void testScreensNotificationTestButtonOpensTheNotificationTest() {
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) debug.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("send_notfi"));
        Activity test = Robolectric.buildActivity(TestActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get();

        labelled(test, "Notification test").performClick();
        assertEquals(NotificationTestActivity.class.getName(),
                shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }

    private static int middlePixel(View view) {
        // The bitmap takes the view's size, so a view not yet laid out, with width or height 0,
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static View labelled(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view containing the text, ignoring case, so the exact
        // label is checked; a match that is not a Button fails the cast.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((Button) view).getText().toString().equals(label)) {
                return view;
            }
        }
        throw new AssertionError("no button labelled " + label);
    }

    @Test
    public void debugServerSettingChangesTheBackendHost() {
        // The default host is checked first, so the change read back below is seen to come from
        // the setting.
        assertEquals("127.0.0.1", AppConfig.getHost());
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) debug.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference server = (EditTextPreference) fragment.findPreference(debug.getString(R.string.pref_key_custom_service));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // The preference is found by identity among the list's rows, and clicking its row opens
        // the edit dialog.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == server) {
                list.performItemClick(null, i, rows.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The value packs the host, the XMPP port, a second number and the sport service
        // directory; the positive button saves it, and the host, 5223 and sport2 are read back.
        server.getEditText().setText("localhost:5223:9443/sport2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("localhost", AppConfig.getHost());
        assertEquals(5223, AppConfig.getXmppPort());
        assertEquals("sport2", AppConfig.getSportServiceDir());
    }

    @Test
    public void messageSwitchOnGivesTheChatNotificationNoMessageCount() {
        Application app = RuntimeEnvironment.getApplication();
        Activity settings = Robolectric.buildActivity(SetsAboutActivity.class).setup().get();
        View messageSwitch = settings.findViewById(R.id.btn_message_inform_switch);
        // getCurrent gives the drawable for the present state, compared by identity to show that
        // on and off are drawn differently.
        Drawable before = messageSwitch.getBackground().getCurrent();
        messageSwitch.performClick();
        assertNotSame(before, messageSwitch.getBackground().getCurrent()); // on and off look apart
        // The first click may have turned sound and vibration off; a second click turns them on,
        // so the notification below is shown with them on.
        if (!AppSettings.getInstance().isRingSwitch()) {
            messageSwitch.performClick(); // sound and vibration on
        }

        NotificationHelper.getInstance().showNotification("hello", "Bob", new Intent());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the switch's sound (1) and vibration (2) are the notification's defaults (left to its
        // channel from Android 8), not a count of 3 messages
        assertEquals(0, shadowOf(manager).getAllNotifications().get(0).number);
    }

    @Test
    public void messageAlertsTurnedOffStayOffAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.playPhone(); // a default notification sound
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // With a vibrator present, the 0 milliseconds below come from the switch and not from
        // missing hardware.
        vibrator.setHasVibrator(true);
        Robolectric.buildActivity(SetsAboutActivity.class).setup().get()
                .findViewById(R.id.btn_message_inform_switch).performClick(); // on at first: now off
        // A new process and onCreate again, so the switch's off state can only come from what was
        // stored.
        Phone.newProcess();
        app.onCreate(); // the app's next start

        // a circle's chat line with no chat in front
        Social.login("2001");
        CircleHelper.saveGroup(new GroupInfo(Social.group("g1", "u9", 3)));
        Message line = new Message("2001@127.0.0.1", Message.Type.chat);
        line.setFrom("u2@gpchat.127.0.0.1/x");
        line.setBody(new JSONObject().put("type", 40).put("nickName", "Bob").put("content", "hello")
                .put("groupId", "g1").put("icon", "").put("destType", 1).toString());
        // The listener takes the line as if from the server: it is kept unread, yet the ringtone
        // does not play and the vibrator runs 0 ms.
        new MessagePacketListener().processPacket(line);

        assertEquals(1, ChatMessageDao.countUnreadByGroup("g1"));
        // getField reads NotificationHelper's private ringtone.
        assertFalse(ReflectionHelpers.<Ringtone>getField(NotificationHelper.instance, "ringtone").isPlaying());
        assertEquals(0, vibrator.getMilliseconds());
        // A fresh settings screen also shows the switch unselected, so the stored setting is what
        // it reads.
        assertFalse(Robolectric.buildActivity(SetsAboutActivity.class).setup().get()
                .findViewById(R.id.btn_message_inform_switch).isSelected());
    }

    @Test
    public void upgradePromptWithNoBoundDeviceOffersTheAppUpgrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpgradeInfo upgrade = App.getInstance().getUpgradeInfo();
        // Both lists are emptied, so no bound device has an upgrade and the only one offered is
        // the app entry added next.
        upgrade.getDevEntities().clear();
        upgrade.getUpdateEntities().clear();
        upgrade.getUpdateEntities().add(new UpdateEntity(new JSONObject().put("type", 1).put("fileName", "app")
                .put("updateDesc", "fixes").put("downloadURL", "http://127.0.0.1/app.apk")
                .put("pubTime", "2024-01-01").put("version", "9.9"), 1));
        upgrade.setAppNeedUpgrade(true);

        // the main screen's "A new version is available" dialog, answered Upgrade
        Intent prompt = new Intent(app, SetsAboutActivity.class).putExtra("UPGRADE_TYPE", 43681);
        Activity settings = Robolectric.buildActivity(SetsAboutActivity.class, prompt).setup().get();
        // With UPGRADE_TYPE in its intent the screen starts AboutAppUpgrade as soon as it is set
        // up and idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AboutAppUpgrade.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
