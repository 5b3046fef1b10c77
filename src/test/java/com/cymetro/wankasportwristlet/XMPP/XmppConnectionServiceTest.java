/*
 * Drives an XmppConnectionService that Robolectric creates with no server behind it. The tests
 * call its error, login and send paths directly and read the results from broadcasts, the main
 * looper and the app's started activities. loginCodes gathers the what extras of the login
 * broadcasts in order. nextDelay shows the next delayed main-thread task, which is how the tests
 * see whether a login retry was scheduled. Each test runs in a new process, logged in as "2001",
 * with the service created and its posted startup work already run.
 */
package com.cymetro.wankasportwristlet.XMPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.XMPP.listener.XmppConnectionListener;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The XMPP service's side of the connection: the login state codes it broadcasts, kick-out, and the chat it sends. */
@RunWith(RobolectricTestRunner.class)
public class XmppConnectionServiceTest {
    private ServiceController<XmppConnectionService> controller;
    private XmppConnectionService service;

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
        Social.login("2001");
        // create() runs onCreate. The idle() call below then runs whatever that posted.
        controller = Robolectric.buildService(XmppConnectionService.class).create();
        service = controller.get();
        idle();
    }

    /** Runs what is due now; what stays queued is a delayed task. */
    private static void idle() {
        // Only tasks due now run; a delayed task stays queued, so nextDelay can still see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        Phone.newProcess();
    }

    private static List<Integer> loginCodes() {
        List<Integer> codes = new ArrayList<>();
        for (Intent i : Social.broadcasts("ACTION_LOGIN_MESSAGE")) {
            // A broadcast with no what extra counts as 0.
            codes.add(i.getIntExtra("what", 0));
        }
        return codes;
    }

    /** How long until the next delayed task on the main thread, -1 when none. */
    private static long nextDelay() {
        // Due tasks run first, so only a delayed task can be next.
        idle();
        long at = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        // The scheduled time is on the uptime clock, and 0 means none. A retry posted 3000 ms
        // ahead gives at = now + 3000, which returns 3000.
        return at == 0 ? -1 : at - android.os.SystemClock.uptimeMillis();
    }

    private static void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how ConnectivityManager reports no network.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void loginWithoutNetworkReports502AndStartsNothing() {
        networkOff();
        service.login("ann", "pw");
        // Exactly one code, 502. Nothing else was broadcast and no login began.
        assertEquals(List.of(502), loginCodes());
        assertFalse(XmppConnectionHolder.getInstance().isLoggedIn());
    }

    @Test
    public void connectionErrorRetriesLoginAfterThreeSecondsWhenCredentialsAreSaved() {
        service.handleConnectionError(new Exception("net change"));
        // The error still reports -47 even without saved credentials.
        assertEquals(List.of(-47), loginCodes());
        // without saved credentials nothing is scheduled
        assertNotEquals(3000, nextDelay());

        AppSettings.getInstance().saveLoginCredentials("ann", "pw");
        service.handleConnectionError(new Exception("ping timeout"));
        assertEquals(List.of(-47, -47), loginCodes());
        // With credentials saved, the same kind of error reports -47 again and leaves a retry 3000
        // ms ahead.
        assertEquals(3000, nextDelay());
        // logging out drops the pending retry
        service.logout();
        assertNotEquals(3000, nextDelay());
    }

    @Test
    public void wrongPasswordClearsTheAccountAndReports401() {
        AppSettings.getInstance().saveLoginCredentials("ann", "pw");
        // A SASL not-authorized failure reports 401 instead of -47.
        service.handleConnectionError(new SASLErrorException("PLAIN", new SASLMechanism.SASLFailure("not-authorized")));
        assertEquals(List.of(401), loginCodes());
        // The account is cleared, and a broadcast with the modify-password action is also sent.
        assertEquals(1, Social.broadcasts("LOG_OUT_CLEAR_DATA").size());
        assertEquals(1, Social.broadcasts("ACTION_MODIFY_PASSWORD").size());
        assertNotEquals(3000, nextDelay()); // no retry
        networkOff();
        service.handleConnectionError(new Exception("net change"));
        // Once the account is cleared, a later error with the network off appends 502 after the
        // 401.
        assertEquals(List.of(401, 502), loginCodes());
    }

    @Test
    public void conflictKicksTheUserOutToLogin() {
        AppSettings.getInstance().saveLoginCredentials("ann", "pw");
        // The conflict text of the stream error is what leads to the kick-out. The listener's work
        // goes through the main looper, so it is idled before any check.
        new XmppConnectionListener(service).connectionClosedOnError(new Exception("stream:error (conflict)"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Social.broadcasts("LOG_OUT_CLEAR_DATA").size());
        // The login id falls back to the guest id, and the account no longer counts as logged in.
        assertEquals(App.GUEST_USER_ID, App.getLoginUserId());
        assertFalse(App.isAccountLoggedIn());
        Intent next = shadowOf(App.getInstance()).getNextStartedActivity();
        // The next activity started is the login screen.
        assertEquals(LoginAcitivty.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void chatGoesToTheGroupChatServiceWithoutTheLastIqNamespace() throws Exception {
        new UserServiceIQ("g1", 13); // an IQ built earlier sets Smack's default xmlns
        ChatMessage chat = new ChatMessage("2001", "g1", "hello", "2024-05-01", 0, 2, 0, "g1", "x1");
        chat.setIcon("me.jpg");
        chat.setDestType(2);
        Message m = service.buildChatMessage(chat, "g1");
        // The address is the group id at gpchat.127.0.0.1.
        assertEquals("g1@gpchat.127.0.0.1", m.getTo());
        assertEquals(Message.Type.chat, m.getType());
        // No com.lvtech namespace may reach the chat message, even right after the IQ above was
        // built.
        assertFalse(m.toXML().toString(), m.toXML().toString().contains("com.lvtech"));
        JSONObject body = new JSONObject(m.getBody());
        assertEquals(40, body.getInt("type"));
        // The nickname comes from the user stored by Social.login in setUp.
        assertEquals("Nick 2001", body.getString("nickName"));
        assertEquals("hello", body.getString("content"));
        assertEquals("g1", body.getString("groupId"));
        assertEquals("me.jpg", body.getString("icon"));
        assertEquals(2, body.getInt("destType"));

        // not logged in: the message is marked unsent, so the chat shows it for resending
        service.sendMessage(chat, "g1");
        // With no login, the send state ends at 0.
        assertEquals(0, chat.getSendState());
        // The send path leaves a connection object in place even though it could not send.
        assertNotNull(service.getConnection2());
    }
}
