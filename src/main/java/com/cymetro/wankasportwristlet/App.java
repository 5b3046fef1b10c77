package com.cymetro.wankasportwristlet;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cymetro.common.crash.CrashReporter;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.thrid.AlertDialogActivity;
import com.cymetro.wankasportwristlet.api.qq.QqAuthHelper;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.bluetooth.BleService;
import com.cymetro.wankasportwristlet.common.upload.NetworkChangeReceiver;
import com.cymetro.wankasportwristlet.common.upload.UploadService;
import com.cymetro.wankasportwristlet.model.BatteryInfo;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.CommandPacket;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.NetworkUtils;
import com.cymetro.wankasportwristlet.util.NotificationHelper;

import java.util.Locale;

/**
 * The application: holds the logged-in user, the build flags, the main handler and the
 * process-wide device state. The flags that pick between two jobs read the default
 * SharedPreferences, so a run or a test can switch them.
 */
public class App extends Application {

    /** Guest id used before and after an account session (see AppSettings.getLoginUserId). */
    public static final String GUEST_USER_ID = "10000";

    /** Setting: true uses the Google map and the domestic (email) band features, false Baidu. */
    public static final String KEY_DOMESTIC_FEATURE = "app_domestic_feature";
    /** Setting: true shows distances in miles. */
    public static final String KEY_IMPERIAL_UNIT = "app_imperial_unit";
    /** Setting: body fat status, 0 for the new band screen (ReminderPacket), -1 for the old one. */
    public static final String KEY_BODY_FAT_STATUS = "app_body_fat_status";

    // Build flags, one value each: the generic overseas build with the scale, the social part
    // and the QQ Health / WeChat services.
    private static final boolean OVERSEAS_BUILD = true;
    private static final boolean LEGACY_BUILD = true;
    private static final boolean TCL_BRAND = false;
    private static final boolean ALCATEL_BRAND = false;
    private static final boolean BRANDED_BUILD = false;
    private static final boolean CUSTOM_BRAND = false;
    private static final boolean EMAIL_REGISTER_ONLY = false;
    private static final boolean SHOW_TERMS_OF_USE = true;
    private static final boolean ONE_ACCOUNT_HIDDEN = false;
    private static final boolean CONTACT_US_VERSION = false;
    private static final boolean DAY_FIRST_DATE_FORMAT = false;
    private static final boolean CONTACT_SEARCH_DISABLED = false;
    private static final boolean LOCAL_TIME_OFFSET = true;
    private static final boolean SUPPORTS_SCALE = true;
    private static final boolean SUPPORTS_LOGOUT = true;
    private static final boolean SUPPORTS_ACCOUNT_DELETION = true;

    private static App instance;
    private static Handler mainHandler;

    /** Battery info of the band; null until the band reports it. */
    public static BatteryInfo batteryInfo;
    /** App type of this build: "newtcl" on TCL builds, "english" otherwise. */
    public static String sAppType = TCL_BRAND ? "newtcl" : "english";

    private UserInfo user;
    private final UpgradeInfo upgradeInfo = new UpgradeInfo();
    private int sportMode = -1;
    private BodyFatRecord bodyFatInfo;
    private GroupOrActivity groupOrActivity;
    private boolean firstRun = true;
    private NetworkChangeReceiver networkChangeReceiver;
    private XmppConnectionService xmppService;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new MainHandler();
        // crash reports: a local report file in a debuggable build, Crashlytics otherwise
        CrashReporter.install(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                R.string.crash_exit);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // the saved message-alert switch sets the chat sound and vibration, as the switch itself does
        boolean ringSwitch = AppSettings.getInstance().isRingSwitch();
        NotificationHelper.setSoundEnabled(ringSwitch);
        NotificationHelper.setVibrateEnabled(ringSwitch);
        registerReceiver(netStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // avatars and circle icons are shown through the Universal Image Loader
        ImageLoaderHelper.initImageLoader(this);
        // the band and scale links live in BleService for the life of the process
        BleService.start(this);
        // the chat connection lives in XmppConnectionService for the life of the process, logged in or not
        startService(new Intent(this, XmppConnectionService.class));
        if (isAccountLoggedIn()) {
            startXmppLogin();
        }
    }

    /**
     * Binds the XMPP service for the life of the process and logs in with the saved credentials.
     */
    private void startXmppLogin() {
        bindService(new Intent(this, XmppConnectionService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                xmppService = ((XmppConnectionService.LocalBinder) service).getService();
                if (isAccountLoggedIn()) {
                    xmppService.login(AppSettings.getInstance().getLoginUserName(),
                            AppSettings.getInstance().getLoginPassword());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                xmppService = null;
            }
        }, BIND_AUTO_CREATE);
    }

    // ---- account ----

    /** The logged-in user's id ("10000" for the guest). Context already has a getUserId(). */
    public static String getLoginUserId() {
        return AppSettings.getInstance().getLoginUserId();
    }

