package com.cymetro.wankasportwristlet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.EditText;

import com.cymetro.wankasportwristlet.XMPP.XmppConnectionHolder;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.api.b.WeChatCallbackHub;
import com.cymetro.wankasportwristlet.api.qq.QqAuthHelper;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.GpsSportService;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.activity.DataPrivacyActivity;
import com.cymetro.wankasportwristlet.activity.GuidePageActivity;
import com.cymetro.wankasportwristlet.activity.LaunchActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.DatePickerFragment2;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.DateRangePickerFragment;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.NotificationHelper;
import com.cymetro.wankasportwristlet.view.RefreshableListView;
import com.cymetro.wankasportwristlet.bluetooth.protocol.SendQueue;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.util.SportUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.Backend;
import wechat.WeChat;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import band.Band;
import scale.Scale;

/**
 * Plays the parts a phone, its system and its owner play around the app under Robolectric: the network up, its
 * connectivity broadcast sticky, Bluetooth LE present and on, runtime permissions granted, each activity and service
 * the app starts started (the screen behind stopped, restarted when it ends; a single-task screen already running
 * brought forward; a service running while started or bound), the screen in front drawn as it runs, results handed
 * back, and the owner's taps on the two first-run screens (the guide's last page button; ticking and agreeing on the
 * privacy screen), with the stand-in band and scale (stubs/band, stubs/scale) nearby and a default notification
 * sound. Each screen it reaches is printed and drawn to target/screens.
 */
public class Phone {

    /** The screens started so far, oldest first. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public int shown;
    /** The class of each screen started, in order. */
    public final List<Class<?>> seen = new ArrayList<>();
    /** Draws each screen to target/screens (the start command); tests leave it off. */
    public boolean drawScreens;
    /** The owner's answer on the privacy screen. */
    public boolean agrees = true;
    /** Which screen started which. */
    public final Map<Activity, Activity> parents = new HashMap<>();
    /** The screens another covers: paused, and stopped unless that one ended at once. */
    private final Set<Activity> paused = new HashSet<>();

