/*
 * Runs the app's main screen: a drag-out side menu over two sport tabs, GPS and device, kept as
 * fragments in one container and switched with show and hide, plus the notice, upgrade and share
 * flows around them. Broadcasts registered in onCreate reach the handler built in the constructor,
 * and replies to requests started through FragmentRequestTask are handled in MessageHandler; both
 * tell messages apart by the hashCode of an action or request name. Upgrade data sits in the
 * UpgradeInfo taken from App: checkDeviceUpdate asks the server, the getAppInfoNew reply fills its
 * update list, syncUpgradeInfo copies that onto device entries, and refreshBadges shows the dots
 * and the upgrade dialog. initViews must run before initTabs, because restoring the saved tab
 * clicks it and that click uses the title and share views.
 */
package com.cymetro.wankasportwristlet.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.common.ui.ViewHolder;
import com.cymetro.common.ui.ViewHolderAdapter;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionHolder;
import com.cymetro.wankasportwristlet.activity.analysis.AnalysisActivity;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.DayCountDao;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.MonthCountDao;
import com.cymetro.wankasportwristlet.activity.circle.CircleofFriendsActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.UserInfoActivity;
import com.cymetro.wankasportwristlet.activity.devsport.DevSportFragment;
import com.cymetro.wankasportwristlet.activity.devsport.PtrLayout;
import com.cymetro.wankasportwristlet.activity.gps.GpsSportFragment;
import com.cymetro.wankasportwristlet.activity.setting.DebugActivity;
import com.cymetro.wankasportwristlet.activity.setting.SetsAboutActivity;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.activity.thrid.ThridPartyActivity;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.DateTimePacket;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.UpdateEntity;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.SystemNoticeDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.BurstCounter;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.NetworkUtils;
import com.cymetro.wankasportwristlet.util.PointsIconUtils;
import com.cymetro.wankasportwristlet.util.VersionUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.DragLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener{

    private ListView menuListView;

    private View headLayout;
    private TextView titleText;
    private ImageView headImage;
    private ImageView newVersionImage;

    private GpsSportFragment gpsFragment;
    private DevSportFragment devFragment;

    private ShareDialog shareDialog;
    private WaitingDialog loadingDialog;

    private DragLayout dragLayout;

    private ImageButton shareButton;

    private TextView userNameText;
    private TextView integralText;
    private TextView noticeText;
    private TextView timeNumText;
    private RelativeLayout noticeLayout;
    private LinearLayout timeNumLayout;
    private ImageView gradeImage;
    /**
     * Next number startCountdown shows when called without arguments; the constructor sets it to 5
     * and the animation end resets it to 5 before the "GO" step.
     */
    int countdown;
    /**
     * Reloaded from R.anim.scale_time on every startCountdown step; its end listener starts the
     * next step.
     */
    AnimationSet timerAnimation;
    private LinearLayout aboutLayout;
    private RelativeLayout userInfoLayout;

    private ImageView noReadImage;
    private ImageView fragmentNoReadImage;

    /** Whether the GPS sport tab is the one currently shown. */
    private boolean gpsMode = true;



    /**
     * Set only after a getAppInfoNew reply has been parsed without exception; decides whether
     * ACTION_DEVICE_VERSION_OLD re-syncs the badges or shows tipDialog.
     */
    private boolean upgradeChecked = false;


    /**
     * Path of the compressed screenshot written by shareScreenshot, passed to shareDialog on both
     * share paths.
     */
    private String shareImagePath;
    /**
     * Built by shareScreenshot; the upload reply falls back to R.string.wanka_143 when it is null
     * or empty.
     */
    private String shareText;

    MenuAdapter menuAdapter;
    private  boolean ready=true;
    private UpgradeInfo upgradeInfo;
    private VersionUtils versionChecker;
    /**
     * K1MINI device entry, refreshed by checkDeviceUpdate and read by the bracelet menu item to
     * pick a configuration screen; null until that entry exists.
     */
    private DeviceInfo deviceK1mini;
    private int openSettingFlag=-1;
    private int dragWidth = 0;
    /**
     * Title taps are recorded here only when R.bool.call_dragon_by_7_click is true; when the
     * counter calls onThreshold, DebugActivity opens.
     */
    private BurstCounter debugClicker = new BurstCounter(500, 6) {
        @Override
        protected void onThreshold() {
            startActivity(new Intent(MainActivity.this, DebugActivity.class));
        }
    };
    /**
     * Side-menu entries in display order; the ListView position indexes this list and the click
     * switch then branches on titleRes, so actions follow the entry, not its position.
     */
    private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    /**
     * Gets the broadcasts registered in registerActionReceiver through ActionBroadcastReceiver;
     * built in the constructor so it exists before onCreate registers the receiver.
     */
    Handler handler;


    /**
     * Time of the last back press that only showed the exit toast; it starts at 0, so the first
     * press never exits.
     */
    private long lastBackPressTime;
    /**
     * Forwards a points reward to PointRemindActivity only when the marker extra matches and both
     * totalPoints and addPoint are present, -1 being the missing-value default. Called from
     * onCreate and onNewIntent, so an intent reaching the running activity is handled too.
     */
    private void handleStartIntent(Intent intent) {
        try {
            String str = intent.getStringExtra("START_POINTS_REWARD_ACTIVITY");
            if ("START_POINTS_REWARD_ACTIVITY".equals(str)) {
                int totalPoints = intent.getIntExtra("totalPoints", -1);
                int addPoint = intent.getIntExtra("addPoint", -1);
                if (totalPoints != -1 && addPoint != -1) {

                    Intent in = new Intent(this, PointRemindActivity.class);
                    in.putExtra("totalPoints", totalPoints);
                    in.putExtra("addPoint", addPoint);
                    startActivity(in);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. Example: a press at 10000 ms shows the toast and stores
        // 10000; a press at 11500 ms gives 1500, not above 2000, so the else branch runs.
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            Toast.makeText(this,R.string.press_again_exit_app, Toast.LENGTH_SHORT).show() ;
            lastBackPressTime = System.currentTimeMillis();
        } else {

            // Clearing the need flag and setting remindUpgrade lets showUpgradeDialog appear again
            // the next time badges find an upgrade.
            upgradeInfo.setAppNeedUpgrade(false);
            upgradeInfo.setRemindUpgrade(true);
            // clear cached records before leaving
            WeightDao.deleteByUser(1,0);
            MonthCountDao monthCountDao=new MonthCountDao();
            DayCountDao dayCountDao=new DayCountDao();
            monthCountDao.deleteByUser(1,0);
            dayCountDao.deleteByUser(1,0);

            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleStartIntent(intent);
    }

    /**
     * Menu entry pairing a title string resource with an icon drawable; titleRes is also the key
     * of the menu click switch.
     */
    private class MenuItem {
        int titleRes;
        int iconRes;

        public MenuItem(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Builds the menu list and the broadcast handler before the activity is created. The weight
     * entry exists only when App.isOverseasBuild() and the service entry only when
     * App.isLegacyBuild(), so positions after the first three depend on the build.
     */
    public MainActivity() {
        this.menuItems.add(new MenuItem(R.string.item_friend_circle_zhou, R.drawable.main_friends));
        this.menuItems.add(new MenuItem(R.string.item_bracelet_zhou, R.drawable.main_wristband));
        this.menuItems.add(new MenuItem(R.string.item_alarm_clock_zhou, R.drawable.main_alarm));

        if (App.isOverseasBuild()) {
            this.menuItems.add(new MenuItem(R.string.tizhicheng, R.drawable.main_weight));
        }

        if (App.isLegacyBuild()) {
            this.menuItems.add(new MenuItem(R.string.service, R.drawable.main_third_party));
        }

        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each what is compared with the hashCode of an action name; if/else is used
                // because String.hashCode() calls are not compile-time constants and cannot be
                // case labels.
                if (msg.what == "ACTION_NETCONNECT_SUCCESS".hashCode()) {
                    checkDeviceUpdate();
                } else if (msg.what == "ACTION_DEVICE_VERSION_OLD".hashCode()) {
                    // Both branches replace the device list with H1 and L1 entries. Once the
                    // app-info reply has been parsed, the new entries are synced with the update
                    // list and badges redrawn; before that, the tip built by onLeftBtnClick is
                    // shown unless it is already on screen.
                    if(upgradeChecked){
                        upgradeInfo.getDevEntities().clear();
                        DeviceInfo devK1=new DeviceInfo(true,"H1");
                        DeviceInfo devL1=new DeviceInfo(true,"L1");
                        upgradeInfo.putDevEntity(devK1);
                        upgradeInfo.putDevEntity(devL1);
                        syncUpgradeInfo();
                        refreshBadges();
                        return;

                    }else
                    {
                        upgradeInfo.getDevEntities().clear();
                        DeviceInfo devK1=new DeviceInfo(true,"H1");
                        DeviceInfo devL1=new DeviceInfo(true,"L1");
                        upgradeInfo.putDevEntity(devK1);
                        upgradeInfo.putDevEntity(devL1);
                        if (tipDialog != null) {
                            if (tipDialog.isShowing()) {
                            } else {
                                tipDialog.show();
                            }
                        }

                    }
                } else if (msg.what == 0) {
                    requestMessageCount();
                } else if (msg.what == "ACTION_MESSAGE_COME_REFRESH_INTERFACE".hashCode()) {
                    refreshBadges();
                } else if (msg.what == "ACTION_OBTAIN_DEVINFO_SUCCESS".hashCode()) {
                    Log.e("devlog","\u6536\u5230\u4e00\u6761\u8bbe\u5907\u4fe1\u606f\u5e7f\u64ad");
                    if(upgradeInfo!=null){
                        Log.e("devlog","upgradeInfoEntity:"+upgradeInfo.toString());
                    }

                    // This local shadows the deviceK1mini field, so this branch does not change
                    // what the bracelet menu reads.
                    DeviceInfo devK1mini = upgradeInfo.findDevEntity("K1MINI");
                    if(devK1mini!=null){
                        Log.e("devlog__________","devK1mini:"+devK1mini.toString());
                        Log.e("devlog__________","devK1mini:"+devK1mini.getRegion());
                        Log.e("devlog__________","devK1mini:"+devK1mini.getSwVersion());
                    }
                    // For this brand a K1MINI entry with a non-empty region is required; without
                    // one the handler returns before checkDeviceUpdate.
                    if(App.getInstance().isTclBrand()){
                            if (devK1mini == null) {
                                Log.e("devlog","devK1mini=null");
                                return;
                            }else{
                                if(devK1mini.getRegion().equals("")||devK1mini.getRegion().equals("")){
                                    Log.e("devlog","devK1mini!=null,\u4f46\u662f\u503c\u4e3a\u7a7a");
                                    return;

                                }else{
                                    // only "newtcl" devices are accepted for this brand
                                    if((!"".equals(devK1mini.getRegion()))&&(!"".equals(devK1mini.getRegion()))
                                            &&(!devK1mini.getRegion().startsWith("newtcl"))){
                                        // A region not starting with "newtcl", for example
                                        // "english", drops the device: the list is cleared, the
                                        // user's blue address set to "", connection proxy 1 reset
                                        // and a toast shown, and no update check runs.
                                        // "newtcl-Russia" passes.
                                        upgradeInfo.getDevEntities().clear();
                                        App.getInstance().getUserInfo().setBlueAddress("");
                                        DeviceInfo dev = null;
                                        for (DeviceInfo di : upgradeInfo.getDevEntities()) {
                                            if ("K1".equals(di.getModelCode()) || "K1MINI".equals(di.getModelCode())) {
                                                dev = di;
                                            }
                                        }
                                        upgradeInfo.getDevEntities().remove(dev);
                                        BleConnectionManager.getProxy(1).reset();
                                        Log.e("devlog","devK1mini\u4e0d\u662fnewtcl\u4e5f\u4e0d\u662fnewtcl-ru");
                                        Toast.makeText(MainActivity.this,MainActivity.this.getString(R.string.not_moveband),Toast.LENGTH_SHORT).show();
                                        return;

                                    }
                                }
                            }
                    }
                    // Device info accepted, so the server is asked again now that the region is
                    // known.
                    checkDeviceUpdate();
                } else if (msg.what == "ACTION_MODIFY_PASSWORD".hashCode()) {
                    // Calls onResume directly to redraw user info and badges, then confirms the
                    // password change with a toast.
                    onResume();
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.wanka_142), Toast.LENGTH_SHORT).show();

                } else if (msg.what != "gps_continue_sport".hashCode()
                        && msg.what == "ACTION_REFRESH_LOGINER".hashCode()) {
                    // Clears App's cached user, then redraws name, avatar and points from
                    // App.getInstance().getUserInfo().
                    App.getInstance().clearCachedUser();
                    refreshUserInfo();
                }
            }
        };

        // upgradeInfo is taken from App once here and read by every upgrade and badge method
        // below; onCreate adds the running app version to it.
        this.versionChecker = new VersionUtils();
        upgradeInfo = App.getInstance().getUpgradeInfo();

        this.countdown = 5;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dragWidth = getResources().getDisplayMetrics().widthPixels * 2 / 5;

        needShowLoading = false;

        // Only the drag listener is set here; headLayout, used in onProgress, is found by
        // initViews, which runs before any drag can happen.
        initDragLayout();

        initViews();

        // Runs after initViews because restoring the saved tab calls the tab click, which sets
        // titleText and shareButton.
        initTabs();
        loadingDialog = new WaitingDialog(this, false, getString(R.string.wanka_138), null);

        // Must be found before the first refreshBadges in onResume, which sets its visibility.
        newVersionImage = (ImageView) findViewById(R.id.iv_hasNewVersion);
        try{
            // Stores the running version name so the getAppInfoNew reply can compare it with the
            // server's app version.
            upgradeInfo.setNowAppVersion(versionChecker.getVersionName(this));
        }catch (Exception e){
            e.printStackTrace();
        }

        handleStartIntent(getIntent());

        // First upgrade query; ACTION_NETCONNECT_SUCCESS and accepted device info call it again
        // later.
        checkDeviceUpdate();
        // Builds tipDialog ahead of time; the ACTION_DEVICE_VERSION_OLD branch shows it.
        onLeftBtnClick();
        try{
            // the system language changed since the last start: push it to the connected band
            if(!Locale.getDefault().getLanguage().equals(AppSettings.getInstance().getLaughStr())
                    && BleConnectionManager.getProxy(1).isConnected()){
                BleManager.getInstance().getDeviceSender().sendTimeSync(new DateTimePacket());
            }
            // Stored on every start, so the time sync above is sent at most once per language
            // change.
            AppSettings.getInstance().setLaughStr(Locale.getDefault().getLanguage());
        }catch (Exception e){
            e.printStackTrace();
        }
        // Registered once the views exist, since handled broadcasts update them; onDestroy
        // unregisters it.
        registerActionReceiver();
    }

    /**
     * Old-device tip built by onLeftBtnClick; its single button only closes it.
     */
    AlertDialog tipDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerActionReceiver in onCreate; unregistering a receiver that was never
        // registered throws, so the two calls must stay matched.
        unregisterReceiver(actionReceiver);
    }

    /**
     * Builds a fresh tipDialog on each call; its one button has an empty listener, so a tap only
     * closes it.
     */
    public void onLeftBtnClick() {
        this.tipDialog = DialogHelper.buildDialog(this, getString(R.string.MainActivity_tishi),
                getString(R.string.wanka_139),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }, new String[]{getString(R.string.wanka_16)});

    }

    /**
     * Fragments are looked up by tag first because after recreation the fragment manager restores
     * them, and adding new ones would put a second pair into fl_real_content. Both stay in that
     * container; the tab click shows one and hides the other.
     */
    private void initTabs() {
        gpsFragment = (GpsSportFragment) getSupportFragmentManager().findFragmentByTag("gps");
        devFragment = (DevSportFragment) getSupportFragmentManager().findFragmentByTag("dev");

        // If either is missing, both are created and added, so the pair always comes from the same
        // place.
        if(gpsFragment==null||devFragment==null){
            gpsFragment = new GpsSportFragment();
            devFragment = new DevSportFragment();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.fl_real_content, gpsFragment, "gps").
                    add(R.id.fl_real_content, devFragment, "dev")
                    .commit();

        }


        final View gpsTab = ViewUtils.findView(this, R.id.gps_sport_tab);
        final View devTab = ViewUtils.findView(this, R.id.dev_sport_tab);

        // Shared by both tabs: sets the title, share-button icon, gpsMode and the drag layout's
        // ignored views, shows one fragment and hides the other, and marks the chosen tab
        // selected.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int titleRes;
                Fragment nowShow;
                Fragment nowHide;

                View nowSelect;
                View nowUnSelect;
                if (v == gpsTab) {
                    titleRes = R.string.gps_sport;


                    nowShow = gpsFragment;
                    nowHide = devFragment;
                    nowSelect = gpsTab;
                    nowUnSelect = devTab;
                    gpsMode = true;
                    shareButton.setImageDrawable(MainActivity.this.getResources()
                            .getDrawable(R.drawable.analysis_ico));
                    // In GPS mode the map and start/pause controls are added as ignored views of
                    // the drag layout; the device branch removes the same three ids.
                    if (MainActivity.this.dragLayout != null) {
                        MainActivity.this.dragLayout.addIgnoredView(R.id.map_layout);
                        MainActivity.this.dragLayout.addIgnoredView(R.id.control_start_layout);
                        MainActivity.this.dragLayout.addIgnoredView(R.id.pause_stop_layout);
                    }
                } else {
                    titleRes = R.string.dev_sport;

                    nowShow = devFragment;
                    nowHide = gpsFragment;
                    nowSelect = devTab;
                    nowUnSelect = gpsTab;
                    gpsMode = false;
                    shareButton.setImageDrawable(MainActivity.this.getResources()
                            .getDrawable(R.drawable.ico_share));
                    if (dragLayout != null) {
                        dragLayout.removeIgnoredView(R.id.map_layout);
                        dragLayout.removeIgnoredView(R.id.control_start_layout);
                        dragLayout.removeIgnoredView(R.id.pause_stop_layout);
                    }
                    // Resets the device tab's PtrLayout whenever that tab is shown.
                    refreshPtrLayout();
                }

                String language = Locale.getDefault().getLanguage();
                Log.e("language",language);
                // Greek ("el") gets text size 15 before the title is set.
                if(language.equals("el")){
                    titleText.setTextSize(15);
                }
                titleText.setText(titleRes);

                getSupportFragmentManager().beginTransaction()
                        .show(nowShow)
                        .hide(nowHide)
                        .commit();

                nowSelect.setSelected(true);
                nowUnSelect.setSelected(false);
            }
        };

        gpsTab.setOnClickListener(click);
        devTab.setOnClickListener(click);

        // restore the main mode chosen last time
        if (AppSettings.getInstance().getGpsDevMainModeNum() == 1) {
            // Value 1 selects the GPS tab and 2 the device tab; 3 selects no tab and opens
            // ElectronicScaleActivity, and any other value selects none.
            click.onClick(gpsTab);
        } else if (AppSettings.getInstance().getGpsDevMainModeNum() == 2) {
            click.onClick(devTab);
        } else if (AppSettings.getInstance().getGpsDevMainModeNum() == 3) {
            startActivity(new Intent(this, ElectronicScaleActivity.class));
        }

    }

    /**
     * On return from another screen, the device tab's PtrLayout is reset.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshPtrLayout();
    }

    /**
     * Looks the PtrLayout up by id on each call; the null check covers calls made while it is not
     * in the view tree.
     */
    private void refreshPtrLayout() {

        PtrLayout devPtr = (PtrLayout) findViewById(R.id.ptr_layout);
        if (devPtr != null) {
            devPtr.reset();
        }
    }

    private void initDragLayout() {
        // Hides the mode selector and wires the drawer; as drag progress goes from 0 to 1,
        // headLayout fades from opaque to transparent.
        findViewById(R.id.ll_mode_select).setVisibility(View.GONE);

        dragLayout = (DragLayout) findViewById(R.id.dl);

        dragLayout.setDragListener(new DragLayout.DragListener() {

            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onProgress(float progress) {
                ViewCompat.setAlpha(headLayout, 1 - progress);
            }
        });
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll1);
        ll.setOnClickListener(this);

        // Measured unconstrained to get ll1's natural height before layout has run.
        ll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = ll.getMeasuredHeight();
        WindowManager manage = getWindowManager();
        Display display = manage.getDefaultDisplay();
        int heightPix = display.getHeight();
        // Ratio is twice ll1's height over the screen height minus the status bar. Example: 400
        // px, a 1920 px display and a 60 px status bar give 400 / 1860 * 2 ≈ 0.43.
        dragLayout.setScaleRatio((float) (height) / (heightPix - DensityUtil.getStatusBarHeight(this)) * 2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        openSettingFlag=getIntent().getIntExtra("opensetting",-1);
        Log.e("devlog","MainActivity_opensetting:"+openSettingFlag);
        Log.e("devlog_mDragLayout",""+App.getInstance().getSportMode());
        // Sport mode 0 asks for the drawer to be open on return; it is set to -1 so this happens
        // once.
        if(App.getInstance().getSportMode()==0){
            dragLayout.open();
            App.getInstance().setSportMode(-1);
        }


        // User info and upgrade data are refreshed before refreshBadges, which reads both.
        refreshUserInfo();
        syncUpgradeInfo();
        refreshBadges();
        // Message counts are requested only with an XMPP login; the reply is handled in
        // MessageHandler under getMessageCount.
        if (XmppConnectionHolder.getInstance().isLoggedIn()) {
            requestMessageCount();
        }
        // Login type "isOrtheLogin" shows a notice dialog once, then is cleared so later resumes
        // skip it.
        if(AppSettings.getInstance().getLoginType().equals("isOrtheLogin")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.MainActivity_tishi));
            builder.setMessage(getResources().getString(R.string.login_orthe_place));
            builder.setPositiveButton(getResources().getString(R.string.MainActivity_queDing), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            if (builder != null)
                try {
                    // Any exception from showing the dialog is ignored so onResume can go on.
                    builder.show();
                } catch (Exception ignore) {
                }

            AppSettings.getInstance().setLoginType("")  ;

        }
    }

    /**
     * Falls back to the default avatar when no head path is set; the grade icon is chosen by
     * PointsIconUtils from the points.
     */
    private void refreshUserInfo() {
        UserInfo ui = App.getInstance().getUserInfo();
        if (!TextUtils.isEmpty(ui.getHeadpath())) {
            ImageLoaderHelper.displayAvatar(ui.getHeadpath(), headImage);
        }else{
            headImage.setImageDrawable(getResources().getDrawable(R.drawable.default_head_user));

        }

        userNameText.setText(ui.getNick());
        integralText.setText(" " + ui.getPoints());
        gradeImage.setBackgroundResource(PointsIconUtils.getPointsIcon(ui.getPoints()));
    }


    /**
     * Finds the drawer and title views and wires the menu; must run before initTabs and
     * refreshBadges, which use these fields.
     */
    private void initViews() {


        shareButton = (ImageButton) findViewById(R.id.ib_right);

        userInfoLayout = (RelativeLayout) findViewById(R.id.to_user_info_Rlayout);
        noticeLayout = (RelativeLayout) findViewById(R.id.rl_notice_message);

        userNameText = (TextView) findViewById(R.id.user_name_tv);
        integralText = (TextView) findViewById(R.id.user_integral_tv);

        timeNumText=(TextView)findViewById(R.id.tv_time_num);
        timeNumLayout=(LinearLayout)findViewById(R.id.ll_time_num);

        gradeImage = (ImageView) findViewById(R.id.user_grade_image);
        aboutLayout = (LinearLayout) findViewById(R.id.LnL_about);
        aboutLayout.setOnClickListener(this);

        headLayout = findViewById(R.id.head_layout);

        titleText = (TextView) findViewById(R.id.title);

        headImage = (ImageView) findViewById(R.id.iv_bottom);
        menuListView = (ListView) findViewById(R.id.lv);

        menuAdapter = new MenuAdapter(this);

        menuListView.setAdapter(menuAdapter);
        // Branches on the tapped entry's title resource, so each action follows its entry in
        // menuItems whatever the build-dependent order.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                switch (menuItems.get(arg2).titleRes) {
                    case R.string.item_alarm_clock_zhou:
                        Intent alarmIntent = new Intent(MainActivity.this, ClockAndSpaceActivity.class);

                        startActivity(alarmIntent);

                        break;
                    case R.string.item_bracelet_zhou:

                        // With no band connected, the plain configuration screen opens with
                        // body-fat status -1.
                        if (!BleConnectionManager.getProxy(1).isConnected() ) {
                            Intent watchIntent = new Intent(MainActivity.this, WristBandConfiguration.class);
                            App.getInstance().setBodyFatStatus(-1);
                            MainActivity.this.startActivity(watchIntent);

                        } else {
                            // Connected but with no K1MINI entry, or with an empty current
                            // version, nothing opens; only a log line is written.
                            if (deviceK1mini == null) {
                                Log.e("mainactivity", "--devK1mini == null--");


                            }else{

                                if(BleConnectionManager.getProxy(1).isConnected()&&
                                        deviceK1mini.getNowDeviceVersion().trim().equals("")){

                                    Log.e("mainactivity", "--NowDeviceVersion\u4e3a\u7a7a--");

                                }else{
                                    // Russian bands from firmware 1.8 on support body fat measuring
                                    if(Double.valueOf(deviceK1mini.getNowDeviceVersion()) >= 1.8
                                            && deviceK1mini.getRegion().equals("newtcl-Russia")){
                                        // Example: version "1.9" with region "newtcl-Russia"
                                        // passes (1.9 ≥ 1.8) and opens this screen with status 0;
                                        // "1.7", or any other region, takes the else branch with
                                        // -1.
                                        Intent newbodyIntent = new Intent(MainActivity.this, WristBandConfiguration_new.class);
                                        App.getInstance().setBodyFatStatus(0);
                                        MainActivity.this.startActivity(newbodyIntent);

                                    }else{
                                        Intent watchIntent = new Intent(MainActivity.this, WristBandConfiguration.class);
                                        App.getInstance().setBodyFatStatus(-1);
                                        MainActivity.this.startActivity(watchIntent);
                                    }
                                }
                            }

                        }
                        break;
                    case R.string.tizhicheng:
                        Intent wxIntent = new Intent(MainActivity.this, ElectronicScaleActivity.class);
                        startActivity(wxIntent);
                        break;
                    case R.string.item_data_analysis:
                        Intent dataIntent = new Intent(MainActivity.this, AnalysisActivity.class);
                        startActivity(dataIntent);
                        break;
                    case R.string.item_friend_circle_zhou:


                        // Missing credentials or the login id "10000" send the user to the login
                        // screen and close the drawer; only other ids reach the friend circle.
                        String username = AppSettings.getInstance().getLoginUserId();
                        String pwd = AppSettings.getInstance().getLoginPassword();


                        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {

                            Intent loginIntent = new Intent(MainActivity.this, LoginAcitivty.class);
                            startActivity(loginIntent);
                            dragLayout.close();

                        } else {

                            if(username.equals("10000")){
                                Intent loginIntent = new Intent(MainActivity.this, LoginAcitivty.class);
                                startActivity(loginIntent);
                                dragLayout.close();

                            }else {
                                Intent friendIntent = new Intent(MainActivity.this, CircleofFriendsActivity.class);

                                startActivity(friendIntent);

                            }
                        }
                        break;

                    case R.string.service:
                        startActivity(new Intent(MainActivity.this, ThridPartyActivity.class));

                        break;

                    default:
                        break;
                }
            }
        });

        // Notice count text and the two unread dots, all set by refreshBadges.
        noticeText=(TextView)findViewById(R.id.tv_notice_message);
        noReadImage=(ImageView)findViewById(R.id.iv_noread);
        fragmentNoReadImage=(ImageView)findViewById(R.id.iv_fragment_noread);


    }


    /**
     * Dispatches clicks routed to this activity by view id; ll1 and LnL_about are registered as
     * such in this class.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                dragLayout.open();
                break;
            case R.id.ib_right:
                // the GPS tab opens the analysis, the device tab shares a screenshot
                if (gpsMode) {
                    // Passes false when the title reads the GPS sport text and true otherwise; in
                    // GPS mode the tab click has set that title, so it is normally false.
                    boolean isShowDevOrGps = true;
                    if (titleText.getText().toString().equals(getString(R.string.gps_sport))) {
                        isShowDevOrGps = false;
                    }
                    startActivity(new Intent(MainActivity.this
                            , AnalysisActivity.class)
                            .putExtra("isShowDevOrGps", isShowDevOrGps));
                } else {
                    // Sharing writes an image file, so without mounted external storage only a
                    // toast is shown.
                    if (!ShareDialog.isExternalStorageMounted()) {
                        Toast.makeText(this, R.string.not_sd_card, Toast.LENGTH_SHORT).show();
                    } else {
                        // Created once and reused; shareScreenshot depends on it, since it is only
                        // called from this dialog's listener.
                        if (shareDialog == null) {
                            shareDialog = new ShareDialog(this);
                            shareDialog.setShareListener(new ShareDialog.OnShareClickListener() {

                                @Override
                                public void onShare() {
                                    shareScreenshot();
                                }
                            });
                        }
                        shareDialog.show();

                    }
                }
                break;
            case R.id.LnL_about:
                // Opens SetsAboutActivity with the upgrade data and this type code.
                openAbout(43682);
                break;
            case R.id.ll1:

                String loginID=AppSettings.getInstance().getLoginUserId();
                // The login id "10000" is sent to the login screen; FLAG_ACTIVITY_SINGLE_TOP
                // reuses a login screen already on top.
                if(loginID.equals("10000")){

                    Intent loginIntent = new Intent(MainActivity.this, LoginAcitivty.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(loginIntent);
                    dragLayout.close();
                }else{
                    startActivity(new Intent(MainActivity.this, UserInfoActivity.class));
                }

                break;

            case R.id.title:
                // Taps count toward the debug screen only when this boolean resource is true.
                if (getResources().getBoolean(R.bool.call_dragon_by_7_click))
                    debugClicker.record();
                break;

            case 56655665:

                // Asks whichever tab fragment is resumed to capture its map snapshot or chart.
                GpsSportFragment gpsSportFragment = (GpsSportFragment) getSupportFragmentManager().findFragmentByTag("gps");
                if (gpsSportFragment != null && gpsSportFragment.isResumed()){
                    gpsSportFragment.captureMapSnapshot();
                }

                DevSportFragment devSportFragment = (DevSportFragment) getSupportFragmentManager().findFragmentByTag("dev");
                if (devSportFragment != null && devSportFragment.isResumed()){
                    devSportFragment.captureChart();
                }
                break;

        }

    }

    /**
     * Screenshots the device tab's content and shares it. In the China region the local image is
     * shared at once; elsewhere the PNG is uploaded and MessageHandler finishes the share when a
     * link comes back. loadingDialog stays up until one of these paths dismisses it.
     */
    public void shareScreenshot() {

        JSONObject object = new JSONObject();
        loadingDialog.show();

        DevSportFragment devSportFragment = (DevSportFragment) getSupportFragmentManager().findFragmentByTag("dev");
        if (devSportFragment != null) {
            View view = devSportFragment.getView().findViewById(R.id.ptr_content_layout);

            view.setDrawingCacheEnabled(true);
            // A null drawing cache ends the share with an error toast.
            Bitmap bitmap = view.getDrawingCache();
            if (bitmap == null) {
                loadingDialog.dismiss();
                Toast.makeText(MainActivity.this, getString(R.string.wanka_140), Toast.LENGTH_SHORT).show();
            } else {
                // draw the screenshot on a white background
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                // RGB_565 has no alpha, so the white fill drawn first makes transparent areas
                // white instead of black.
                Canvas canvas = new Canvas(bitmap2);
                canvas.drawRGB(255, 255, 255);
                Paint paint = new Paint();
                canvas.drawBitmap(bitmap, 0, 0, paint);

                view.setDrawingCacheEnabled(false);
                // The file is written from the white-backed copy; its path is kept for both share
                // paths.
                shareImagePath = ImageUtils.compressToPath(bitmap2);
                view.setDrawingCacheEnabled(false);

                String sharetextString0 = getResources().getString(R.string.wanka_141);
                Log.e("devlog_share\u5185\u5bb9:","sharetextString0:"+sharetextString0);
                Log.e("devlog_share\u5185\u5bb9:","sharetextString1:"+devSportFragment.getDistanceText());
                Log.e("devlog_share\u5185\u5bb9:","sharetextString2:"+devSportFragment.getSleepSumText());


                String distanceText=devSportFragment.getDistanceText();
                String sleepSumText=devSportFragment.getSleepSumText();
                String language = Locale.getDefault().getLanguage();
                Log.e("language",language);
                // these languages use a decimal comma
                if(language.equals("bg")||language.equals("ru")||language.equals("cs")||language.equals("hu")||language.equals("hr")||language.equals("pl")||language.equals("tr")){
                    // Example: "12.5" becomes "12,5"; the texts are read again from the fragment
                    // for the replacement.
                    distanceText=devSportFragment.getDistanceText().replace(".",",");
                    sleepSumText=devSportFragment.getSleepSumText().replace(".",",");
                }

                // wanka_141 takes the distance and sleep texts as format arguments.
                shareText = getString(R.string.wanka_141, distanceText, sleepSumText);

                Log.e("devlog_share\u5185\u5bb9:", "sharetextString:" + shareText);
                if (shareText == null || shareText.equals("")) {
                    shareText = getString(R.string.wanka_143);
                }
                // China region shares the text with an empty link and the local image, then closes
                // both dialogs; no upload is made.
                if (App.isChinaRegion()) {
                    Log.e("devlog_share\u5185\u5bb9:", "sharetextString:" + shareText);
                    shareDialog.shareContent(shareText, "", shareImagePath);
                    loadingDialog.dismiss();
                    shareDialog.cancel();
                } else {
                    // upload the picture first, the share link comes back in the handler
                    try {
                        // Upload metadata: type 5, a .jpg suffix, the user's nick and login id,
                        // deep and light sleep hours, and whether the sport goal was reached.
                        object.put("type", 5);
                        object.put("suffix", ".jpg");
                        object.put("nickname", App.getInstance().getUserInfo().getNick());
                        object.put("username", App.getLoginUserId());
                        object.put("deepSleepLen", devSportFragment.getDeepSleepHours());
                        object.put("lightSleepLen", devSportFragment.getLightSleepHours());
                        object.put("goal", devSportFragment.isSportGoalReached());
                        Bitmap bitmap1 = BitmapFactory.decodeFile(shareImagePath);

                        // The image is decoded back from the compressed file and sent as PNG
                        // bytes; MessageHandler handles the reply under uploadSharePhotoByte.
                        new FragmentRequestTask().execute(object.toString(), BitmapUtils.toPngBytes(bitmap1), "uploadSharePhotoByte");


                        // Recycled once toPngBytes has produced the bytes.
                        bitmap1.recycle();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Side-menu adapter; row count and contents come from menuItems, and notifyDataSetChanged in
     * refreshBadges redraws its dots.
     */
    class MenuAdapter extends ViewHolderAdapter {
        private LayoutInflater inflater;

        @Override
        public ViewHolder createViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void bindViewHolder(ViewHolder holder, int position) {
            bindItemView((ItemViewHolder) holder, position);
        }

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return menuItems.size();
        }


        public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.item_mianactivity_item,
                    parent, false));
        }

        public void bindItemView(ItemViewHolder holder, int position) {
            MenuItem obj = menuItems.get(position);

            boolean hasNoReadItem = false;
            // the friend circle entry shows a badge for unread messages
            if (obj.titleRes == R.string.item_friend_circle_zhou && XmppConnectionHolder.getInstance().isLoggedIn()) {
                // Any unread friend chat message or unread relation message turns this row's dot
                // on.
                int count = ChatMessageDao.countUnreadByDestType(1) + UserRelationStore.countUnreadMessages();
                if (count != 0)
                    hasNoReadItem = true;

            }
            holder.noReadView.setVisibility(hasNoReadItem ? View.VISIBLE : View.GONE);
            holder.titleView.setText(obj.titleRes);
            holder.iconView.setImageResource(obj.iconRes);
        }
    }

    private static class ItemViewHolder extends ViewHolder {
        private final ImageView iconView;
        private final TextView titleView;
        private final ImageView noReadView;

        public ItemViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.imageview);
            titleView = (TextView) view.findViewById(R.id.textView1);
            noReadView = (ImageView) view.findViewById(R.id.iv_noread);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }

    ActionBroadcastReceiver actionReceiver;

    /**
     * The actions registered here are the names whose hash codes the constructor's handler
     * compares against.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOGIN_MESSAGE");
        filter.addAction("ACTION_MESSAGE_COME_REFRESH_INTERFACE");
        filter.addAction("ACTION_OBTAIN_DEVINFO_SUCCESS");
        filter.addAction("ACTION_MODIFY_PASSWORD");
        filter.addAction("gps_continue_sport");
        filter.addAction("ACTION_NETCONNECT_SUCCESS");
        filter.addAction("ACTION_DEVICE_VERSION_OLD");
        filter.addAction("ACTION_REFRESH_LOGINER");
        actionReceiver = new ActionBroadcastReceiver(handler);
        registerReceiver(actionReceiver, filter);
    }


    /**
     * Gathers what the server needs: the region from the K1MINI entry, replaced by the K1 entry's
     * when both exist, the scale's UART name and the app type from isTclBrand(). It also refreshes
     * the deviceK1mini field for the bracelet menu. Without a network connection nothing is sent.
     */
    public void checkDeviceUpdate() {


        DeviceInfo devK1 = upgradeInfo.findDevEntity("K1");

        deviceK1mini = upgradeInfo.findDevEntity("K1MINI");
        DeviceInfo devScale=upgradeInfo.findDevEntity("SCALE");

        if(deviceK1mini!=null)
            Log.e("devlog--update","devK1mini\u7684\u4fe1\u606f:"+deviceK1mini.toString());
        else
            Log.e("devlog--update","devK1mini = null");

        String uartName="";
        String region="";
        if(devScale!=null)
            uartName=devScale.getUartName();

        if(deviceK1mini!=null){
            region = deviceK1mini.getRegion();
            Log.e("devlog--update",region);
        }

        // Example: K1MINI region "a" and K1 region "b" send "b"; with neither entry the region
        // stays "".
        if(devK1!=null)
            region=devK1.getRegion();

        String appType=App.isTclBrand()?"newtcl":"english";

        if(NetworkUtils.isNetworkConnected()){
            uploadAppInfo(appType, region, uartName);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Asks for the notice count of the logged-in user; MessageHandler stores the reply and redraws
     * badges.
     */
    public void requestMessageCount() {
        try {
            JSONObject object = new JSONObject();
            object.put("username", App.getLoginUserId());
            new FragmentRequestTask().execute(object.toString(), "getMessageCount");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Handles replies by name hash: getMessageCount, getAppInfoNew and uploadSharePhotoByte; other
     * messages get only the super call.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == "getMessageCount".hashCode()) {
                Log.d("rd62", "s");
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // Stored in AppSettings because refreshBadges reads the count from there.
                    int receiveNoticeNum = jsonObject.getInt("count");
                    AppSettings.getInstance().setNoticeNum(receiveNoticeNum);
                    refreshBadges();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == "getAppInfoNew".hashCode()) {
                try {
                    // The list is rebuilt on each reply, so entries from an earlier reply do not
                    // linger.
                    upgradeInfo.getUpdateEntities().clear();
                    JSONArray jsonArray = new JSONArray(msg.obj.toString());
                    Log.e("netlog", "result11111111=" + jsonArray.toString());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        UpdateEntity updateEntity = new UpdateEntity(jsonArray.getJSONObject(i), 1);
                        upgradeInfo.getUpdateEntities().add(updateEntity);

                        // Only platform 1 entries are compared with the running app version; all
                        // entries stay in the list for syncUpgradeInfo.
                        if (updateEntity.getPlatform() == 1) {

                            upgradeInfo.checkAppNeedUpgrade(updateEntity.getVersion(), upgradeInfo.getNowAppVersion());

                            if (upgradeInfo.isAppNeedUpgrade()) {
                                // A '#' in the description marks a line break.
                                upgradeInfo.setAppUpdateInfo(updateEntity.getVersionDescrib().replaceAll("#", "\n"));
                                upgradeInfo.setAppUpdateTime(updateEntity.getPublishDate());
                                // Size divided by 1024 and rounded to one decimal: 3000 gives
                                // 2.9296875, times 10 is 29.29…, which rounds to 29, so "2.9".
                                double size = jsonArray.getJSONObject(i).getDouble("size");
                                upgradeInfo.setAppFileSize(String.valueOf(Math.round(size / 1024 * 10) / 10.0));

                            }
                        }
                    }
                    // Device updates are copied onto device entries before deciding whether badges
                    // need redrawing.
                    syncUpgradeInfo();
                    if (upgradeInfo.isAppNeedUpgrade() || upgradeInfo.hasUpgradeAvailable()) {
                        refreshBadges();
                    }
                    // Reached only when parsing succeeded; an exception leaves the flag unchanged.
                    upgradeChecked = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == "uploadSharePhotoByte".hashCode()) {
                // Replies that arrive after loadingDialog has been dismissed are ignored.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    Log.d("netlog", "msg.tostring=" + msg.toString());
                    // A null reply or "500" shows the timeout toast, and "time_out" shows nothing.
                    // Only a reply containing "http" (an http: or https: link) is used as the share link.
                    if (msg.obj == null || msg.obj.toString().equals("500")) {
                        Toast.makeText(MainActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("time_out")) {

                    } else {
                        if (msg.obj.toString().indexOf("http") != -1) {
                            shareDialog.cancel();
                            Log.i("netlog", msg.toString());
                            if (shareText == null || shareText.equals("")) {
                                shareText = getString(R.string.wanka_143);
                            }
                            shareDialog.shareContent(shareText, msg.obj.toString(), shareImagePath);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies MessageHandler for the base activity's createHandler hook.
     */
    @Override
    protected Handler createHandler() {
        return new MessageHandler();
    }

    /**
     * For each server update entry, copies version, description and tag onto the matching device
     * entry and lets that entry compare versions. K1 matches platformCode 2 or platform 4, K1MINI
     * platformCode 3 or platform 5, SCALE platform 7. When several entries match one device, the
     * last one wins; an empty list changes nothing.
     */
    private void syncUpgradeInfo() {
        for (UpdateEntity ent : upgradeInfo.getUpdateEntities()) {
            DeviceInfo devK1 = upgradeInfo.findDevEntity("K1");
            DeviceInfo devK1Mini = upgradeInfo.findDevEntity("K1MINI");
            DeviceInfo devScale = upgradeInfo.findDevEntity("SCALE");

            if (devK1 != null) {
                if (ent.getPlatformCode() == 2 || ent.getPlatform() == 4) {
                    devK1.setNewDeviceVersion(ent.getVersion().trim());
                    // The tag is the new version with '#' turned into newlines.
                    devK1.setDeviceTag(devK1.getNewDeviceVersion().replaceAll("#", "\n"));
                    devK1.setUpdateInfoForWeb(ent.getVersionDescrib().trim());


                    devK1.checkServerVersion(devK1.getNewDeviceVersion());
                    devK1.compareAppVersion(ent.getAppVersion());

                }
            }
            if (devK1Mini != null) {
                if (ent.getPlatformCode() == 3 || ent.getPlatform() == 5) {
                    devK1Mini.setNewDeviceVersion(ent.getVersion().trim());
                    devK1Mini.setDeviceTag(devK1Mini.getNewDeviceVersion().replaceAll("#", "\n"));
                    devK1Mini.setUpdateInfoForWeb(ent.getVersionDescrib().trim());

                    devK1Mini.checkServerVersion(devK1Mini.getNewDeviceVersion());
                    devK1Mini.compareAppVersion(ent.getAppVersion());
                }
            }
            if (devScale != null) {
                if (ent.getPlatform() == 7) {
                    devScale.setNewDeviceVersion(ent.getVersion().trim());
                    devScale.setDeviceTag(devScale.getNewDeviceVersion().replaceAll("#", "\n"));
                    devScale.setUpdateInfoForWeb(ent.getVersionDescrib().trim());

                    devScale.checkServerVersion(devScale.getNewDeviceVersion());
                    devScale.compareAppVersion(ent.getAppVersion());
                }
            }


        }
    }

    /**
     * Redraws the menu row dots, the notice count, the unread dot and the new-version mark, and
     * opens the upgrade dialog when an upgrade is known.
     */
    private void refreshBadges() {

        menuAdapter.notifyDataSetChanged();
        if (XmppConnectionHolder.getInstance().isLoggedIn()) {
            int receiveNoticeNum = AppSettings.getInstance().getNoticeNum();
            int systemNoticeNum = receiveNoticeNum;
            int noticeNum = SystemNoticeDao.countUnread();
            int allNotice = SystemNoticeDao.countAll();
            int messageMum = ChatMessageDao.countUnreadByDestType(2);
            // Server count minus stored notices, plus stored unread notices, plus unread
            // dest-type-2 chat messages. Example: 10 − 6 + 2 + 3 = 9, shown as "9"; 99 or more
            // shows "99+", zero or less shows nothing.
            int allNoReadNum = systemNoticeNum - allNotice + noticeNum + messageMum;

            if (allNoReadNum <= 0) {
                noticeText.setText("");
            } else if (allNoReadNum < 99) {
                noticeText.setText("" + allNoReadNum);
            } else {
                noticeText.setText("99+");
            }
            // noReadImage is hidden on this path; fragmentNoReadImage carries the combined dot.
            noReadImage.setVisibility(View.GONE);

            int friendMum = ChatMessageDao.countUnreadByDestType(1) + UserRelationStore.countUnreadMessages();
            int hasNoReadSize = allNoReadNum + friendMum;
            // Friend messages count toward the dot but not toward the notice text.
            if (hasNoReadSize > 0 || upgradeInfo.isAppNeedUpgrade() || upgradeInfo.hasUpgradeAvailable())
                fragmentNoReadImage.setVisibility(View.VISIBLE);
            else
                fragmentNoReadImage.setVisibility(View.GONE);

        } else {

            // Without an XMPP login only upgrade state decides the dot, and the notice text is
            // cleared.
            if (upgradeInfo.isAppNeedUpgrade() || upgradeInfo.hasUpgradeAvailable())
                fragmentNoReadImage.setVisibility(View.VISIBLE);
            else
                fragmentNoReadImage.setVisibility(View.GONE);

            noticeText.setText("");
        }

        if (upgradeInfo.isAppNeedUpgrade() || upgradeInfo.hasUpgradeAvailable()) {
            newVersionImage.setVisibility(View.VISIBLE);
            try {
                // showUpgradeDialog opens at most once until remindUpgrade is set again, for
                // example by the exit path of onBackPressed.
                showUpgradeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            newVersionImage.setVisibility(View.GONE);

        }

    }

    /**
     * remindUpgrade is cleared before showing, so repeated refreshBadges calls do not stack
     * dialogs. If the first device entry has an empty current version, the message changes and
     * only one button is offered; otherwise two. The positive button opens SetsAboutActivity, and
     * the dialog cannot be closed by back or by touching outside it.
     */
    private void showUpgradeDialog(){
        if(upgradeInfo.isRemindUpgrade()){
            upgradeInfo.setRemindUpgrade(false);
            String msg= getString(R.string.wanka_144);
            boolean isResetDev=false;
            try{
                if(upgradeInfo.getDevEntities().size()>0){
                    DeviceInfo devInfo=upgradeInfo.getDevEntities().get(0);
                    if(devInfo!=null&&devInfo.isNowVersionEmpty()){
                        msg=getString(R.string.wanka_145);
                        isResetDev=true;
                    }
                }
            }catch (Exception e){
            e.printStackTrace();
        }
            AlertDialog buide;
            if(isResetDev){
                buide= DialogHelper.buildDialog(this, null,
                        msg,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    openAbout(43681);
                                }
                                dialogInterface.dismiss();
                            }
                        }, new String[]{getString(R.string.wanka_146)});
            }else{
                buide= DialogHelper.buildDialog(this, null,
                        msg,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    openAbout(43681);
                                }
                                dialogInterface.dismiss();
                            }
                        }, new String[]{getString(R.string.wanka_146),getString(R.string.wanka_147)});
            }
            buide.setCancelable(false);
            buide.setCanceledOnTouchOutside(false);
            buide.show();

        }
    }

    /**
     * startActivity sits in finally, so the screen opens even if putting the extras throws.
     */
    private void openAbout(int type) {
        Intent intent = new Intent(this, SetsAboutActivity.class);
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("UpgradeInfoEntity", upgradeInfo);
            bundle.putInt("UPGRADE_TYPE", type);
            intent.putExtras(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            startActivity(intent);

        }
    }

    /**
     * Sends app type, region and scale UART name as appLog, versionLog and scaleLog; the reply is
     * handled under getAppInfoNew.
     */
    private void uploadAppInfo(String appLog, String versionLog, String scaleLog) {
        JSONObject object = new JSONObject();

        try {
            object.put("appLog", appLog);
            object.put("versionLog", versionLog);
            object.put("scaleLog", scaleLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("\u6536\u5230netlogger", object.toString());
        new FragmentRequestTask().execute(object.toString(), "getAppInfoNew");


    }
    /**
     * Without arguments each call shows countdown and decrements it, and the animation end calls
     * again while it is above 0; at 0 it resets to 5 and shows "GO" once, whose end hides the
     * overlay. From 5 this shows 5, 4, 3, 2, 1, GO. A call with a string shows only that string
     * once.
     */
    public void startCountdown(final String...str){
        timeNumLayout.setVisibility(View.VISIBLE);
        // Consumes every touch, so views under the overlay get none while it is shown.
        timeNumLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        timerAnimation = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.scale_time);

        if(str.length>0){
            timeNumText.setText(str[0]);
        }
        else{
            timeNumText.setText(countdown+"");
            countdown--;
        }
        timerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(str.length>0){
                    timeNumLayout.setVisibility(View.GONE);
                    return;
                }
                if(countdown>0){
                    startCountdown();
                }
                else{
                    countdown=5;
                    startCountdown("GO");

                }
            }
        });

        timeNumText.setAnimation(timerAnimation);


    }
}
