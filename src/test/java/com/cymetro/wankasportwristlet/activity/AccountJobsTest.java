/*
 * Runs the account flows through the app's own screens: registration by email and by phone, login,
 * repeated login from a second device, password reset, account deletion, logout, and restoring
 * uploaded records. They run against a local Backend whose account and record stores the tests
 * seed and read directly. Phone drives the activity stack: next hands back the screen of the
 * expected class, handBackFinished returns from a finished screen, and waitUntil and toastSays
 * poll for the results of background work. account creates a registered user on the server before
 * the app sees it. SlowPhoneDebugger is chosen by name through the smack.debuggerClass property,
 * and the After method puts the console debugger back.
 */
package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetHeightActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetSexActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetWeightActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetYoungActivity;
import com.cymetro.wankasportwristlet.activity.setting.DeleteAccountActivity;
import com.cymetro.wankasportwristlet.activity.setting.SetsAboutActivity;
import com.cymetro.wankasportwristlet.common.upload.UploadService;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Calendar;
import java.util.concurrent.locks.LockSupport;

import backend.Backend;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.ConsoleDebugger;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from the app's start, against the backend replacement on this machine. */
@RunWith(PhoneRunner.class)
public class AccountJobsTest {

    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in the Before method; the tests read and seed its accounts.codes, accounts.users and
     * records stores directly.
     */
    private Backend backend;

