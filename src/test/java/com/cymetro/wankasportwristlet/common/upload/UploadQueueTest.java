/*
 * Checks that UploadService starts only for a logged-in user who has unsent type-0 sport records.
 * A failed upload has to leave the record unsent, set the upload flag for type 0 and register a
 * NetworkChangeReceiver. A later connectivity broadcast then has to start UploadService again for
 * type 0 and unregister that receiver. The test drives the service by hand, calling onHandleIntent
 * directly, so each step happens in order on the test thread.
 */
package com.cymetro.wankasportwristlet.common.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Unsent records go up through UploadService; a refused upload waits for the network to come back. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    /**
     * Runs after each test, because this test leaves a login id, a stored record and possibly a
     * registered receiver behind.
     */
    @After
    public void forgetState() {
        Phone.newProcess();
    }

    private static boolean networkReceiverRegistered() {
        // Walks the receivers the Robolectric shadow recorded for the application and matches on
        // the receiver's class, whatever its filter.
        for (ShadowApplication.Wrapper w : shadowOf(App.getInstance()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof NetworkChangeReceiver) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refusedUploadIsFlaggedAndRetriedWhenTheNetworkReturns() {
        App app = App.getInstance();
        shadowOf(app).clearStartedServices(); // App's own BleService and XmppConnectionService
        // the guest uploads nothing
        UploadService.startTypeUpload(0);
        // With no login id set, startTypeUpload must queue no service intent at all.
        assertNull(shadowOf(app).getNextStartedService());

        // The login id has to be set before the insert and before the second startTypeUpload call,
        // so that the record is found as unsent.
        AppSettings.getInstance().setLoginUserId("123");
        SportInfoDao.insert(new SportRecord((byte) 0, (byte) 24, (byte) 5, (byte) 6, (byte) 8, (byte) 0, (byte) 0, 900, 40, 600, 10, 0));
        UploadService.startTypeUpload(0);
        Intent intent = shadowOf(app).getNextStartedService();
        // A default of -1 makes a missing extra fail the check instead of reading as type 0.
        assertEquals(0, intent.getIntExtra("type", -1));

        // RService.addLoadData at 127.0.0.1, where nothing listens
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        // This call runs synchronously here, so the flag, the row and the receiver can be checked
        // right after it returns.
        service.onHandleIntent(intent);
        assertTrue(AppSettings.getInstance().isUploadFlagSet(0));
        assertEquals(1, SportInfoDao.listUnuploaded(10).size());
        assertTrue(networkReceiverRegistered());

        // The broadcast is only delivered once the main looper is idled on the next line.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), retry.getComponent().getClassName());
        assertEquals(0, retry.getIntExtra("type", -1));
        // After the retry has been started, the receiver must be gone, so a second connectivity
        // change would start nothing more.
        assertFalse(networkReceiverRegistered());
    }
}
