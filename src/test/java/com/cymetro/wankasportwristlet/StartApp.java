package com.cymetro.wankasportwristlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a phone would: the real App from the manifest, then LaunchActivity.
 * It plays the system's part (grants the runtime permissions, starts each activity the app asks for, hands
 * results back) and the person's on the two first-run screens (swipes the guide to its last page and taps its
 * button; ticks and agrees on the privacy screen). It prints each screen's class and saves a PNG of it under
 * target/screens. The app's server setting points at this machine: start the backend replacement first (see
 * backend.Backend) for the jobs that talk to it. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.drawScreens = true;
        Phone.trustBackend();
        Phone.playPhone();
        Phone.grantRuntimePermissions();
        phone.launch();
        phone.runUntilIdle(20);
    }
}