    @Before
    public void aPhoneWithTheBackend() throws Exception {
        backend = Phone.usedPhoneWithTheBackend();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void toastSays(int text) throws InterruptedException {
        // Polls until the latest toast shows the given string resource, so a toast raised after
        // network work is waited for instead of read at once.
        Phone.waitUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An account made on the server as registration leaves it, with a profile already filled in. */
    private String account(String email, String phoneNumber, String password) throws Exception {
        // For a phone number, requests a code and checks it with the code the backend stored, the
        // same way the app does before registering.
        if (phoneNumber != null) {
            backend.accounts.getCode(phoneNumber);
            backend.accounts.checkPhoneCode(phoneNumber, backend.accounts.codes.get(phoneNumber));
        }
        backend.accounts.regist(new JSONObject().put(phoneNumber == null ? "email" : "phoneNumber",
                phoneNumber == null ? email : phoneNumber).put("password", password).toString(), null);
        // Fills weight and height on the server's user object, so the app sees a profile already
        // filled in. weight is put as the string 61 and height as the number 172.
        JSONObject u = backend.accounts.find(phoneNumber == null ? email : phoneNumber);
        u.put("weight", "61").put("height", 172);
        // The username the server assigned, which tests compare with App.getLoginUserId.
        return u.getString("username");
    }

    private MainActivity main() throws Exception {
        phone.launch();
        // Launches the app and takes the screen runUntilIdle leaves on top as the main screen.
        return (MainActivity) phone.runUntilIdle(20);
    }

    private LoginAcitivty loginScreen() throws Exception {
        MainActivity main = main();
        // Tapping ll1 on the main screen opens the login screen.
        main.onClick(main.findViewById(R.id.ll1));
        return phone.next(LoginAcitivty.class);
    }

    private static void logIn(LoginAcitivty login, String user, String password) {
        type(login, R.id.user_name_edt, user);
        type(login, R.id.user_pass_word_edt, password);
        login.findViewById(R.id.user_login_layout).performClick();
    }

    /** The last registration step; registering closes the screens that led to it. */
    private void choosePassword(String password) throws Exception {
        RegisterSetPassworkActivity screen = phone.next(RegisterSetPassworkActivity.class);
        type(screen, R.id.password1_edt, password);
        type(screen, R.id.password2_edt, password);
        screen.findViewById(R.id.finish_layout).performClick();
        // Registration runs in the background, so the test waits for the password screen to finish
        // before walking back.
        Phone.waitUntil(screen::isFinishing);
        // Keeps returning from finished screens until handBackFinished reports false.
        while (phone.handBackFinished()) {
            // the password, code and register screens close in turn
        }
    }

    @Test
    public void registerByEmailThenLogInAndFillTheFirstLoginWizard() throws Exception {
        // An account that already exists, with its email in lower case.
        account("taken@example.com", null, "secret0");
        LoginAcitivty login = loginScreen();
        login.findViewById(R.id.user_register_tv).performClick();
        RegisterActivity register = phone.next(RegisterActivity.class);
        register.findViewById(R.id.user_check_phone_or_email_layout).performClick();
        ((CheckBox) register.findViewById(R.id.agree_agerrment_chb)).setChecked(true);
        // The existing email in different case must still be refused as already registered.
        type(register, R.id.user_name_edt_email, "Taken@Example.com");
        register.findViewById(R.id.user_register_layout).performClick();
        toastSays(R.string.register_your_email_have_register);
        type(register, R.id.user_name_edt_email, "Runner@Example.com");
        register.findViewById(R.id.user_register_layout).performClick();
        choosePassword("secret1");
        assertTrue(register.isFinishing());

        logIn(login, "runner@example.com", "secret1");
        // a new account: the wizard, and the points for registering
        SetSexActivity sex = phone.next(SetSexActivity.class);
        sex.findViewById(R.id.boy_imageVIew).performClick();
        sex.findViewById(R.id.next_btn).performClick();
        phone.next(SetWeightActivity.class).findViewById(R.id.next_btn).performClick();
        phone.next(SetHeightActivity.class).findViewById(R.id.next_btn).performClick();
        SetYoungActivity age = phone.next(SetYoungActivity.class);
        age.findViewById(R.id.linear_layout2).performClick();
        age.findViewById(R.id.next_btn).performClick();
        MainActivity main = phone.next(MainActivity.class);

        JSONObject profile = backend.accounts.users.get(App.getLoginUserId());
        assertEquals("runner@example.com", profile.getString("email"));
        assertEquals(String.valueOf((int) App.getInstance().getUserInfo().getWeight()), profile.getString("weight"));
        // The name shown is the part of the email before the @.
        assertEquals("runner", ((TextView) main.findViewById(R.id.user_name_tv)).getText().toString());
        // the points for registering (the screen shows the server's message 20 or the profile read at login, which
        // of the two the app handles last)
        Phone.waitUntil(() -> profile.optInt("points") == 50);
    }

    @Test
    public void registerByPhoneWithTheTextedCodeThenLogInWithThePhone() throws Exception {
        // Turns the domestic feature off before the first screen opens, as each phone-number test
        // here does.
        App.getPreferences().edit().putBoolean(App.KEY_DOMESTIC_FEATURE, false).commit();
        LoginAcitivty login = loginScreen();
        login.findViewById(R.id.user_register_tv).performClick();
        RegisterActivity register = phone.next(RegisterActivity.class);
        ((CheckBox) register.findViewById(R.id.agree_agerrment_chb)).setChecked(true);
        type(register, R.id.user_name_edt_phone, "13800138000");
        register.findViewById(R.id.user_register_layout).performClick();
        RegisterCodeActivity code = phone.next(RegisterCodeActivity.class);
        // The code the backend stored for this number, read directly instead of from a text
        // message.
        String texted = backend.accounts.codes.get("13800138000");
        // the resend stays locked while the minute runs
        code.findViewById(R.id.register_get_code_tv).performClick();
        // The stored code is unchanged after the resend tap.
        assertEquals(texted, backend.accounts.codes.get("13800138000"));

        // A code that cannot match: 111111 if the real one is 000000, otherwise 000000.
        type(code, R.id.code_edt, texted.equals("000000") ? "111111" : "000000");
        code.findViewById(R.id.yanzhen_layout).performClick();
        toastSays(R.string.register_yanzhen_failed);
        type(code, R.id.code_edt, texted);
        code.findViewById(R.id.yanzhen_layout).performClick();
        choosePassword("secret2");
        assertTrue(register.isFinishing());

        logIn(login, "13800138000", "secret2");
        phone.next(SetSexActivity.class);
        assertEquals("13800138000", backend.accounts.users.get(App.getLoginUserId()).getString("phoneNumber"));
    }

    /**
     * Smack's console debugger on a slower phone: a packet reader whose socket closed under it runs on only once the
     * next stream has begun to read, as a phone's thread often does, and that stream's reader waits for it to end.
     */
    public static class SlowPhoneDebugger extends ConsoleDebugger {
        /**
         * The thread whose reader reached end of stream and is being held there. It is volatile
         * because reader threads on both streams set it and clear it.
         */
        private static volatile Thread closedUnder;

        public SlowPhoneDebugger(XMPPConnection connection, Writer writer, Reader reader) {
            // The first stream's reader and every reader from newConnectionReader both go through
            // slow.
            super(connection, writer, slow(reader));
        }

        @Override
        public Reader newConnectionReader(Reader reader) {
            return super.newConnectionReader(slow(reader));
        }

        private static Reader slow(Reader reader) {
            return new FilterReader(reader) {
                @Override
                public int read(char[] buffer, int offset, int length) throws IOException {
                    // Stays -1 if super.read throws, so in the finally block a failed read is
                    // treated like end of stream.
                    int read = -1;
                    try {
                        return read = super.read(buffer, offset, length);
                    } finally {
                        // Taken before either branch changes it, so the data branch knows which
                        // thread to release and wait for.
                        Thread old = closedUnder;
                        // At end of stream this thread marks itself and parks in 10 ms steps, at
                        // most 300 of them (3 s). It stops early once another thread's read clears
                        // the mark.
                        if (read < 0) {
                            closedUnder = Thread.currentThread();
                            for (int i = 0; i < 300 && closedUnder == Thread.currentThread(); i++) {
                                LockSupport.parkNanos(10_000_000L);
                            }
                        } else if (old != null && old != Thread.currentThread()) {
                            // A read that got data on a different thread clears the mark to
                            // release the held reader. It then waits up to 3 s for that thread to
                            // end, so the new stream's reader continues only after the old one is
                            // gone.
                            closedUnder = null;
                            for (int i = 0; i < 300 && old.isAlive(); i++) {
                                LockSupport.parkNanos(10_000_000L);
                            }
                        }
                    }
                }
            };
        }
    }

    @Test
    public void aWrongPasswordIsRefusedATakenPhoneIsNotRegisteredAgainAndTheRightOneLogsInAtTheFirstTap()
            throws Exception {
        // A phone account with password secret3, made on the server first.
        String id = account(null, "13900139000", "secret3");
        App.getPreferences().edit().putBoolean(App.KEY_DOMESTIC_FEATURE, false).commit();
        // Every connection opened from here on gets SlowPhoneDebugger, until the After method
        // restores the console debugger.
        System.setProperty("smack.debuggerClass", SlowPhoneDebugger.class.getName());
        LoginAcitivty login = loginScreen();
        logIn(login, "13900139000", "wrong-password");
        toastSays(R.string.SportWristletLoginActivity_authenticationFailed);
        assertFalse(login.isFinishing());
        // After the refused login the guest is still the logged-in user.
        assertEquals(App.GUEST_USER_ID, App.getLoginUserId());

        login.findViewById(R.id.user_register_tv).performClick();
        RegisterActivity register = phone.next(RegisterActivity.class);
        ((CheckBox) register.findViewById(R.id.agree_agerrment_chb)).setChecked(true);
        type(register, R.id.user_name_edt_phone, "13900139000");
        register.findViewById(R.id.user_register_layout).performClick();
        toastSays(R.string.register_your_phone_have_register);
        // The refused registration starts no further screen.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Closes the register screen by hand and returns to the login screen.
        register.finish();
        phone.handBackFinished();
        // the refusal left the connection open, not logged in
        logIn(login, "13900139000", "secret3");
        phone.next(MainActivity.class);
        assertEquals(id, App.getLoginUserId());
    }

    @After
    public void anOrdinaryPhoneAgain() {
        // System properties live for the whole JVM, so this reset keeps later tests off the slow
        // reader.
        System.setProperty("smack.debuggerClass", ConsoleDebugger.class.getName());
    }

    @Test
    public void aSecondDeviceLoggingInKicksTheFirstOut() throws Exception {
        String id = account("twice@example.com", null, "secret4");
        phone.logIn("twice@example.com", "secret4");
        assertEquals(id, App.getLoginUserId());

        // another phone logs into the same account
        ConnectionConfiguration other = new ConnectionConfiguration(Backend.HOST, AppConfig.getXmppPort());
        other.setDebuggerEnabled(false);
        XMPPTCPConnection second = new XMPPTCPConnection(other);
        second.connect();
        // Logs in with the same email and password as the phone's session.
        second.login("twice@example.com", "secret4", "SportWirstlet");

        // The first phone is sent back to the login screen with the repeat-login toast and the
        // guest user.
        LoginAcitivty again = phone.next(LoginAcitivty.class);
        toastSays(R.string.SportWristletLoginActivity_repeatLogin);
        assertEquals(App.GUEST_USER_ID, App.getLoginUserId());
        assertFalse(again.isFinishing());
        // Closes the second session so it does not outlive the test.
        second.disconnect();
    }

    @Test
    public void forgotPasswordByMailAndByTextThenTheNewPasswordLogsIn() throws Exception {
        String id = account("forgot@example.com", null, "secret5");
        LoginAcitivty login = loginScreen();
        login.findViewById(R.id.user_forget_password_layout).performClick();
        ForgetPasswordActivity forget = phone.next(ForgetPasswordActivity.class);
        // An unknown address is tried first and refused with email_cot_register.
        type(forget, R.id.user_name_edt_forgetPwd, "nobody@example.com");
        forget.findViewById(R.id.sent_code_layout_forgetPwd).performClick();
        toastSays(R.string.email_cot_register);
        type(forget, R.id.user_name_edt_forgetPwd, "forgot@example.com");
        forget.findViewById(R.id.sent_code_layout_forgetPwd).performClick();
        toastSays(R.string.wanka_133);
        // Sending the mail closes the forgot-password screen.
        assertTrue(forget.isFinishing());
        phone.handBackFinished();
        // the new password, as the mail printed on the replacement's console gave it
        String mailed = backend.accounts.users.get(id).getString("password");
        assertFalse(mailed.equals("secret5"));
        logIn(login, "forgot@example.com", mailed);
        phone.next(MainActivity.class);
        assertEquals(id, App.getLoginUserId());
    }

    @Test
    public void forgotPasswordByTextWithTheCodeSentThenTheNewPasswordLogsIn() throws Exception {
        String id = account(null, "13700137000", "secret6");
        App.getPreferences().edit().putBoolean(App.KEY_DOMESTIC_FEATURE, false).commit();
        LoginAcitivty login = loginScreen();
        login.findViewById(R.id.user_forget_password_layout).performClick();
        ForgetPasswordActivity forget = phone.next(ForgetPasswordActivity.class);
        type(forget, R.id.user_name_edt_forgetPwd, "13700137000");
        forget.findViewById(R.id.sent_code_layout_forgetPwd).performClick();
        ResetPwdBySmsCodeActivity reset = phone.next(ResetPwdBySmsCodeActivity.class);
        String texted = backend.accounts.codes.get("13700137000");
        // A wrong code with matching new passwords is refused first with wanka_150.
        type(reset, R.id.sms_code_resetPwdBySms, texted.equals("000000") ? "111111" : "000000");
        type(reset, R.id.pwd_resetPwdBySms, "newpass6");
        type(reset, R.id.second_pwd_resetPwdBySms, "newpass6");
        reset.findViewById(R.id.finish_resetPwdBySms).performClick();
        toastSays(R.string.wanka_150);
        type(reset, R.id.sms_code_resetPwdBySms, texted);
        reset.findViewById(R.id.finish_resetPwdBySms).performClick();
        toastSays(R.string.wanka_149);
        // Both screens are closed by hand, then the loop walks back to the login screen.
        reset.finish();
        forget.finish();
        while (phone.handBackFinished()) {
            // back to the login screen
        }

        logIn(login, "13700137000", "newpass6");
        phone.next(MainActivity.class);
        assertEquals(id, App.getLoginUserId());
    }

    private SetsAboutActivity aboutScreen(String email, String password) throws Exception {
        // Logs in, then opens About from the main screen.
        MainActivity main = phone.logIn(email, password);
        main.onClick(main.findViewById(R.id.LnL_about));
        return phone.next(SetsAboutActivity.class);
    }

    @Test
    public void deleteTheAccountWithItsPassword() throws Exception {
        String id = account("leaving@example.com", null, "secret7");
        SetsAboutActivity about = aboutScreen("leaving@example.com", "secret7");
        about.findViewById(R.id.ll_delete_account).performClick();
        DeleteAccountActivity delete = phone.next(DeleteAccountActivity.class);
        // A wrong password leaves the account on the server.
        type(delete, R.id.delete_account_et, "notmine1");
        delete.findViewById(R.id.delete_account_btn).performClick();
        toastSays(R.string.id_pwd_err);
        assertTrue(backend.accounts.users.containsKey(id));

        type(delete, R.id.delete_account_et, "secret7");
        delete.findViewById(R.id.delete_account_btn).performClick();
        toastSays(R.string.id_account_deleted);
        assertFalse(backend.accounts.users.containsKey(id));
        assertEquals(App.GUEST_USER_ID, App.getLoginUserId());
        // Deleting the account logs out to the guest and closes About.
        assertTrue(about.isFinishing());
    }

    @Test
    public void logOutReturnsToTheGuest() throws Exception {
        account("out@example.com", null, "secret8");
        SetsAboutActivity about = aboutScreen("out@example.com", "secret8");
        about.findViewById(R.id.user_logout_layout).performClick();
        // Logout asks for confirmation first; the positive button confirms it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(about.isFinishing());
        assertEquals(App.GUEST_USER_ID, App.getLoginUserId());
        // The stored login password is cleared to an empty string.
        assertEquals("", AppSettings.getInstance().getLoginPassword());
        assertEquals(App.GUEST_USER_ID, App.getInstance().getUserInfo().getUserId());
    }

    @Test
    public void recordsUploadedAndAFreshInstallGetsThemBackAtLogin() throws Exception {
        String id = account("records@example.com", null, "secret9");
        SetsAboutActivity about = aboutScreen("records@example.com", "secret9");
        // two days of the band's records and a night's sleep, as a sync leaves them
        Calendar day = Calendar.getInstance();
        // day starts two days back. The loop stores that day and the next, and its second add
        // leaves day on today.
        day.add(Calendar.DATE, -2);
        for (int i = 0; i < 2; i++, day.add(Calendar.DATE, 1)) {
            // Stores the year as years past 2000 and the month plus one, since Calendar counts
            // months from 0. Steps are 1200 and 1201, so the later day holds 1201.
            SportInfoDao.merge(new SportRecord((byte) 0, (byte) (day.get(Calendar.YEAR) - 2000),
                    (byte) (day.get(Calendar.MONTH) + 1), (byte) day.get(Calendar.DAY_OF_MONTH), (byte) 9, (byte) 0,
                    (byte) 0, 1200 + i, 4000, 900, 15, 0));
        }
        // %tF gives the date as yyyy-MM-dd, so night is 23:10:00 today.
        String night = String.format("%tF 23:10:00", day.getTime());
        SleepInfo sleep = new SleepInfo(new JSONObject().put("startTime", night).put("type", 2).put("uploadTime", 0));
        // Flagged 0, not yet uploaded, before it is saved for this account.
        sleep.setIsUpload((byte) 0);
        SleepInfoTable.saveSleepInfo(sleep, id);
        // Asks for upload types 0 and 1; Phone.startServices then runs the started services so the
        // uploads take place.
        UploadService.startTypeUpload(0);
        UploadService.startTypeUpload(1);
        Phone.startServices();
        // Waits until the server holds both sport days and the night's sleep.
        Phone.waitUntil(() -> backend.records.sport.containsKey(id) && backend.records.sport.get(id).size() == 2
                && backend.records.sleep.containsKey(id));
        // lastKey picks the later of the two days, the one with 1201 steps.
        String lastRecord = backend.records.sport.get(id).lastKey();
        assertEquals(1201, backend.records.sport.get(id).get(lastRecord).getInt("steps"));
        // The server keys the sleep record by its start time.
        assertEquals(night, backend.records.sleep.get(id).firstKey());

        // log out, and the phone's data is gone as on a fresh install; the same account logs in again
        about.findViewById(R.id.user_logout_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (phone.handBackFinished()) {
            // back to the main screen
        }
        // Closes the open database before deleting its file, giving the empty store of a fresh
        // install; the null check confirms the record is gone.
        DeliverDatabase.closeDatabase();
        app.deleteDatabase("deliverMS.db");
        assertNull(SportInfoDao.findByTimestamp(lastRecord));
        // The logout left the main screen on top, and its ll1 opens the login screen again.
        MainActivity main = (MainActivity) phone.top();
        main.onClick(main.findViewById(R.id.ll1));
        logIn(phone.next(LoginAcitivty.class), "records@example.com", "secret9");
        phone.next(MainActivity.class);
        // The record is restored in the background after login, so the test waits for it.
        Phone.waitUntil(() -> SportInfoDao.findByTimestamp(lastRecord) != null);
        assertEquals(1201, SportInfoDao.findByTimestamp(lastRecord).getSteps());
        // A sleep update time within one day either side of today shows that the night came back.
        Phone.waitUntil(() -> SleepInfoTable.getLatestUpdateTime(day.getTimeInMillis() - 86400000L,
                day.getTimeInMillis() + 86400000L, id) > 0);
    }
}
