/*
 * Robolectric tests of app-wide behaviour: logging out when the account is used elsewhere, the
 * main handler's offers to bind again, backend addresses read from a preference, foreground and
 * background broadcasts, and finishing activities through ActivityStackManager. Each test drives
 * the real classes, then drains the main looper with idle so posted work has run before the
 * asserts.
 */
package com.cymetro.wankasportwristlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.caucho.hessian.client.HessianProxy;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.XMPP.listener.XmppConnectionListener;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.RegisterActivity;
import com.cymetro.wankasportwristlet.activity.UserAgreementActivity;
import com.cymetro.wankasportwristlet.activity.thrid.AlertDialogActivity;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** App's account state and main handler, the backend addresses from the setting, the activity stack. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    /**
     * Runs after every test, failed ones included, so one test's saved login or settings cannot
     * leak into the next.
     */
    @After
    public void forgetState() {
        // the settings and the database helper outlive App between tests
        Phone.newProcess();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kickedOutElsewhereReturnsToTheGuestAndOpensLogin() {
        App app = App.getInstance();
        // Saved credentials plus a user id make isAccountLoggedIn true before the connection
        // closes.
        AppSettings.getInstance().saveLoginCredentials("runner@example.com", "secret");
        AppSettings.getInstance().setLoginUserId("123");
        assertTrue(App.isAccountLoggedIn());
        XmppConnectionService xmpp = Robolectric.buildService(XmppConnectionService.class).create().get();
        // the server closes the stream with a conflict: the same account logged in elsewhere
        new XmppConnectionListener(xmpp).connectionClosedOnError(new Exception("stream:error (conflict)"));
        // Drains the main looper so any work the listener posted has run.
        idle();
        assertTrue(App.isGuest());
        assertFalse(App.isAccountLoggedIn());
        assertEquals("", AppSettings.getInstance().getLoginPassword());
        assertEquals(app.getString(R.string.SportWristletLoginActivity_repeatLogin), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginAcitivty.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void qqTokenAndWeChatRefusalOfferToBindAgain() {
        App app = App.getInstance();
        // Both stored values are set first, so each handler message has something to clear or
        // keep.
        AppSettings.getInstance().setQqHealthLoginInfo("{\"access_token\":\"t\",\"openid\":\"o\"}");
        AppSettings.getInstance().setWeChatUnionId("union");
        App.getMainHandler().sendEmptyMessage(10001);
        idle();
        assertEquals("", AppSettings.getInstance().getQqHealthLoginInfo());
        Intent qq = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), qq.getComponent().getClassName());
        assertTrue(qq.getSerializableExtra("listener") instanceof AlertDialogActivity.QqHealthDialogListener);

        App.getMainHandler().sendEmptyMessage(10002);
        idle();
        // The second message alone leaves the union id in place; it is cleared only when the
        // offered dialog is cancelled.
        assertEquals("union", AppSettings.getInstance().getWeChatUnionId());
        // The dialog activity is built from the intent the handler started, so that intent's
        // extras reach it.
        Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains anything the click posted before the check.
        idle();
        // cancelling the offer forgets the refused union id
        assertEquals("", AppSettings.getInstance().getWeChatUnionId());
    }

    private static String urlOf(Object hessianProxy) {
        // Hessian client proxies are java.lang.reflect.Proxy instances whose invocation handler is
        // a HessianProxy, which holds the endpoint URL.
        return ((HessianProxy) Proxy.getInvocationHandler(hessianProxy)).getURL().toString();
    }

    @Test
    public void backendAddressesComeFromTheSetting() {
        App app = App.getInstance();
        String key = app.getString(R.string.pref_key_custom_service);
        assertEquals("https://127.0.0.1:8443/sport/spsservice/uservice", urlOf(HessianUtil.getUService()));

        // The setting reads host:xmppPort:httpsPort/path. This value gives XMPP port 15222, HTTPS
        // port 18443 and path svc, as the asserts show.
        App.getPreferences().edit().putString(key, "127.0.0.1:15222:18443/svc").commit();
        assertEquals("127.0.0.1", AppConfig.getHost());
        assertEquals(15222, AppConfig.getXmppPort());
        // the proxies follow a changed setting without a restart
        assertEquals("https://127.0.0.1:18443/svc/spsservice/uservice", urlOf(HessianUtil.getUService()));
        assertEquals("https://127.0.0.1:18443/svc/spsservice/rservice", urlOf(HessianUtil.getRService()));
        // A newly created XMPP service also takes its port from the setting.
        assertEquals(15222, Robolectric.buildService(XmppConnectionService.class).create().get().port);

        // a malformed setting falls back to the local default
        for (String bad : new String[]{"127.0.0.1:15222/svc", "127.0.0.1:x:1/svc", "127.0.0.1:1:2/", "no-slash"}) {
            // The bad values lack one port, have a non-numeric port, have an empty path, or lack
            // both the slash and the ports.
            App.getPreferences().edit().putString(key, bad).commit();
            // The bad value is the assertion message, so a failure names the case.
            assertEquals(bad, AppConfig.DEFAULT_SERVER, AppConfig.getServerConfig().toString());
        }
    }

    @Test
    public void enteringTheFrontAndAMinuteInTheBackgroundAreBroadcast() {
        // Zeroing the counter makes the next screen start count as entering the foreground,
        // whatever earlier tests left in the shared session state.
        ReflectionHelpers.setField(AppConfig.sessionState, "startedActivities", 0); // no screen started yet
        ActivityController<UserAgreementActivity> terms = Robolectric.buildActivity(UserAgreementActivity.class).setup();
        assertTrue(broadcast("ACTION_APP_DID_ENTER_FORGROUND"));
        assertFalse(broadcast("ACTION_APP_DID_ENTER_BACKGROUND_1MIN"));

        terms.pause().stop();
        // Nothing is sent 59 seconds after the stop, and one more second sends it, which pins the
        // delay at one minute.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(broadcast("ACTION_APP_DID_ENTER_BACKGROUND_1MIN"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(broadcast("ACTION_APP_DID_ENTER_BACKGROUND_1MIN"));
    }

    private static boolean broadcast(String action) {
        // Checks every broadcast the application sent during the test, not just the latest one.
        for (Intent sent : shadowOf(App.getInstance()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void activityStackFinishesOneClassOrEverything() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Activity terms = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        Activity terms2 = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        ActivityStackManager.getInstance().finishActivitiesOf(UserAgreementActivity.class);
        assertTrue(terms.isFinishing() && terms2.isFinishing());
        assertFalse(register.isFinishing());
        // exitApp then finishes whatever remains on the stack.
        ActivityStackManager.getInstance().exitApp();
        assertTrue(register.isFinishing());
    }
}
