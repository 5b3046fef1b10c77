/*
 * Runs the band firmware upgrade end to end on a PhoneRunner-driven Phone. The backend publishes
 * version 1.9 as two images, a code image and a picture image, under 5 and newtcl-Russia, and the
 * band is set to report 1.8. Each test launches the app and answers dialogs through answer, which
 * polls with phone.runUntil until the dialog with the expected message shows; it then waits for
 * the band's stored firmware and picture to match what was published. The second test drops the
 * band mid-transfer and checks the failure path before retrying. row reads the first row of the
 * upgrade list to follow its status text.
 */
package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.setting.AboutDeviceUpgrade;
import com.cymetro.wankasportwristlet.activity.setting.DevListUpgradeActivity;
import com.cymetro.wankasportwristlet.activity.setting.SetsAboutActivity;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.util.Random;

import backend.Backend;
import band.Band;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The band's firmware upgrade from the app's start: the replacement offers firmware 1.9 (a code and a picture file)
 * for the band's region, the band bound on an earlier run runs 1.8.
 */
@RunWith(PhoneRunner.class)
public class FirmwareUpgradeTest {

    /**
     * Phone drives launch, the screen stack and runUntil; each test gets its own because JUnit
     * builds a new instance per test.
     */
    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    private Band band;
    /**
     * The two images differ in length, so a code and picture delivered into each other's slot
     * would fail assertArrayEquals.
     */
    private final byte[] code = new byte[700];
    private final byte[] picture = new byte[300];

    @Before
    public void aBandOn18AndFirmware19Released() throws Exception {
        Backend backend = Phone.usedPhoneWithTheBackend();
        // Fixed seeds give the same image bytes on every run.
        new Random(1).nextBytes(code);
        new Random(2).nextBytes(picture);
        System.arraycopy("1.9".getBytes(), 0, code, 0, 3); // the band reads its version from the image's start
        backend.releases.publish(5, "newtcl-Russia", "1.9", "code1.9.bin", code, "Faster sync");
        backend.releases.publish(5, "newtcl-Russia", "1.9", "picture1.9.bin", picture, "Faster sync");
        // setDevice(16, "1.8") makes the band report 1.8, so the published 1.9 is newer than what
        // it runs.
        band = Phone.band.setDevice(16, "1.8");
        // Storing the address in slot 1 gives the launched app a bound band to reconnect to.
        AppSettings.getInstance().setBluetoothAddress(1, "C4:BE:84:00:00:01");
    }

    @Test
    public void theDashboardsPromptLeadsToTheUpgradeAndTheBandComesBackOnTheNewFirmware() throws Exception {
        phone.launch();
        answer(R.string.wanka_144, DialogInterface.BUTTON_POSITIVE); // "A new version is available"
        // Waiting on phone.top lets the screen transition finish before the next dialog is
        // awaited.
        phone.runUntil(() -> phone.top() instanceof DevListUpgradeActivity);
        // The list screen is kept so the test can later check that the flow returns to this same
        // instance, not to a new one.
        DevListUpgradeActivity list = (DevListUpgradeActivity) phone.top();
        answer(R.string.wanka_301, DialogInterface.BUTTON_POSITIVE); // keep the band near: start
        phone.runUntil(() -> phone.top() instanceof AboutDeviceUpgrade);

        // Waiting for picture and then also checking firmware confirms that both images reached
        // the band byte for byte.
        phone.runUntil(() -> band.picture != null);
        assertArrayEquals(code, band.firmware);
        assertArrayEquals(picture, band.picture);
        // Row text RU V1.9 shows that the list read the band's version again after the band came
        // back on the new firmware.
        phone.runUntil(() -> phone.top() == list && "RU V1.9".equals(row(list)));
        // SetsAboutActivity must be among the screens shown during the flow.
        assertTrue(phone.seen.contains(SetsAboutActivity.class));
        assertEquals(app.getString(R.string.wanka_303), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBandLostDuringTheTransferFailsTheUpgradeWhichGoesThroughWhenTriedAgain() throws Exception {
        phone.launch();
        // Declining the prompt leaves the main screen on top, from which the upgrade is reached
        // through the drawer and the about screen instead.
        answer(R.string.wanka_144, DialogInterface.BUTTON_NEGATIVE); // later, from the settings
        Activity main = phone.top();
        main.findViewById(R.id.iv_left).performClick();
        main.findViewById(R.id.LnL_about).performClick();
        phone.runUntil(() -> phone.top() instanceof SetsAboutActivity);
        phone.top().findViewById(R.id.ll_device_upgrade).performClick();
        phone.runUntil(() -> phone.top() instanceof DevListUpgradeActivity);
        DevListUpgradeActivity list = (DevListUpgradeActivity) phone.top();
        // Before any upgrade, the row shows the string the list uses when an upgrade can start.
        assertEquals(app.getString(R.string.likeshengji), row(list));
        ListView rows = list.findViewById(R.id.lv_content);
        // performItemClick needs a view; a fresh one from the adapter for position 0 is used as
        // the tapped first row.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        answer(R.string.wanka_301, DialogInterface.BUTTON_POSITIVE);

        phone.runUntil(() -> phone.top() instanceof AboutDeviceUpgrade);
        // Waiting for the first ACTION_INTENT_UPDATE_APP broadcast ensures the band is dropped
        // after the transfer has begun rather than before it.
        phone.runUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_INTENT_UPDATE_APP".equals(i.getAction()))); // a frame went
        band.goOutOfRange();
        // After losing the band, the flow must return to the list, show the failure toast and
        // leave the picture unset.
        phone.runUntil(() -> phone.top() == list);
        assertEquals(app.getString(R.string.AboutDeviceUpgrade_shebei_updata_failue), ShadowToast.getTextOfLatestToast());
        assertNull(band.picture);
        band.comeInRange();
        // The retry waits for both the reconnection and the row's return to its upgradable text,
        // so the second tap is made from the same state as the first.
        phone.runUntil(() -> band.isConnected() && app.getString(R.string.likeshengji).equals(row(list)));
        // tried again: none of the lost transfer's writes is left queued before the new one
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        answer(R.string.wanka_301, DialogInterface.BUTTON_POSITIVE);
        phone.runUntil(() -> band.picture != null);
        // Comparing the code image after the retry shows the new transfer wrote the whole image.
        assertArrayEquals(code, band.firmware);
    }

    /** Taps the given button of the dialog with the given message once it shows. */
    private void answer(int message, int button) throws Exception {
        // The dialog is polled through runUntil because it may show only after background work;
        // its message, not its title, identifies which dialog it is.
        phone.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && app.getString(message).equals(shadowOf(d).getMessage().toString());
        });
        // After the click, the main looper is idled so the button's handler and any screen it
        // starts run before the caller continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh view for row 0 and reads its tv_content text, so the value reflects the
     * adapter's current data even before the list lays out.
     */
    private static String row(DevListUpgradeActivity list) {
        ListView rows = list.findViewById(R.id.lv_content);
        TextView status = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_content);
        return status.getText().toString();
    }
}
