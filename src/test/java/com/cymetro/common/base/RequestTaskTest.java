/*
 * Robolectric test of the reflective request tasks in BaseActivity and BaseFragmentActivity. A
 * recording Handler replaces each screen's handler, so every reply Message the tasks send is kept
 * in order. The what and obj of each reply can then be checked once the main looper has been
 * drained.
 */
package com.cymetro.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.activity.RegisterActivity;
import com.cymetro.wankasportwristlet.activity.UserAgreementActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The reflective Hessian request tasks of both base screens: refused server and null replies. */
@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    private final List<Message> replies = new ArrayList<Message>();

    private Handler recorder() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original message once handleMessage
                // returns.
                replies.add(Message.obtain(msg));
            }
        };
    }

    @Test
    public void refusedServerGivesTheTimeoutMarkerAndANullReplyIsPassedOn() {
        // Runs AsyncTask background work on the calling thread, so execute finishes its network
        // attempt before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BaseActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The call below passes the JSON body first and the UService method name second.
        screen.mHandler = recorder();
        // UService.getMessageCount at https://127.0.0.1:8443, where nothing listens
        screen.new RequestTask().execute("{\"username\":\"runner\"}", "getMessageCount");
        // Runs whatever the task posted to the main thread before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // A reply's what is the hashCode of the method name.
        assertEquals("getMessageCount".hashCode(), replies.get(0).what);
        assertEquals(BaseActivity.LOADING_TIME_OUT, replies.get(0).obj);
        assertEquals(App.getInstance().getString(com.cymetro.common.R.string.internet_disconnect),
                ShadowToast.getTextOfLatestToast());
        assertFalse(screen.myProgressDialog.isShowing());

        // a server that answers null: no toast, the handler gets the null
        ShadowToast.reset();
        // Called directly, with no network, to feed in a null server reply.
        screen.new RequestTask().handleResult(new CallResult("getMessageCount", null));
        BaseFragmentActivity fragmentScreen = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        fragmentScreen.messageHandler = recorder();
        // Both screens record into the same list, so replies keep their send order: index 1 comes
        // from RegisterActivity and index 2 from UserAgreementActivity.
        fragmentScreen.new FragmentRequestTask().handleResult(new CallResult("getAppInfoNew", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("getMessageCount".hashCode(), replies.get(1).what);
        assertNull(replies.get(1).obj);
        assertEquals("getAppInfoNew".hashCode(), replies.get(2).what);
        assertNull(replies.get(2).obj);
    }
}