    public static String getUsername() {
        return AppSettings.getInstance().getLoginUserName();
    }

    /** True when a real account (not the guest "10000") is logged in. */
    public static boolean isDefaultUser() {
        return !GUEST_USER_ID.equals(getLoginUserId());
    }

    public static boolean isGuest() {
        return !isDefaultUser();
    }

    /** An account is logged in and its credentials are saved, so the XMPP login may be retried. */
    public static boolean isAccountLoggedIn() {
        String username = AppSettings.getInstance().getLoginUserName();
        return !TextUtils.isEmpty(AppSettings.getInstance().getLoginPassword())
                && !TextUtils.isEmpty(username) && !GUEST_USER_ID.equals(username);
    }

    /**
     * The cached user of the current id, read from user_info. The guest gets a default row on
     * first use; another id without a row gives null. (Context already has a getUser().)
     */
    public synchronized UserInfo getUserInfo() {
        if (user == null) {
            String userId = getLoginUserId();
            user = UserInfoDao.findById(userId);
            if (user == null && GUEST_USER_ID.equals(userId)) {
                UserInfo guest = new UserInfo();
                guest.setUserId(userId);
                guest.setSportGoal(AppSettings.getInstance().getSportGoal());
                guest.setSleepGoal(AppSettings.getInstance().getSleepGoal());
                guest.setWeight(50);
                UserInfoDao.save(guest);
                user = guest;
            }
        }
        return user;
    }

    public synchronized void clearCachedUser() {
        user = null;
    }

    /** Drops what is held for the user who just left. */
    public void resetUser() {
        clearCachedUser();
        sportMode = -1;
        bodyFatInfo = null;
        groupOrActivity = null;
    }

    /** Logout: the next friends screen shows its loading again. */
    public void clearLoginState() {
        firstRun = true;
        clearCachedUser();
    }

    public void clearUserData() {
        resetUser();
        batteryInfo = null;
    }

    /** Called by XmppConnectionService once the XMPP login succeeded: retries pending uploads. */
    public void onXmppLogin() {
        // Only uploader types ever get a flag bit (UploadService sets them on a failed pass).
        for (int type = 0; type < 32; type++) {
            if (AppSettings.getInstance().isUploadFlagSet(type)) {
                UploadService.startTypeUpload(type);
            }
        }
    }

    /** XMPP login while the stored id is still the guest's: the profile reply brings the new user. */
    public void onDefaultUserLogin() {
        clearCachedUser();
    }

    public boolean consumeFirstRunFlag() {
        boolean first = firstRun;
        firstRun = false;
        return first;
    }

    /** Registers NetworkChangeReceiver, which retries flagged uploads once connected. */
    public void registerConnectivityReceiver() {
        if (networkChangeReceiver != null) {
            try {
                unregisterReceiver(networkChangeReceiver);
            } catch (IllegalArgumentException e) {
                // it already unregistered itself after a pass
            }
        }
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- process-wide state ----

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public int getSportMode() {
        return sportMode;
    }

    public void setSportMode(int sportMode) {
        this.sportMode = sportMode;
    }

    public int getBodyFatStatus() {
        return getPreferences().getInt(KEY_BODY_FAT_STATUS, -1);
    }

    public void setBodyFatStatus(int status) {
        getPreferences().edit().putInt(KEY_BODY_FAT_STATUS, status).apply();
    }

    public BodyFatRecord getBodyFatInfo() {
        return bodyFatInfo;
    }

    public void setBodyFatInfo(BodyFatRecord record) {
        this.bodyFatInfo = record;
    }

    /** The circle or activity handed back to the friends screen, or null. */
    public GroupOrActivity getGroupOrActivity() {
        return groupOrActivity;
    }

    public void setGroupOrActivity(GroupOrActivity groupOrActivity) {
        this.groupOrActivity = groupOrActivity;
    }

    /** The string, or "" when the resource is missing. */
    public String getStringSafe(int resId) {
        try {
            return getString(resId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * After delayMs, tells a connected band that an SMS arrived (type 1; an incoming call is 0).
     */
    public static void sendDelayedHeartbeat(long delayMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BleManager.getInstance().getBandProxy() != null
                        && BleManager.getInstance().getBandProxy().isConnected()) {
                    BleManager.getInstance().getDeviceSender().sendSmsNotify(new CommandPacket(1, "", ""));
                }
            }
        }, delayMs);
    }

    // ---- language and flags ----

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Google map, email reminders and the 6-byte reminder protocol; Baidu map when off. */
    public static boolean hasDomesticFeature() {
        return getPreferences().getBoolean(KEY_DOMESTIC_FEATURE, true);
    }

    public static boolean isExtendedProtocol() {
        return hasDomesticFeature();
    }

    public static boolean isPartnerBrand() {
        return hasDomesticFeature();
    }

    public static boolean isImperialUnit() {
        return getPreferences().getBoolean(KEY_IMPERIAL_UNIT, false);
    }

