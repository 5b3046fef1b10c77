/*
 * Drives the app's upgrade flow end to end against the in-process backend. The test publishes a
 * release, launches into MainActivity, waits for the fetched update list and checks that the About
 * screen answers the upgrade tap with a toast. It then publishes a newer release and sends a
 * connectivity broadcast so the app checks again. It opens AboutAppUpgrade, runs the started
 * services so the download happens, and checks the installer intent and the file it points at.
 */
package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.setting.AboutAppUpgrade;
import com.cymetro.wankasportwristlet.activity.setting.SetsAboutActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app upgrade: the check MainActivity makes against the replacement's releases, the offer and the download. */
@RunWith(PhoneRunner.class)
public class AppUpgradeTest {

    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theCurrentReleaseIsUpToDateAndANewerOneIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        Backend backend = Phone.usedPhoneWithTheBackend();
        // The first release's content is only published, never downloaded, so its bytes stay zero.
        byte[] current = new byte[2048];
        byte[] newer = new byte[300 * 1024];
        // The fixed seed fills the 307200 bytes (300 × 1024) the same way on every run, so the
        // final byte comparison is repeatable.
        new Random(7).nextBytes(newer);
        backend.releases.publish(1, "english", "1.0.0", "app-1.0.0.apk", current, "First release");
        phone.launch();
        MainActivity main = (MainActivity) phone.runUntilIdle(20);
        // The release check runs off the test thread; tapping About before the update list fills
        // would test an empty list instead.
        Phone.waitUntil(() -> !App().getUpgradeInfo().getUpdateEntities().isEmpty());

        main.onClick(main.findViewById(R.id.LnL_about));
        SetsAboutActivity about = phone.next(SetsAboutActivity.class);
        about.findViewById(R.id.ll_APP_upgrade).performClick();
        // With only this release published, the upgrade row shows this toast rather than opening
        // AboutAppUpgrade.
        assertEquals(app.getString(R.string.sets_about_updata_appToast), ShadowToast.getTextOfLatestToast());

        // a newer release comes out; the app checks again when the network comes back
        backend.releases.publish(1, "english", "1.1.0", "app-1.1.0.apk", newer, "Faster sync#New charts");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waiting for the flag keeps the next tap from landing before the recheck and getting the
        // toast again.
        Phone.waitUntil(() -> App().getUpgradeInfo().isAppNeedUpgrade());
        about.findViewById(R.id.ll_APP_upgrade).performClick();
        AboutAppUpgrade upgrade = phone.next(AboutAppUpgrade.class);
        // The download runs in a started service, so the services are run here; the test then
        // polls until an activity start has been recorded.
        Phone.startServices();
        Phone.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data path names the downloaded file on disk, so equal bytes mean the whole
        // newer release arrived.
        assertArrayEquals(newer, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        TextView status = upgrade.findViewById(R.id.text_download_new_version);
        // The status label may change after the intent is sent, so it is polled rather than read
        // once.
        Phone.waitUntil(() -> app.getString(R.string.xiazai).equals(status.getText().toString()));
    }

    /**
     * Fully qualified because App is not imported and this method has the same simple name; it
     * returns the app singleton.
     */
    private static com.cymetro.wankasportwristlet.App App() {
        return com.cymetro.wankasportwristlet.App.getInstance();
    }
}
