package com.cymetro.wankasportwristlet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.activity.DataPrivacyActivity;
import com.cymetro.wankasportwristlet.activity.GuidePageActivity;
import com.cymetro.wankasportwristlet.activity.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric as a phone would: the real App from the manifest, then LaunchActivity.
 * It plays the system's part (grants the runtime permissions, starts each activity the app asks for, hands
 * results back) and the person's on the two first-run screens (swipes the guide to its last page and taps its
 * button; ticks and agrees on the privacy screen). It prints each screen's class and saves a PNG of it under
 * target/screens. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** The screens started so far, oldest first. */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    int shown;

    @Test
    public void start() throws Exception {
        playPhone();
        grantRuntimePermissions();
        launch();
        runUntilIdle(20);
    }

    /** The phone: it has Bluetooth LE, switched on. */
    static void playPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The system's part: every dangerous permission the manifest asks for is granted, as a person would. */
    static void grantRuntimePermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Taps the launcher icon. */
    Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        return show(Robolectric.buildActivity(LaunchActivity.class, intent).setup());
    }

    /** Lets the app run, starting what it asks for, for at most the given number of steps. */
    Activity runUntilIdle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                startScreen(next);
                continue;
            }
            if (handBackFinished()) {
                continue;
            }
            if (!playPersonsPart(top())) {
                break;
            }
        }
        return top();
    }

    /** The system's part: each service the app starts is created and given its start command. */
    @SuppressWarnings("unchecked")
    static void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    Activity startScreen(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return show(Robolectric.buildActivity(cls, intent).setup());
    }

    /** A finished screen is taken off and its result handed to the screen under it. */
    boolean handBackFinished() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing()) {
                continue;
            }
            ActivityController<? extends Activity> controller = screens.remove(i);
            ShadowActivity finished = shadowOf(activity);
            for (int j = i - 1; j >= 0; j--) {
                Activity under = screens.get(j).get();
                Intent request = new Intent(activity.getIntent());
                if (shadowOf(under).getNextStartedActivityForResult() != null || activity.getCallingActivity() != null) {
                    try {
                        shadowOf(under).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
                    } catch (RuntimeException notStartedForResult) {
                        continue;
                    }
                    break;
                }
            }
            controller.pause().stop().destroy();
            return true;
        }
        return false;
    }

    /** The person's part on the first-run screens; false where the app waits for a choice of its own. */
    static boolean playPersonsPart(Activity screen) {
        if (screen instanceof GuidePageActivity) {
            ViewPager pager = screen.findViewById(R.id.vp_guide_page);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            View button = findShown(pager, R.id.btn_experience_immediately);
            return button != null && button.performClick();
        }
        if (screen instanceof DataPrivacyActivity && !screen.isFinishing()) {
            TextView box = screen.findViewById(R.id.data_privacy_two_tv);
            if (!(Boolean) box.getTag()) {
                ClickableSpan[] spans = ((Spanned) box.getText()).getSpans(0, 5, ClickableSpan.class);
                spans[0].onClick(box);
            }
            return screen.findViewById(R.id.agree_tv).performClick();
        }
        return false;
    }

    static View findShown(View root, int id) {
        if (root.getId() == id && root.getVisibility() == View.VISIBLE && root.isShown()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    Activity show(ActivityController<? extends Activity> controller) {
        screens.add(controller);
        shown++;
        Activity activity = controller.get();
        System.out.println("screen " + shown + ": " + activity.getClass().getName());
        save(activity);
        return activity;
    }

    /** Draws the screen's window into target/screens/NN-Name.png. */
    void save(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", shown, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("could not save " + file + ": " + e);
        }
    }
}