    public static boolean isChinaRegion() {
        return "CN".equals(Locale.getDefault().getCountry());
    }

    public static boolean isLocalShare() {
        return isChinaRegion();
    }

    public static boolean needsNameSpacing() {
        String language = getLanguage();
        return !("zh".equals(language) || "ja".equals(language) || "ko".equals(language));
    }

    public static boolean isApi18OrAbove() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean isOverseasBuild() {
        return OVERSEAS_BUILD;
    }

    public static boolean isOverseasVersion() {
        return isOverseasBuild();
    }

    public static boolean isLegacyBuild() {
        return LEGACY_BUILD;
    }

    public static boolean isTclBrand() {
        return TCL_BRAND;
    }

    public static boolean isTclDevice() {
        return isTclBrand();
    }

    public static boolean isTclVersion() {
        return isTclBrand();
    }

    public static boolean isAlcatelBrand() {
        return ALCATEL_BRAND;
    }

    public static boolean isBrandedBuild() {
        return BRANDED_BUILD;
    }

    public static boolean isCustomBrand() {
        return CUSTOM_BRAND;
    }

    public static boolean isEmailRegisterOnly() {
        return EMAIL_REGISTER_ONLY;
    }

    public static boolean showTermsOfUse() {
        return SHOW_TERMS_OF_USE;
    }

    public static boolean isOneAccountHidden() {
        return ONE_ACCOUNT_HIDDEN;
    }

    public static boolean isContactUsVersion() {
        return CONTACT_US_VERSION;
    }

    public static boolean isDayFirstDateFormat() {
        return DAY_FIRST_DATE_FORMAT;
    }

    public static boolean isContactSearchDisabled() {
        return CONTACT_SEARCH_DISABLED;
    }

    public static boolean useLocalTimeOffset() {
        return LOCAL_TIME_OFFSET;
    }

    public static boolean supportsScale() {
        return SUPPORTS_SCALE;
    }

    public static boolean supportsLogout() {
        return SUPPORTS_LOGOUT;
    }

    public static boolean supportsAccountDeletion() {
        return SUPPORTS_ACCOUNT_DELETION;
    }

    // ---- receivers and handler ----

    /** Tells the screens when the network comes or goes (ACTION_NETCONNECT_SUCCESS / _FAIL). */
    private final BroadcastReceiver netStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                sendBroadcast(new Intent(NetworkUtils.isNetworkConnected()
                        ? "ACTION_NETCONNECT_SUCCESS" : "ACTION_NETCONNECT_FAIL"));
            }
        }
    };

    /** A minute in the background: the band stops its gsensor transfer. */
    private final Runnable backgroundMinute = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("ACTION_APP_DID_ENTER_BACKGROUND_1MIN"));
        }
    };

    private final ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityStackManager.getInstance().add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (AppConfig.sessionState.getStartedActivityCount() == 0) {
                // back in front: the band link resumes its reconnecting and gsensor transfer
                mainHandler.removeCallbacks(backgroundMinute);
                sendBroadcast(new Intent("ACTION_APP_DID_ENTER_FORGROUND"));
            }
            AppConfig.sessionState.onStarted();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            AppConfig.sessionState.onStopped();
            if (AppConfig.sessionState.getStartedActivityCount() == 0) {
                mainHandler.postDelayed(backgroundMinute, 60 * 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityStackManager.getInstance().remove(activity);
        }
    };

    /**
     * 10000: logged in elsewhere (the XMPP listener already logged out and cleared); 10001: the
     * QQ Health token expired; 10002: WeChat refused the step upload (code 3), so the binding is
     * dropped.
     */
    private static class MainHandler extends Handler {
        MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            App app = App.getInstance();
            switch (msg.what) {
                case 10000: {
                    AppSettings.getInstance().saveLoginCredentials(GUEST_USER_ID, "");
                    AppSettings.getInstance().setLoginUserId(GUEST_USER_ID);
                    app.clearLoginState();
                    app.resetUser();
                    Toast.makeText(app, R.string.SportWristletLoginActivity_repeatLogin, Toast.LENGTH_LONG).show();
                    app.startActivity(new Intent(app, LoginAcitivty.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
                case 10001:
                    // the QQ token has expired: forget it (the client's session too) and offer to log in with QQ again
                    AppSettings.getInstance().setQqHealthLoginInfo("");
                    QqAuthHelper.getClient().logout(app);
                    AlertDialogActivity.launch(R.string.qq_health, R.string.qq_health_next,
                            new AlertDialogActivity.QqHealthDialogListener(), R.string.qq_next, R.string.cancel);
                    break;
                case 10002:
                    // WeChat refused the union id: offer to bind again; Cancel forgets it
                    AlertDialogActivity.launch(R.string.title_we_chat, R.string.wechat_login_info,
                            new AlertDialogActivity.WeChatDialogListener(), R.string.qq_next, R.string.cancel);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