    /**
     * What a new process starts without: the process-wide state the app keeps in statics. Each test gets a new App,
     * but the statics stay, and with them the last test's settings, links and open database helper (deliverMS.db).
     */
    public static void newProcess() {
        // the old process's background tasks end with it: they finish before its statics go, or they would make
        // them again for the next App
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            SystemClock.sleep(20);
        }
        if (XmppConnectionService.instance != null) {
            try {
                XmppConnectionService.instance.logout(); // the old process's connection goes with it
            } catch (RuntimeException gone) {
                // the old process's looper is gone already
            }
            XmppConnectionService.instance = null;
        }
        ReflectionHelpers.setStaticField(LaunchActivity.class, "splashShown", false);
        GpsSportService.running = false; // the old process's workout goes with it
        for (Class<?> cls : new Class<?>[]{AppSettings.class, ActivityStackManager.class, BleManager.class,
                XmppManager.class, XmppConnectionHolder.class, WeChatCallbackHub.class, NotificationHelper.class}) {
            ReflectionHelpers.setStaticField(cls, "instance", null);
        }
        ReflectionHelpers.setStaticField(NotificationHelper.class, "soundEnabled", true);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "vibrateEnabled", true);
        ReflectionHelpers.setStaticField(QqAuthHelper.class, "qqClient", null);
        for (Class<?> cls : new Class<?>[]{DatePickerFragment2.class, DateRangePickerFragment.class}) {
            ReflectionHelpers.setStaticField(cls, "pickerConfigs", new ArrayList<>()); // empty until show()
        }
        DeliverDatabase.closeDatabase();
        // FileProvider's roots, made from the old app's dirs
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        services.clear();
        starts.clear();
        clients.clear();
        binds.clear();
        serveBinds();
    }

    private static Backend backend;
    /** The WeChat app on the phone: the WeChat SDK hands the app's requests to it. */
    public static final WeChat weChat = new WeChat();

    /**
     * The backend replacement on this machine (one per test process, on free ports), its certificate in the phone's
     * trust store, and the app's server setting pointing at it. Call it before the app's services are created.
     * Tests that call it run with PhoneRunner.
     */
    public static Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start(0, 0, "sport");
            trustBackend();
        }
        Application app = RuntimeEnvironment.getApplication();
        App.getPreferences().edit().putString(app.getString(R.string.pref_key_custom_service), backend.setting()).commit();
        return backend;
    }

    /**
     * The usual start of a job test: a phone the app has run on before (the guide seen, the consent given for this
     * version), played as playPhone does with the permissions granted, and the backend replacement reachable.
     */
    public static Backend usedPhoneWithTheBackend() throws Exception {
        newProcess(); // what the last test's threads made again meanwhile goes too
        Backend started = backend();
        playPhone();
        grantRuntimePermissions();
        AppSettings.getInstance().setLauchShow(false);
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance().setVersionCode(app, SportUtils.getVersionCode(app));
        return started;
    }

    /** The screen of this class once the app's threads have started it; screens started before it are shown too. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Class<T> screen) throws Exception {
        Activity found = null;
        while (found == null || !screen.isInstance(found)) {
            waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            found = startScreen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        return (T) found;
    }

    /** From the launcher to the main screen, logged in with these credentials through the profile header. */
    public MainActivity logIn(String login, String password) throws Exception {
        launch();
        MainActivity main = (MainActivity) runUntilIdle(20);
        main.onClick(main.findViewById(R.id.ll1));
        LoginAcitivty screen = next(LoginAcitivty.class);
        ((EditText) screen.findViewById(R.id.user_name_edt)).setText(login);
        ((EditText) screen.findViewById(R.id.user_pass_word_edt)).setText(password);
        screen.findViewById(R.id.user_login_layout).performClick();
        return next(MainActivity.class);
    }

    /**
     * Lets the phone, the app and the devices nearby run for the given seconds of the app's clock, 100 ms a step
     * (the app's send queue and the screens and services it starts with it); returns the screen in front.
     */
    public Activity run(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            step();
        }
        return top();
    }

    /** The same, step by step, until the condition holds (two minutes of the app's clock at most). */
    public void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            step();
            Thread.sleep(5); // the app's own threads (downloads) run meanwhile
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    private void step() throws Exception {
        frames(100);
        shadowOf(SendQueue.thread.getLooper()).idle();
        startServices();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            startScreen(next);
        }
        while (handBackFinished()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new account on the backend, its profile filled in (its login skips the first-run wizard); its id. */
    public static String account(String email, String nickname) throws Exception {
        synchronized (backend) {
            backend.accounts.regist(new JSONObject().put("email", email).put("password", "secret1").toString(), null);
            JSONObject u = backend.accounts.find(email);
            u.put("weight", "61").put("height", 172).put("nickname", nickname);
            return u.getString("username");
        }
    }

    /** Taps the drawer's entry of this title; returns the screen it opens. */
    public <T extends Activity> T drawer(MainActivity main, int title, Class<T> screen) throws Exception {
        ListView menu = main.findViewById(R.id.lv);
        shadowOf(menu).populateItems();
        int item = shadowOf(menu).findIndexOfItemContainingText(main.getString(title));
        menu.performItemClick(menu.getChildAt(item), item, item);
        return next(screen);
    }

    /** Taps the device of this name in a search screen's list. */
    public static void tapDevice(Activity search, String name) {
        ListView list = ((RefreshableListView) search.findViewById(R.id.lv_bluetooth_device_list)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.device_name);
            if (label != null && name.equals(label.getText().toString())) {
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * The phone's side of talking to the replacement: its certificate (made when it starts) in the phone's trust
     * store, and Smack's debugger, which the app turns on, printing the stream to the log rather than to a window.
     */
    public static void trustBackend() {
        System.setProperty("javax.net.ssl.trustStore", Backend.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", Backend.STORE_PASSWORD);
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
    }

    /** Lets the app's own threads (network, login) run while the main looper is idled, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The band and the scale near the phone, as playPhone places them. */
    public static Band band;
    public static Scale scale;

    /**
     * The phone: its storage is mounted, its network is up with the connectivity broadcast sticky (each receiver
     * registered for it gets the current state at once), it has Bluetooth LE, switched on, WeChat installed, a default
     * notification sound heard at the ring and notification volumes, the system serves the binds of the app's
     * services, and the stand-in band and scale are in range, advertising.
     */
    public static void playPhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bluetoothLeOn();
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        weChat.install(app);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        band = new Band("K1 mini", "C4:BE:84:00:00:01");
        band.comeInRange();
        scale = new Scale("Body Scale", "C4:BE:84:00:00:03");
        scale.comeInRange();
        serveBinds();
    }

    /** The phone's radio alone: Bluetooth LE present and switched on. */
    public static void bluetoothLeOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The app's services the system runs, by class name: each made at its first start or bind, and destroyed once it
     * is neither started (or it stopped) nor bound.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /** The started services, with the id of their last start. */
    private static final Map<Service, Integer> starts = new HashMap<>();
    /** The service each connection was bound to. */
    private static final Map<Object, String> clients = new HashMap<>();
    /** The binders handed to bind intents, as Robolectric keeps them by intent. */
    private static Map<Object, Object> binders = new HashMap<>();
    /** The intents of the binds, which Robolectric lists among the starts: a bind gives no start command. */
    private static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The system's part for binds: a service of the manifest hands the binder of its running instance to every bind
     * (made, and given the starts asked for before, at the first), as on a phone.
     */
    private static void serveBinds() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        if (instrumentation == null) {
            return; // no App yet
        }
        binders = new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object key, Object none) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                List<?> bound = ReflectionHelpers.getField(shadowOf(instrumentation), "boundServiceConnections");
                clients.put(bound.get(bound.size() - 1), intent.getComponent().getClassName()); // the one binding now
                if (!containsKey(key)) {
                    startServices();
                    Service service = service(intent);
                    if (service == null) {
                        return none;
                    }
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                            intent, new ComponentName(service, service.getClass()), service.onBind(intent));
                }
                binds.add(intent);
                return get(key);
            }
        };
        ReflectionHelpers.setField(shadowOf(instrumentation), "serviceConnectionDataForIntent", binders);
    }

    /** The running instance of the manifest's service this intent names, made and created at its first use. */
    private static Service service(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return null;
        }
        Service service = services.get(info.serviceInfo.name);
        if (service == null) {
            service = Robolectric.buildService(ReflectionHelpers.loadClass(
                    Phone.class.getClassLoader(), info.serviceInfo.name).asSubclass(Service.class), intent).get();
            services.put(info.serviceInfo.name, service);
            service.onCreate(); // not controller.create(): it runs the main looper, here inside the app's own call
        }
        return service;
    }

    /** The system's part: every dangerous permission the manifest asks for is granted, as a person would. */
    public static void grantRuntimePermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Taps the launcher icon. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        return show(Robolectric.buildActivity(LaunchActivity.class, intent).setup());
    }

    /** Lets the app run, starting what it asks for, for at most the given number of steps. */
    public Activity runUntilIdle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            startServices();
            frames(2000);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && (WeChat.PACKAGE.equals(next.getComponent().getPackageName())
                    || next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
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

    /**
     * The system's part: each service the app starts gets the start command, in its running instance (made at its
     * first start or bind); one stopped (stopSelf, stopService) with no client bound, or not started and left by its
     * last client, is destroyed.
     */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = binds.remove(intent) ? null : service(intent);
            if (service != null) {
                ReflectionHelpers.setField(shadowOf(service), "selfStopped", false); // started again
                starts.merge(service, 1, Integer::sum);
                service.onStartCommand(intent, 0, starts.get(service));
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            starts.remove(services.get(intent.getComponent().getClassName()));
        }
        List<?> bound = ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()),
                "boundServiceConnections");
        for (Service service : new ArrayList<>(services.values())) {
            int stopId = shadowOf(service).getStopSelfId(); // stopSelf(id) stops it only after its last start
            if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == starts.getOrDefault(service, 0))) {
                starts.remove(service);
            }
            String name = service.getClass().getName();
            if (!starts.containsKey(service) && bound.stream().noneMatch(client -> name.equals(clients.get(client)))) {
                services.remove(name);
                ComponentName component = new ComponentName(service, service.getClass());
                binders.values().removeIf(data -> component.equals(
                        ReflectionHelpers.getField(data, "componentNameForBindService")));
                service.onDestroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Activity startScreen(Intent intent) throws ClassNotFoundException {
        if (weChat.answer(RuntimeEnvironment.getApplication(), intent)) { // WeChat answers through the app's entry screen
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        for (ActivityController<? extends Activity> running : screens) {
            if (running.get().getClass() == cls && !running.get().isFinishing() && singleTask(intent)) {
                // a single-task screen clears the screens above it, gets the intent and comes back
                for (ActivityController<? extends Activity> above : new ArrayList<>(screens.subList(screens.indexOf(running) + 1, screens.size()))) {
                    above.get().finish();
                    screens.remove(above);
                    parents.remove(above.get());
                    (paused.remove(above.get()) ? above : above.pause()).stop().destroy();
                }
                if (paused.remove(running.get())) {
                    running.restart().newIntent(intent).resume(); // restarted, given the intent, resumed
                } else {
                    running.newIntent(intent);
                }
                reportFront();
                return running.get();
            }
        }
        Activity parent = top();
        if (parent != null && !parent.isFinishing()) {
            screens.get(screens.size() - 1).pause(); // the screen behind is paused, and restarted when this one ends
            paused.add(parent);
        }
        Activity started = show(Robolectric.buildActivity(cls, intent).setup());
        if (paused.contains(parent) && !started.isFinishing()) {
            screens.get(screens.size() - 2).stop(); // covered now
        }
        if (parent != null) {
            parents.put(started, parent);
        }
        return started;
    }

    private static boolean singleTask(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0)
                    .launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A finished screen is taken off and its result handed to the screen that started it, if it asked for one. */
    public boolean handBackFinished() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing()) {
                continue;
            }
            ActivityController<? extends Activity> controller = screens.remove(i);
            Activity parent = parents.remove(activity);
            if (parent != null && !parent.isFinishing()) {
                ShadowActivity finished = shadowOf(activity);
                try {
                    shadowOf(parent).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // a plain startActivity: nothing to hand back
                }
            }
            (paused.remove(activity) ? controller : controller.pause()).stop().destroy();
            if (i < screens.size()) {
                parents.replaceAll((child, started) -> started == activity ? parent : started); // it ended behind another
            } else if (parent != null && paused.remove(parent)) {
                screens.get(screens.size() - 1).restart().resume(); // it was in front: the one behind comes back
            }
            reportFront();
            return true;
        }
        return false;
    }

    /** The person's part on the first-run screens; false where the app waits for a choice of its own. */
    public boolean playPersonsPart(Activity screen) {
        if (screen instanceof GuidePageActivity) {
            ViewPager pager = screen.findViewById(R.id.vp_guide_page);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            View button = findShown(pager, R.id.btn_experience_immediately);
            return button != null && button.performClick();
        }
        if (screen instanceof DataPrivacyActivity && !screen.isFinishing()) {
            if (!agrees) {
                ((DataPrivacyActivity) screen).disAgreeClick(null);
                return ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            }
            TextView box = screen.findViewById(R.id.data_privacy_two_tv);
            if (!(Boolean) box.getTag()) {
                ClickableSpan[] spans = ((Spanned) box.getText()).getSpans(0, 5, ClickableSpan.class);
                spans[0].onClick(box);
            }
            return screen.findViewById(R.id.agree_tv).performClick();
        }
        return false;
    }

    /** Turns a picker wheel by whole rows: up (to later values) for positive rows. */
    public static void turn(Activity screen, int picker, int rows) throws InterruptedException {
        View wheel = Phone.findShown(screen.getWindow().getDecorView(), picker);
        float row = DensityUtil.spToPx(18) * 1.8f;
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= Math.abs(rows); i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, 10,
                    y - Integer.signum(rows) * i * row, 0));
        }
        // a finger lets go a little off the row; the wheel eases it back and reports its value
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * Math.abs(rows) + 100, MotionEvent.ACTION_UP, 10,
                y - rows * row + row / 4, 0));
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static View findShown(View root, int id) {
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

    /** The display's surface, the size of the screen. */
    private Bitmap surface;

    /**
     * Lets the app's clock run on for these milliseconds, a frame (16 ms) at a time, the display drawing each; a service
     * that stopped meanwhile is destroyed before the frame is drawn, as the system does at its next main-loop message.
     */
    private void frames(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
            startServices();
            drawTop();
        }
    }

    /**
     * The display's part: it draws the screen in front onto its surface when a view of it has changed, as a phone
     * draws its frames (views animate and scroll as they are drawn).
     */
    private void drawTop() {
        View root = top() == null ? null : top().getWindow().getDecorView();
        if (root != null && root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
            if (surface == null || surface.getWidth() != root.getWidth() || surface.getHeight() != root.getHeight()) {
                surface = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(surface));
        }
    }

    /** The system's part: the screen in front, once it changed, is the running task's top activity. */
    private void reportFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top() == null ? null : top().getComponentName();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(top() == null ? List.of() : List.of(task));
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    public Activity show(ActivityController<? extends Activity> controller) {
        screens.add(controller);
        shown++;
        Activity activity = controller.get();
        seen.add(activity.getClass());
        reportFront();
        System.out.println("screen " + shown + ": " + activity.getClass().getName());
        if (drawScreens) {
            save(activity);
        }
        return activity;
    }

    /** Draws the screen's window into target/screens/NN-Name.png. */
    public void save(Activity activity) {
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
