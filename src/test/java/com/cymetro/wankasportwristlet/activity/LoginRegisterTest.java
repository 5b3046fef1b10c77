/*
 * Exercises the login, registration, forgotten-password and legal-page screens under Robolectric,
 * where the tests' server calls are refused. Login binds the app's XmppConnectionService to an
 * instance built here, so a test can wait on its loginThread and then feed results in as
 * ACTION_LOGIN_MESSAGE broadcasts. Registration and password reset instead inject the server's
 * reply into the screens' handlers; register holds the main message queue's lock so that reply is
 * enqueued ahead of the worker's refusal. After each test, Phone.newProcess resets the settings
 * and the database helper that survive between tests.
 */
package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetSexActivity;
import com.cymetro.wankasportwristlet.httphessian.ThreadUtils;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Login over XMPP and registration through the BasicAPI checks, up to the server at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    private App app;
    private XmppConnectionService xmpp;

    @Before
    public void setUp() {
        app = App.getInstance();
        // the phone's part: binding the app's own XMPP service hands back its local binder
        // (its own instance rather than the one Phone's system makes: the tests look at its login thread)
        xmpp = Robolectric.buildService(XmppConnectionService.class).create().get();
        // Registering the binder makes bindService calls for that component connect to this
        // instance's onBind result, so LoginAcitivty talks to the service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmppConnectionService.class), xmpp.onBind(null));
    }

    @After
    public void forgetSettings() {
        // the settings and the database helper outlive App between tests
        Phone.newProcess();
    }

    /**
     * Runs every task pending on the main looper, including broadcasts and handler messages, so
     * their effects are visible to the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoginAcitivty typeLogin(String user, String password) {
        LoginAcitivty login = Robolectric.buildActivity(LoginAcitivty.class).setup().get();
        // Idling after setup lets messages posted during creation run before the fields are typed
        // into.
        idle();
        ((EditText) login.findViewById(R.id.user_name_edt)).setText(user);
        ((EditText) login.findViewById(R.id.user_pass_word_edt)).setText(password);
        return login;
    }

    @Test
    public void emailLoginAsksXmppAndShowsTheRefusal() throws Exception {
        // The mixed-case address checks, through login.username, that the screen lowercases it
        // before use.
        LoginAcitivty login = typeLogin("Runner@Example.com", "secret");
        login.findViewById(R.id.user_login_layout).performClick();
        // the service logs in on its own thread; nothing listens on 127.0.0.1:5222
        Thread t = ReflectionHelpers.getField(xmpp, "loginThread");
        if (t != null) {
            // The join is bounded at 20 seconds, so a hanging connection attempt cannot block the
            // run indefinitely.
            t.join(20000);
        }
        idle();
        assertEquals("runner@example.com", login.username);
        assertEquals(app.getString(R.string.SportWristletLoginActivity_loginFail), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // a refusal saves nothing
        assertEquals("", AppSettings.getInstance().getLoginPassword());
    }

    @Test
    public void loginRepliesFromTheService() {
        LoginAcitivty login = typeLogin("13800138000", "secret");
        // phone numbers are refused while the domestic (email) feature is on
        login.findViewById(R.id.user_login_layout).performClick();
        // The wanka_136 toast together with a still-null username shows that the number was
        // rejected before any login attempt.
        assertEquals(app.getString(R.string.wanka_136), ShadowToast.getTextOfLatestToast());
        assertNull(login.username);

        // With username and password set directly, replies can be fed in without a real login; a
        // what of 401 must give the authentication-failed toast.
        login.username = "runner@example.com";
        login.password = "secret";
        app.sendBroadcast(new Intent("ACTION_LOGIN_MESSAGE").putExtra("what", 401));
        idle();
        assertEquals(app.getString(R.string.SportWristletLoginActivity_authenticationFailed),
                ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // success with an empty profile (the login reply saved it and switched the id to it):
        // credentials kept, first-login wizard next
        UserInfo profile = new UserInfo();
        profile.setUserId("runner@example.com");
        // An empty profile saved under the login id is the case in which the success reply (what
        // 0) leads to SetSexActivity, as asserted below.
        UserInfoDao.save(profile);
        AppSettings.getInstance().setLoginUserId("runner@example.com");
        app.sendBroadcast(new Intent("ACTION_LOGIN_MESSAGE").putExtra("what", 0));
        idle();
        assertEquals("runner@example.com", AppSettings.getInstance().getLoginUserName());
        assertEquals("secret", AppSettings.getInstance().getLoginPassword());
        assertEquals(SetSexActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /**
     * Clicks register and hands HTTP utils' handler the server's reply, as its worker would post
     * it. The worker really calls 127.0.0.1 and is refused; holding the main queue's lock keeps
     * its refusal behind the reply.
     */
    private RegisterActivity register(boolean byEmail, String account, Object reply) throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        if (byEmail) {
            // The layout click switches the screen from phone input to email input, so the email
            // field is the one typed into.
            reg.findViewById(R.id.user_check_phone_or_email_layout).performClick();
        }
        ((EditText) reg.findViewById(byEmail ? R.id.user_name_edt_email : R.id.user_name_edt_phone)).setText(account);
        // Each mode reports through a different utils object, so the reply must go to that
        // object's handler: email uses the private fileUtils, phone the public userUtils.
        Object utils = byEmail ? ReflectionHelpers.getField(reg, "fileUtils") : reg.userUtils;
        Handler handler = (Handler) ReflectionHelpers.getField(utils, "handler");
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // MessageQueue enqueues under its own monitor, so while this thread holds it, the worker's
        // post blocks; the injected reply is therefore enqueued, and handled, first.
        synchronized (queue) {
            reg.findViewById(R.id.user_register_layout).performClick();
            // A null reply skips the injection, leaving only the worker's refusal to be handled.
            if (reply != null) {
                handler.sendMessage(handler.obtainMessage(byEmail ? 131105 : 131111, reply));
            }
        }
        // Live ThreadUtils workers are found among all threads and joined, each for at most 20
        // seconds, so their refusal is queued before idle runs everything.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ThreadUtils) {
                t.join(20000);
            }
        }
        idle();
        return reg;
    }

    @Test
    public void phoneRegistrationGoesToTheCodeScreen() throws Exception {
        // Reply "1" leads to the code screen, with the number passed on as userPhone.
        RegisterActivity reg = register(false, "13800138000", "1");
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(RegisterCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800138000", next.getStringExtra("userPhone"));
    }

    @Test
    public void emailRegistrationGoesToThePasswordScreen() throws Exception {
        // The spaces and capitals check that the address is trimmed and lowercased before it is
        // passed on; reply "false" leads to the password screen.
        RegisterActivity reg = register(true, " New@Example.org ", "false");
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(RegisterSetPassworkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("new@example.org", next.getStringExtra("userEmail"));
    }

    @Test
    public void registrationRefusedByTheServerShowsTimeout() throws Exception {
        // With no injected reply, only the refused call arrives, and the screen shows it as
        // time_out.
        RegisterActivity reg = register(false, "13800138000", null);
        assertEquals(app.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reg).getNextStartedActivity());
        // a malformed number never reaches the server
        reg = register(false, "2380013800", null);
        assertEquals(app.getString(R.string.register_phone_ereer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsOpenFromRegistrationAndBackStepsBackInThePageFirst() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView terms = (TextView) reg.findViewById(R.id.agree_agreement_pretv);
        Spanned text = (Spanned) terms.getText();
        // The first clickable span in the agreement text opens the terms; calling onClick directly
        // avoids locating the link by screen position.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        Intent intent = shadowOf(reg).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());

        UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.wb));
        // With no type extra, the page under the test's default locale is the English terms of
        // use.
        assertEquals("file:///android_asset/teams_of_use/en.html", web.getLastLoadedUrl());
        // While the web view can go back, back steps back through its history and the screen
        // stays; only with no history left does back finish the screen.
        web.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        web.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /**
     * Sets the default locale only while the screen is built and restores it in finally, so a
     * failing build cannot leave the locale changed for other tests.
     */
    private static String pageFor(Locale locale, int type) {
        Locale saved = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class,
                    new Intent().putExtra("type", type)).setup().get();
            return shadowOf((WebView) page.findViewById(R.id.wb)).getLastLoadedUrl();
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void legalPagesFollowTheLocale() {
        // Spanish outside Spain and its territories reads the Mexican page
        assertEquals("file:///android_asset/privacy_policy/es-rMX.html", pageFor(new Locale("es", "AR"), 2));
        // es_ES gets the plain es page and Germany the de page; a locale with no match, such as
        // Japan, falls back to en.
        assertEquals("file:///android_asset/teams_of_use/es.html", pageFor(new Locale("es", "ES"), 0));
        assertEquals("file:///android_asset/teams_of_use/de.html", pageFor(Locale.GERMANY, 0));
        assertEquals("file:///android_asset/teams_of_use/en.html", pageFor(Locale.JAPAN, 0));
    }

    private ForgetPasswordActivity forgetPassword(String account) {
        // the request tasks run in line; their Hessian call to 127.0.0.1 is refused
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        ((EditText) forget.findViewById(R.id.user_name_edt_forgetPwd)).setText(account);
        forget.findViewById(R.id.sent_code_layout_forgetPwd).performClick();
        idle();
        return forget;
    }

    @Test
    public void forgottenPasswordByEmailRefusedShowsTimeout() {
        ForgetPasswordActivity forget = forgetPassword("Runner@Example.com");
        assertEquals(app.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());
        assertFalse(forget.isFinishing());
    }

    @Test
    public void forgottenPasswordByPhoneGoesToTheSmsReset() {
        // With the domestic feature on, phone numbers are refused on login, as
        // loginRepliesFromTheService shows; it is switched off here so the phone path is taken.
        App.getPreferences().edit().putBoolean(App.KEY_DOMESTIC_FEATURE, false).commit();
        ForgetPasswordActivity forget = forgetPassword("13800138000");
        // refused: no feedback and no next screen; then the server's "sent" reply
        assertNull(shadowOf(forget).getNextStartedActivity());
        ((Handler) ReflectionHelpers.getField(forget, "messageHandler")).obtainMessage("sendSms".hashCode(), "1").sendToTarget();
        idle();
        Intent next = shadowOf(forget).getNextStartedActivity();
        assertEquals(ResetPwdBySmsCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800138000", next.getStringExtra("phone"));
    }
}
