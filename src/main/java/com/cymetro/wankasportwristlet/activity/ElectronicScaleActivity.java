/*
 * Shows the current family member's weight and body-fat readings from a Bluetooth scale and drives
 * the scale's connection UI. A high-priority broadcast receiver takes scale, family, adapter and
 * clock events. It sends body-fat records to handleBodyFat, to a report dialog queued through
 * messageHandler, or to a debounced chart refresh. updateBleStatus derives bleStatus from BLE
 * support, adapter state, binding and the connection proxy, and the click and pull-to-refresh
 * handlers use that status to reconnect, open settings or start pairing. messageHandler is paused
 * in onPause and flushed at the end of onResume, so reports that arrive while the screen is hidden
 * are shown when it returns.
 */
package com.cymetro.wankasportwristlet.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.common.util.SettingsLauncher;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.RecordAnalysisActivity;
import com.cymetro.wankasportwristlet.activity.bluetoothcheng.BluetoothSearchChengActivity;
import com.cymetro.wankasportwristlet.activity.bluetoothcheng.VerificationCodeChengActivity;
import com.cymetro.wankasportwristlet.activity.scale.claim.ClaimDataActivity;
import com.cymetro.wankasportwristlet.activity.scale.claim.MemberChooseDialog;
import com.cymetro.wankasportwristlet.activity.scale.family.MemberListActivity;
import com.cymetro.wankasportwristlet.activity.scale.family.ModifyMemberInfoActivity;
import com.cymetro.wankasportwristlet.activity.scale.family.NotShoeDialogFragment;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.upload.UploadService;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.BufferedHandler;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.EmptyHooks;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.NetworkUtils;
import com.cymetro.wankasportwristlet.util.WeightFormatter;
import com.cymetro.wankasportwristlet.view.BrokenLineChartView;
import com.cymetro.wankasportwristlet.view.CircleImageView;
import com.cymetro.wankasportwristlet.view.RoundView;
import com.cymetro.wankasportwristlet.view.ScaleView;
import com.cymetro.wankasportwristlet.view.SwipeRefreshLayout;
import com.cymetro.wankasportwristlet.wankahessian.HessianThreadHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the listener for the member-choose dialog, for pull-to-refresh and for the
 * touch-refresh toggle. Those callbacks are onMemberSelected, onRefresh and onRefreshEnabled.
 */
public class ElectronicScaleActivity extends BaseActivity implements
        View.OnClickListener, MemberChooseDialog.OnMemberSelectListener, SwipeRefreshLayout.OnRefreshListener,SwipeRefreshLayout.OnTouchRefreshListener {
    /**
     * Key for the scale's entry in AppSettings' stored Bluetooth addresses and for its proxy in
     * BleConnectionManager. Every binding and connect check in this class passes it.
     */
    private static final int TYPE_SCALE = 3;
    /**
     * The what code for a pending body-fat report in messageHandler. It is only compared against
     * msg.what here.
     */
    private static final int MSG_PERSONAL_BODYFAT = 10086100;

    private long lastRefreshTime;

    boolean refreshEnabled = true;

    SwipeRefreshLayout refreshLayout;

    private ScalesMainLayout mainLayout;
    CircleImageView avatarView;
    TextView userNameView;
    RoundView roundView;
    BrokenLineChartView lineChartView;

    private View bleStateLayout;
    private TextView weightSmallView;
    Button weightHintButton;
    ImageView bleConnectIcon;
    TextView bleStatusView;
    TextView stateView;
    TextView connectOkView;
    TextView undistributeView;
    ScaleView scaleView;
    private TextView titleView;

    String sharePhotoPath;// 分享图片路径
    ShareDialog shareDialog;

    /**
     * Created in initViews. It carries only the debounced chart-refresh message posted by
     * scheduleChartRefresh.
     */
    private Handler uiHandler;
    private WaitingDialog loadingDialog;
    /**
     * Delivers body-fat report messages. It is paused in onPause and flushed in onResume, so a
     * report that arrives while the screen is hidden is shown later instead of over another
     * screen.
     */
    private BufferedHandler messageHandler = new BufferedHandler() {

        @Override
        protected boolean shouldQueue(Message msg) {
            // Before a new report message is accepted, every earlier report still held in pending
            // is removed. At most one older report survives from earlier calls, so two reports
            // received while paused do not stack two dialogs.
            switch (msg.what) {
                case MSG_PERSONAL_BODYFAT: {// 体重 体脂报告
                    // 清除未处理的报告
                    for (int i = 0; i < pending.size(); i++) {
                        if (pending.get(i).what == msg.what) {
                            pending.remove(i);
                            // Stepping the index back after a removal rechecks the element that
                            // slid into slot i. Without it, two adjacent report messages would
                            // leave the second one behind.
                            i--;
                        }
                    }
                    break;
                }
            }
            // Every message is accepted, whatever its code.
            return true;
        }

        @Override
        protected void dispatch(Message msg) {
            switch (msg.what) {
                case MSG_PERSONAL_BODYFAT: {// 体重 体脂报告
                    // 以弹窗形式显示报告
                    MemberChooseDialog.showOrUpdate(getFragmentManager(),
                            (BodyFatRecord) msg.obj);
                    // Clearing the App-level record stops onCreate from posting the same report
                    // again the next time the activity is created.
                    App.getInstance().setBodyFatInfo(null);
                    break;
                }

            }
        }
    };

    /**
     * Assigned in initViews from BleManager. onResume adds bleCallback to it and onDestroy removes
     * it again, so initViews must have run before either.
     */
    BleConnectionManager bleDevice = null;
    /**
     * Handles scale, family, Bluetooth-adapter, date and time broadcasts, not only date and time.
     * It is registered with priority 1000 in registerReceivers and unregistered in onDestroy.
     */
    private final BroadcastReceiver dateTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            EmptyHooks.onStop("action=" + action);

            if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                refreshWeekRecords();
            } else if ("ACTION_GATT_BODYFATINFO_NOTIFY_UI".equals(action)) {
                // abortBroadcast keeps an ordered broadcast from reaching lower-priority
                // receivers; the high filter priority puts this receiver first in line.
                abortBroadcast();
                LogHelper.pp("接收到体脂数据");
                BodyFatRecord data=(BodyFatRecord) intent
                        .getSerializableExtra("bodyFat");
                // The record's flag picks the handling. Flag 0 goes through handleBodyFat, 1 only
                // updates the unassigned-days badge, 2 queues the report dialog, and 10 refreshes
                // the chart when the record belongs to the current member. Any other flag is
                // ignored.
                switch (data.getFlag()) {
                    case 0: {//体脂数据
                        handleBodyFat(data);
                        break;
                    }
                    case 1: {
                        showUndistributeCount(WeightDao.countFlaggedDays());
                        break;
                    }
                    case 2: {

                        // Sent through messageHandler rather than shown directly, so the dialog
                        // waits for onResume if the activity is paused.
                        messageHandler.obtainMessage(
                                MSG_PERSONAL_BODYFAT, data)
                                .sendToTarget();
                        break;
                    }
                    case 10: {
                        FamilyMember curMember = MemberStore.getCurrentMember();
                        // Both owner id and owner type must match. The same id with a different
                        // type counts as another member and causes no refresh.
                        if (data.getOwner() == curMember.getUserId()
                                && data.getOwnerType() == curMember
                                .getUserType()) {
                            scheduleChartRefresh();
                        }
                        break;
                    }
                }

            } else if ("com.wanka.bluetooth.ACTION_GATT_BODYFATINFO".equals(action)) {
            } else if ("ACTION_FAMILY_CHANGE".equals(action)) {
                // Reloads name, avatar, badge and chart for whoever is now the current member.
                refreshUserInfo();
            } else if ("ACTION_CHENG_INTENT_BLUECONNSUCCESS".equals(action)) {//连接成功
                stateView.setVisibility(View.GONE);
                // The success animation runs only on a transition into the connected state. A
                // repeated success broadcast while already connected only hides stateView.
                if (bleStatus != BLE_STATE_CONNECTED) {
                    bleStatus = BLE_STATE_CONNECTED;
                    showConnectSuccess();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                updateBleStatus();
            } else if ("ACTION_CHENG_DIF_HOME_RECON_PAIR".equals(action)) {
                startActivity(new Intent(ElectronicScaleActivity.this,
                        VerificationCodeChengActivity.class));
            } else if (AppConfig.finishScaleAction.equals(action)) {
                finish();
            } else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // A clock or zone change alters which day counts as today. refreshUserInfo
                // re-queries using the new date.
                refreshUserInfo();
            }
        }
    };
    /**
     * True until the first refreshChartsAndWeight run. It is passed to the round view, scale view
     * and chart as their first-load or waiting flag.
     */
    private boolean firstLoad = true;

    /**
     * Of these callbacks, only connecting and disconnected recompute the status UI. The connected
     * state is shown from the connect-success broadcast in dateTimeReceiver.
     */
    private BleConnectionManager.ProxyListener bleCallback = new BleConnectionManager.ProxyListener() {

        @Override
        public void onDeviceFound(BleConnectionManager proxy,
                                  BluetoothDevice device) {
            EmptyHooks.onStart("bleDeviceFound");
        }

        @Override
        public void onConnected(BleConnectionManager proxy) {
            EmptyHooks.onStart("deviceConnectOk");
        }

        @Override
        public void onConnecting(BleConnectionManager proxy) {
            EmptyHooks.onStart("deviceConnecting");
            updateBleStatus();
        }

        @Override
        public void onDisconnected(BleConnectionManager proxy) {
            EmptyHooks.onStart("deviceDisconnected");
            updateBleStatus();
        }

        @Override
        public void onDataReceived(BleConnectionManager proxy, byte[] data) {
            EmptyHooks.onStart("didRecvDataFromDevice");
        }

        @Override
        public void onWriteDone(BleConnectionManager proxy, boolean success) {

        }

        @Override
        public void onTimeout(BleConnectionManager proxy) {

        }
    };

    /**
     * Possible values of bleStatus. updateBleStatus, onResume and the connect-success broadcast
     * set it; the stateView click, onRefresh and onRefreshEnabled read it.
     */
    private static final int BLE_STATE_UNKNOWN = 0;
    private static final int BLE_STATE_OFF = 1;
    private static final int BLE_STATE_UNBIND = 2;
    private static final int BLE_STATE_DISCONNECTED = 3;
    private static final int BLE_STATE_CONNECTING = 4;
    private static final int BLE_STATE_CONNECTED = 5;
    int bleStatus = BLE_STATE_UNKNOWN;

    final int delay = 500;
    boolean active = true;

    @Override
    protected void onPause() {
        super.onPause();
        refreshLayout.setRefreshing(false);
        messageHandler.pause();
    }

    @Override
    public void setTitle(String titleId) {
        titleView.setText(titleId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_scale);
        needShowLoading = false;
        loadingDialog = new WaitingDialog(this,
                false, getString(R.string.wanka_138), null);
        initViews();
        // Opens the login screen with request code 3 when App.isDefaultUser() is false.
        // onActivityResult finishes this activity whenever a result code of 3 comes back.
        if (!App.isDefaultUser()) {
            Intent intent = new Intent(this, LoginAcitivty.class);
            intent.putExtra("intent_send_data", 3);
            startActivityForResult(intent, 3);
        }
        // A record stored in App before this activity existed is posted as a report. dispatch
        // clears it once the report is shown.
        if (App.getInstance().getBodyFatInfo() != null) {
            messageHandler.obtainMessage(MSG_PERSONAL_BODYFAT,
                    App.getInstance().getBodyFatInfo()).sendToTarget();
        }
        refreshUserInfo();
        registerReceivers();
    }

    /**
     * One filter covers every action. Its priority of 1000 ranks this receiver first for ordered
     * broadcasts, which the abortBroadcast call for the body-fat UI action depends on.
     */
    private void registerReceivers() {
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.wanka.bluetooth.ACTION_GATT_BODYFATINFO");
        intentFilter.addAction("ACTION_FAMILY_CHANGE");
        intentFilter.addAction("ACTION_CHENG_INTENT_BLUECONNSUCCESS");
        intentFilter.addAction("ACTION_INTENT_CHENG_BLUECONNFAILES");
        intentFilter.addAction(AppConfig.finishScaleAction);
        intentFilter.addAction("ACTION_GATT_BODYFATINFO_NOTIFY_UI");
        intentFilter
                .addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        intentFilter.addAction("ACTION_CHENG_DIF_HOME_RECON_PAIR");
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.setPriority(1000);
        registerReceiver(dateTimeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dateTimeReceiver);
        // Drops the callback added in initViews and onResume, so the proxy stops calling into the
        // destroyed activity.
        bleDevice.removeListener(bleCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1002 is the claim-data screen opened by onTitleClick. An OK result starts a
        // type-10 upload and redraws the chart.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1002:
                    UploadService.startTypeUpload(10);
                    scheduleChartRefresh();
                    break;
                default:
                    break;
            }
        }
        // Checked apart from the request code: any child returning result code 3 closes this
        // screen, which matches the login request in onCreate.
        if (resultCode == 3){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a scale address is stored and hasChengCode() reports true, the verification screen
        // opens on every resume.
        if (!AppSettings.getInstance()
                .getBluetoothAddress(TYPE_SCALE).equals("")) {
            if (AppSettings.getInstance().hasChengCode()) {
                startActivity(new Intent(this, VerificationCodeChengActivity.class));
            }
        }

        showUndistributeCount(WeightDao.countFlaggedDays());
        bleDevice.addListener(bleCallback);
        // When the proxy is already connected, the status checks are skipped and the connected
        // state is shown at once. Setting bleStatus here keeps a later success broadcast from
        // replaying the animation.
        if (bleDevice.isConnected()) {
            hideConnectingState();
            bleStatusView.setVisibility(View.VISIBLE);
            showBleConnectedState(true);
            bleStatus = BLE_STATE_CONNECTED;
        } else {
            refreshLayout.reset();
            // Otherwise the status is recomputed 300 ms later on the main thread, after the
            // refresh layout has been reset.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBleStatus();
                }
            }, 300);
        }
        // Old local records are pruned first. Buffered reports are delivered only after that, once
        // the rest of the screen is up to date.
        refreshWeekRecords();
        messageHandler.flush();
    }


    /**
     * 初始化控件
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title_me);
        setTitle(getResources().getString(R.string.tizhicheng));
        setTitleBgColor(getResources().getColor(R.color.red_scale));
        showRightImageButton();
        setRightImageBtnBg(R.drawable.ico_share);
        bleStateLayout = findViewById(R.id.layout_ble_state);
        mainLayout = (ScalesMainLayout) findViewById(R.id.layout_content_1);
        weightSmallView = (TextView) findViewById(R.id.tv_weight_small);
        mainLayout.setCallback(new ScalesMainLayout.PercentListener() {

            @Override
            public void onPercentChanged(float progress) {
                // Collapse progress runs from 0 to 1 and the state bar fades inversely. For
                // example, progress 0.25 gives alpha 0.75, and at progress 1 the bar becomes GONE.
                float alpha = 1 - progress;
                bleStateLayout.setAlpha(alpha);
                bleStateLayout.setVisibility(alpha == 0 ? View.GONE
                        : View.VISIBLE);
            }
        });
        undistributeView = (TextView) findViewById(R.id.tv_undistribute);
        avatarView = (CircleImageView) findViewById(R.id.civ_user);
        userNameView = (TextView) findViewById(R.id.tv_username);
        roundView = (RoundView) findViewById(R.id.mRoundView);
        lineChartView = (BrokenLineChartView) findViewById(R.id.mLineAddView);
        bleStatusView = (TextView) findViewById(R.id.tv_ble_status);
        stateView = (TextView) findViewById(R.id.tv_state);
        bleConnectIcon = (ImageView) findViewById(R.id.iv_ble_connect_icon);
        connectOkView = (TextView) findViewById(R.id.tv_connect_ok);
        weightHintButton = (Button) findViewById(R.id.btn_weight_hint);
        scaleView = (ScaleView) findViewById(R.id.mScaleView);

        findViewById(R.id.btn_switch_user).setOnClickListener(this);
        findViewById(R.id.btn_history_data).setOnClickListener(this);
        avatarView.setOnClickListener(this);

        // The hint shows 0.0 until handleBodyFat formats a real reading into it.
        weightHintButton.setText(getString(R.string.wanka_338, 0.0));

        bleStatusView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBleButtonClick();
            }
        });
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action depends on bleStatus. OFF requests Bluetooth enabling and also opens
                // settings. UNBIND behaves like tapping the status label. DISCONNECTED restarts
                // the connection to the stored address, and other states do nothing.
                switch (bleStatus) {
                    case BLE_STATE_OFF: {
                        Intent intent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent,
                                10001);
                        SettingsLauncher.launch(ElectronicScaleActivity.this);
                        break;
                    }
                    case BLE_STATE_UNBIND: {
                        onBleButtonClick();
                        break;
                    }

                    case BLE_STATE_DISCONNECTED: {
                        // Reconnect sequence of reset, then onForeground, then connect to the
                        // stored address. onRefresh uses the same order.
                        BleConnectionManager.getProxy(TYPE_SCALE).reset();
                        BleConnectionManager
                                .getProxy(TYPE_SCALE)
                                .onForeground();
                        BleConnectionManager
                                .getProxy(TYPE_SCALE).connect(
                                AppSettings.getInstance().getBluetoothAddress(
                                        TYPE_SCALE));
                        break;
                    }

                    default:
                        break;
                }
            }
        });
        uiHandler = new Handler();

        // The proxy is fetched only after initBandConnection has been given this activity and
        // bleCallback.
        BleManager.getInstance().initBandConnection(this, bleCallback);
        bleDevice = BleManager.getInstance().getDeviceProxy();
        bleDevice.addListener(bleCallback);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnTouchRefreshListener(this);

    }

    @Override
    public void onRefresh() {
        Log.d("liu",("onRefresh"));
        if (!NetworkUtils.isBleSupported()) {
            refreshLayout.setRefreshing(false);
        } else if (!BleConnectionManager
                .getProxy(TYPE_SCALE)
                .isBluetoothEnabled()) {
            refreshLayout.setRefreshing(false);
        } else if (!isScaleBound()) {
            refreshLayout.setRefreshing(false);
        } else {
            // Connected according to both the proxy and bleStatus: nothing needs reconnecting, so
            // the spinner stops right away.
            if (BleConnectionManager
                    .getProxy(TYPE_SCALE).isConnected()
                    && bleStatus == BLE_STATE_CONNECTED) {
                long now = System.currentTimeMillis();
                // The timestamp moves only when at least 60000 ms have passed since it was last
                // set. With a stored time of 0, a pull at 59000 leaves it at 0 and a pull at 60000
                // sets it to 60000.
                if (now - lastRefreshTime >= 60000L) {
                    lastRefreshTime = now;
                }
                refreshEnabled = false;
                refreshLayout.setRefreshing(false);

            } else if (BleConnectionManager
                    .getProxy(TYPE_SCALE)
                    .isConnecting()
                    || bleStatus == BLE_STATE_CONNECTING) {
                // While connecting, the connection is restarted and the spinner is left running. A
                // later updateBleStatus clears it through hideConnectingState or
                // refreshLayout.reset.
                BleConnectionManager.getProxy(TYPE_SCALE).reset();
                BleConnectionManager
                        .getProxy(TYPE_SCALE)
                        .onForeground();
                BleConnectionManager
                        .getProxy(TYPE_SCALE).connect(
                        AppSettings.getInstance().getBluetoothAddress(
                                TYPE_SCALE));
            } else {
                // Not connected and not connecting: the connection is restarted the same way, but
                // the spinner stops at once.
                BleConnectionManager.getProxy(TYPE_SCALE).reset();
                BleConnectionManager
                        .getProxy(TYPE_SCALE)
                        .onForeground();
                BleConnectionManager
                        .getProxy(TYPE_SCALE).connect(
                        AppSettings.getInstance().getBluetoothAddress(
                                TYPE_SCALE));
                refreshLayout.setRefreshing(false);
            }

        }
    }

    /**
     * Called when the user moves to another family (FamilyHelper.saveFamilyChange): the selected
     * scale member goes back to the logged-in user, since the old family's members are removed.
     */
    public static void reset() {
        AppSettings.getInstance().setFamilyMemberCur(0, Integer.valueOf(App.getLoginUserId()));
    }

    /**
     * Static, so it can run without this activity. It clears the scale address in both the user
     * info and AppSettings, removes the SCALE device entry and resets the proxy.
     */
    public static void unbindScale() {
        App.getInstance().getUserInfo().setScaleAddress("");
        AppSettings.getInstance().setBluetoothAddress(TYPE_SCALE, "");

        DeviceInfo scale = null;
        // The loop keeps the last entry whose model code is SCALE. If several exist, only that
        // last one is removed.
        for (DeviceInfo deviceInfo : App.getInstance().getUpgradeInfo().getDevEntities()) {
            if ("SCALE".equals(deviceInfo.getModelCode())) {
                scale = deviceInfo;
            }
        }
        App.getInstance().getUpgradeInfo().getDevEntities().remove(scale);
        BleConnectionManager.getProxy(
                TYPE_SCALE).reset();
    }

    /**
     * 处理点击弹簧称时的
     */
    private void onBleButtonClick() {
        if (!isScaleBound()) {// 未绑定
            if (!BleConnectionManager.getProxy(
                    TYPE_SCALE).isBluetoothEnabled()) {
                Toast.makeText(ElectronicScaleActivity.this,
                        getString(R.string.wanka_266), Toast.LENGTH_SHORT)
                        .show();
            } else {
                BleConnectionManager.getProxy(TYPE_SCALE).reset();
                startActivity(new Intent(ElectronicScaleActivity.this,
                        BluetoothSearchChengActivity.class));
            }
        } else {

            DialogHelper.buildDialog(this, null,
                    getString(R.string.wanka_340),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the negative button unbinds. Which of the two labels
                            // DialogHelper puts on that button is decided there.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    unbindScale();

                                    break;
                                }
                            }
                        }
                    },
                    new String[]{getString(R.string.wanka_70),
                            getString(R.string.wanka_16),}).show();
        }

    }


    /**
     * Deletes local weight records older than the start of the day six days back, keeping today
     * plus six earlier days. Run at 14:30, the cutoff is 00:00:00 six days earlier. It runs on
     * resume and when the date changes.
     */
    private void refreshWeekRecords() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Log.d("rd65", calendar.toString());
        WeightDao.deleteBefore(calendar.getTimeInMillis());
        // Deleting records can lower the unassigned-days count, so the badge is recomputed right
        // after.
        showUndistributeCount(WeightDao.countFlaggedDays());
    }

    @Override
    protected void onTitleClick() {
        Intent intent = new Intent(this, ClaimDataActivity.class);
        startActivityForResult(intent, 1002);
    }

    /**
     * Updates name, avatar, badge and chart from local data first. Then it may fetch server
     * records for the member. Any exception on the way, such as a failure while building the
     * request, is caught here and the screen keeps its local data.
     */
    private void refreshUserInfo() {
        try {
            final FamilyMember current = MemberStore.getCurrentMember();
            userNameView.setText(current.getNick());
            ImageLoaderHelper.displayImageAllowingFile(
                    current.getIcon(), avatarView);
            showUndistributeCount(WeightDao.countFlaggedDays());
            scheduleChartRefresh();
            // The fetch runs only for non-visitors whose isSynced() is true. onSuccess sets the
            // flag false and saves the member, so later calls skip the request until something
            // sets it again.
            if (!current.isVisitor() && current.isSynced()) {
                HessianThreadHelper.run(new HessianThreadHelper.Callback() {

                    @Override
                    public String method() throws JSONException {
                        JSONObject requestObj = new JSONObject();
                        requestObj.put("username", App.getLoginUserId());
                        requestObj.put("user_type", current.getUserType());
                        requestObj.put("user_id", current.getUserId());
                        requestObj.put("start_day",
                                DateUtils.formatNow("yyyy-MM-dd"));
                        // 传递今天和明天查询
                        requestObj.put("end_day", DateUtils.formatDate(
                                System.currentTimeMillis() + 86400000L,
                                "yyyy-MM-dd"));
                        return HessianUtil.getUService().getHealthDayDetail(
                                requestObj.toString());
                    }

                    @Override
                    public void onSuccess(HessianThreadHelper.Callback callback, String result)
                            throws JSONException {
                        JSONArray array = new JSONArray(result);
                        for (BodyFatRecord record : RecordAnalysisActivity
                                .parseRecords(array)) {
                            // insertIfAbsent keeps a repeated fetch from duplicating records
                            // already stored locally.
                            WeightDao.insertIfAbsent(record);
                        }
                        current.setSynced(false);
                        MemberStore.saveMember(current);
                        // The chart is redrawn so that the newly inserted server records appear.
                        scheduleChartRefresh();
                    }

                    @Override
                    public boolean onFail(HessianThreadHelper.Callback callback, String errorCode) {
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            EmptyHooks.onStart(e);
        }
    }

    /**
     * Debounces chart redraws. Any queued message tagged with this what is removed and a new one
     * is posted 100 ms later, so several calls within 100 ms give a single refreshChartsAndWeight.
     */
    private void scheduleChartRefresh() {
        uiHandler.removeMessages(123456789);
        // Message.obtain with a Runnable makes the handler run it directly. The what tag is only
        // there so removeMessages can find it.
        Message message = Message.obtain(uiHandler, new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                refreshChartsAndWeight();
                LogHelper.pp("刷新全部图表耗时："
                        + DateUtils.formatElapsed(time));
            }
        });
        message.what = 123456789;
        uiHandler.sendMessageDelayed(message, 100);
    }

    /**
     * Reloads today's records for the current member, fills the line chart, and shows the last
     * record's weight in the converted unit in both the round view and the small label. With no
     * records, both show 0 and the scale view gets null.
     */
    private void refreshChartsAndWeight() {
        FamilyMember currentMember = MemberStore.getCurrentMember();
        List<BodyFatRecord> records = queryRecords(
                currentMember.getUserType(), currentMember.getUserId(),
                firstLoad);
        if (records.size() > 0) {
            // The last element of the list from queryRecords is taken as the reading to display.
            BodyFatRecord record = records.get(records.size() - 1);

            float weight = (float) WeightFormatter.convertWeight(record
                    .getWeight());
            roundView.setWeight(weight, firstLoad);
            weightSmallView.setText(HtmlFormatter.formatHtml(
                    R.string.weight_and_kg, new Object[]{weight,
                    WeightFormatter.getUnitLabel()}));

            scaleView.setRecord(record, firstLoad);
        } else {
            roundView.setWeight(0f, firstLoad);
            weightSmallView.setText(HtmlFormatter.formatHtml(
                    R.string.weight_and_kg, new Object[]{0f,
                    WeightFormatter.getUnitLabel()}));
            scaleView.setRecord(null, firstLoad);
        }
        // Cleared after the first draw, so later redraws pass false to the views and to the
        // chart's waiting flag.
        firstLoad = false;
    }

    /**
     * 处理体脂报告
     *
     * @param record
     */
    private void handleBodyFat(BodyFatRecord record) {
        // A match needs both owner type and owner id.
        FamilyMember cur = MemberStore.getCurrentMember();
        boolean sameUser = cur.getUserType() == record.getOwnerType()
                && cur.getUserId() == record.getOwner();

        // A reading counts as fresh within 120000 ms of now in either direction. One taken 90 s
        // ago is fresh; one taken 150 s ago is not.
        boolean recent = Math.abs(record.getTime() - System.currentTimeMillis()) < 120000;
        if (recent) {
            // For a fresh reading from another member, the current member is switched to its
            // owner. For a fresh reading from the current member, the chart is redrawn.
            if (!sameUser) {
                MemberStore.switchMember(record.getOwnerType(),
                        record.getOwner(), true);
            } else {
                scheduleChartRefresh();
            }
            weightHintButton.setText(getString(R.string.wanka_338,
                    DensityUtil.formatValue(record.weight)));
            // 0、6553.5、65535.0 为无效测量值
            if (record.getFat() == 0 || record.getFat() == 6553.5|| record.getFat() == 65535.0 || record.entrailsFat == 0
                    || record.entrailsFat == 6553.5 ||record.entrailsFat == 65535.0) {
                // If either the fat or the visceral-fat value is one of those readings, the shoe
                // dialog is shown. Otherwise the health-advice dialog gets the full record.
                NotShoeDialogFragment.show(getFragmentManager());
            } else {
                HealthAdviceDialog.show(getFragmentManager(), record);
            }
        } else {
            // A stale reading only triggers a redraw when it belongs to the current member.
            // Otherwise it is ignored.
            if (sameUser) {
                scheduleChartRefresh();
            }
        }
    }

    /**
     * Loads today's records for the given member, passes them and the waiting flag to the line
     * chart, and returns the same list so the caller can read the latest value.
     */
    private List<BodyFatRecord> queryRecords(int userType, int userId,
                                             boolean showWaiting) {
        long first = System.currentTimeMillis();
        List<BodyFatRecord> records = WeightDao.findTodayRecords(userType,
                userId);
        LogHelper.pp("查询历史体脂信息耗时：",
                DateUtils.formatElapsed(first));
        EmptyHooks.onStart(records);
        lineChartView.setData(records, showWaiting);
        return records;
    }

    @Override
    protected void onRightImageBtnClick() {
        // Sharing needs external storage. Without it, only a toast appears and no image is
        // captured.
        if (!ShareDialog.isExternalStorageMounted()) {
            Toast.makeText(this, R.string.not_sd_card, Toast.LENGTH_SHORT).show();
        } else {
            super.onRightImageBtnClick();
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this);
            }
            Bitmap bitmap;
            ViewGroup group = (ViewGroup) findViewById(R.id.layout_content_1);
            // The drawing cache is enabled before reading it and disabled only after
            // compressToPath, because the bitmap is the view's own cache and is released when
            // caching is turned off.
            group.setDrawingCacheEnabled(true);
            bitmap = group.getDrawingCache();
            sharePhotoPath = ImageUtils.compressToPath(bitmap);
            group.setDrawingCacheEnabled(false);
            bitmap = null;
            System.gc();
            // Each share from the dialog goes through uploadSharePhoto, which reads the path saved
            // just above.
            shareDialog.setShareListener(new ShareDialog.OnShareClickListener() {
                @Override
                public void onShare() {
                    uploadSharePhoto();
                }
            });
            shareDialog.show();
        }
    }

    /**
     * A scale counts as bound when a non-empty address is stored for TYPE_SCALE. A null or empty
     * address means unbound.
     */
    private boolean isScaleBound() {
        return !TextUtils
                .isEmpty(AppSettings.getInstance().getBluetoothAddress(TYPE_SCALE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title and the unassigned-days badge both open the claim screen through
            // onTitleClick.
            case R.id.tv_title_me:
            case R.id.tv_undistribute: {
                onTitleClick();
                break;
            }
            case R.id.civ_user: {
                startActivity(new Intent(this, MemberListActivity.class));
                overridePendingTransition(R.anim.zoom_in, R.anim.no_anim);
                break;
            }
            case R.id.btn_switch_user: {
                startActivity(new Intent(this, ModifyMemberInfoActivity.class));
                overridePendingTransition(R.anim.zoom_in, R.anim.no_anim);
                break;
            }
            case R.id.btn_history_data: {
                startActivity(new Intent(this, RecordAnalysisActivity.class));
                break;
            }
        }
    }

    /**
     * Recomputes bleStatus and the state views. The refresh layout is reset and both state labels
     * hidden first, then the checks run in order: BLE support, adapter on, scale bound,
     * connection. The first check that fails decides the state.
     */
    private void updateBleStatus() {
        refreshLayout.reset();
        connectOkView.setVisibility(View.GONE);
        stateView.setVisibility(View.GONE);
        if (!NetworkUtils.isBleSupported()) {
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(Html.fromHtml(getString(R.string.ptr_api_less)));
            bleStatus = BLE_STATE_UNKNOWN;
            bleStatusView.setVisibility(View.GONE);
            hideConnectingState();
        } else if (!BleConnectionManager.getProxy(TYPE_SCALE)
                .isBluetoothEnabled()) {
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(Html.fromHtml(getString(R.string.ptr_ble_close)));
            bleStatus = BLE_STATE_OFF;
            bleStatusView.setVisibility(View.GONE);
            hideConnectingState();
        } else if (!isScaleBound()) {
            bleStatusView.setVisibility(View.GONE);
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(Html.fromHtml(getString(R.string.ptr_dev_unbind)));
            bleStatus = BLE_STATE_UNBIND;
            hideConnectingState();
        } else if (!BleConnectionManager.getProxy(TYPE_SCALE)
                .isConnected()) {
            if (BleConnectionManager.getProxy(TYPE_SCALE)
                    .isConnecting()) {
                // While connecting, a scan count above 5 is treated as a failure. Six scans show
                // the error state as DISCONNECTED, while five still show the spinner as
                // CONNECTING.
                if (BleConnectionManager.getProxy(TYPE_SCALE)
                        .getScanCount() > 5) {
                    bleStatusView.setVisibility(View.VISIBLE);
                    bleStatus = BLE_STATE_DISCONNECTED;
                    stateView.setText(Html
                            .fromHtml(getString(R.string.ptr_connecting)));
                    showBleError();
                } else {
                    bleStatusView.setVisibility(View.VISIBLE);
                    stateView.setText(Html
                            .fromHtml(getString(R.string.ptr_connecting)));
                    bleStatus = BLE_STATE_CONNECTING;
                    showConnecting();
                }
            } else {
                // Neither connected nor connecting: the state becomes DISCONNECTED and the error
                // icon and text are shown.
                stateView.setText(Html
                        .fromHtml(getString(R.string.ptr_connect_fail)));
                bleStatus = BLE_STATE_DISCONNECTED;
                bleStatusView.setVisibility(View.VISIBLE);
                showBleError();
            }
        }
        EmptyHooks.onStart("ble_status=" + bleStatus);
    }

    private void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    /**
     * Used by every non-connecting outcome, so the spinner and connect icon never linger after the
     * state is settled.
     */
    private void hideConnectingState() {
        refreshLayout.setRefreshing(false);
        bleConnectIcon.setVisibility(View.GONE);
    }

    /**
     * Stretches the view horizontally from 30% to full width around its centre, with its height
     * unchanged, over 300 ms, played once.
     */
    private Animation createScaleAnimation() {
        Animation animation = new ScaleAnimation(0.3f, 1f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(300);
        animation.setRepeatCount(0);
        return animation;
    }

    /**
     * setBounds is needed because setCompoundDrawables draws a drawable at its current bounds, and
     * a freshly loaded drawable has empty bounds.
     */
    private void showBleConnectedState(boolean success) {
        bleStatusView.setVisibility(View.VISIBLE);
        if (success) {
            roundView.showConnected();
            Drawable drawable = getResources().getDrawable(R.drawable.scale_connect_icon);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            bleStatusView.setCompoundDrawables(null, null, drawable, null);
            bleStatusView.setText(getString(R.string.wanka_337));
        } else {
            roundView.showConnectError();
            Drawable drawable = getResources().getDrawable(R.drawable.connect_error);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            bleStatusView.setCompoundDrawables(null, null, drawable, null);
            bleStatusView.setText(getString(R.string.wanka_339));
        }
    }

    @Override
    public void onMemberSelected(long time, double weight, FamilyMember member) {
        member.setWeight((float) weight);
        // Only owner id, owner type, weight and time are filled in; every other numeric field is
        // 0.
        final BodyFatRecord record = new BodyFatRecord(0, 0, 0,
                member.getUserId(), member.getUserType(), weight, 0, 0, 0,
                0, 0, 0, 0, time, 0, 0);

        WeightDao.insertIfAbsent(record);
        UploadService.startTypeUpload(
                10);
        UploadService
                .startSerializableUpload(10,
                        record);

        // Visitors are saved only locally. Other members are sent to modifyUserInFamily, and the
        // server's copy replaces the local one when the reply arrives.
        if (member.isVisitor()) {
            MemberStore.saveMember(member);
        } else {

            try {
                showLoading();
                final JSONObject json = new JSONObject();
                json.put("user_detail", member.toJson());
                json.put("username", App.getLoginUserId());
                json.put("family_id", member.getFamilyId());

                HessianThreadHelper.run(new HessianThreadHelper.Callback() {

                    @Override
                    public String method() {
                        Log.d("liu111", "我们上传服务器的:" + json.toString());
                        return HessianUtil.getUService().modifyUserInFamily(
                                json.toString(), null);
                    }

                    @Override
                    public void onSuccess(HessianThreadHelper.Callback callback, String result)
                            throws JSONException {
                        JSONObject object = new JSONObject(result);
                        GroupInfo familyInfo = new GroupInfo(object
                                .getJSONObject("family_info"));
                        FamilyMember newMember = null;
                        // User type 0 becomes a ProfileMember and type 1 a RecordMember, both tied
                        // to the family uid from the reply. Any other type leaves newMember null.
                        if (member.getUserType() == 0)
                            newMember = new FamilyMember.ProfileMember(
                                    object.getJSONObject("user_info"), familyInfo
                                    .getUid().intValue());
                        else if (member.getUserType() == 1)
                            newMember = new FamilyMember.RecordMember(
                                    object.getJSONObject("user_info"), familyInfo
                                    .getUid().intValue());
                        Log.d("liu111", "服务器发给我们的：" + result);
                        MemberStore.saveMember(newMember);
                        FamilyHelper.saveFamily(familyInfo);
                        dismisLoading();
                    }

                    @Override
                    public boolean onFail(HessianThreadHelper.Callback callback, String errorCode) {
                        dismisLoading();
                        Toast.makeText(ElectronicScaleActivity.this, R.string.yun_updata_faily, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This runs right after the request has been started, without waiting for its reply. The
        // chart is redrawn here only when switchMember returns false.
        boolean switchMember = MemberStore.switchMember(member.getUserType(),
                member.getUserId(), true);
        if (!switchMember) {

            scheduleChartRefresh();
        }
    }

    /**
     * The badge is visible only for a positive count. Zero or a negative count hides it and resets
     * its text to "0".
     */
    private void showUndistributeCount(int count) {
        if (count > 0) {
            undistributeView.setVisibility(View.VISIBLE);
            undistributeView.setText("" + count);
        } else {
            undistributeView.setVisibility(View.GONE);
            undistributeView.setText("0");
        }
    }

    /**
     * Stops the spinner and shows the error icon and text on the status label.
     */
    private void showBleError() {
        hideConnectingState();
        bleStatusView.setVisibility(View.VISIBLE);
        showBleConnectedState(false);
    }

    private void showConnecting() {
        showRefreshing();
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift while
        // connecting.
        bleStatusView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the animated OK label for 3000 ms, then swaps back to the status label in its
     * connected state. The spinner stops at once.
     */
    private void showConnectSuccess() {
        connectOkView.setVisibility(View.VISIBLE);
        connectOkView.startAnimation(createScaleAnimation());
        bleStatusView.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectOkView.setVisibility(View.GONE);
                bleStatusView.setVisibility(View.VISIBLE);
                showBleConnectedState(true);
            }
        }, 3000);
        hideConnectingState();
    }

    @Override
    public void onRefreshEnabled(boolean enabled) {
        if (enabled && NetworkUtils.isBleSupported()
                && BleConnectionManager.getProxy(
                TYPE_SCALE)
                .isBluetoothEnabled() && isScaleBound()
                && bleStatus != BLE_STATE_CONNECTING) {
            bleStatusView.setVisibility(View.VISIBLE);
        } else {
            bleStatusView.setVisibility(View.GONE);
        }

    }

    @Override
    @SuppressLint("HandlerLeak")
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == "uploadSharePhotoByte".hashCode()) {
                    // Replies are handled only while the loading dialog is still showing. A reply
                    // arriving after the dialog was dismissed does nothing.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        // A null reply or "500" gives the time-out toast. Any other reply without
                        // "http" in it gives the same toast. Otherwise the reply text is shared as
                        // the link together with the saved image.
                        if (msg.obj == null
                                || msg.obj.toString().equals("500")) {
                            Toast.makeText(ElectronicScaleActivity.this,
                                    R.string.time_out, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj.toString().equals("time_out")) {

                        } else {
                            if (msg.obj.toString().indexOf("http") == -1) {
                                Toast.makeText(ElectronicScaleActivity.this,
                                        R.string.time_out, Toast.LENGTH_SHORT).show();
                            } else {
                                shareDialog.cancel();
                                Log.i("liu", msg.toString());
                                shareDialog.shareContent(
                                        getString(R.string.wanka_350),
                                        msg.obj.toString(), sharePhotoPath);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Shares the captured screen image. In the China region the local file is shared directly with
     * an empty link. Otherwise the image is uploaded first, and createHandler shares it once the
     * link comes back.
     */
    public void uploadSharePhoto() {
        if (App.isChinaRegion()) {
            shareDialog.shareContent(getString(R.string.wanka_350), "", sharePhotoPath);
            shareDialog.cancel();
        } else {
            JSONObject json = new JSONObject();
            loadingDialog.show();

            try {
                json.put("type", 6);
                json.put("suffix", ".jpg");
                json.put("nickname", App.getInstance().getUserInfo().getNick());
                json.put("username", App.getLoginUserId());
                // The saved file is decoded again and converted to PNG bytes for the upload. The
                // metadata names the user, the type and the file suffix.
                Bitmap sharPhoto = BitmapFactory.decodeFile(sharePhotoPath);
                new BaseActivity.RequestTask().execute(json.toString(),
                        BitmapUtils.toPngBytes(sharPhoto),
                        "uploadSharePhotoByte");
                // The bytes were produced before execute was called, so recycling the bitmap here
                // does not affect the upload.
                sharPhoto.recycle();

            } catch (Exception e1) {
                // Any failure while building the request dismisses the loading dialog opened
                // above.
                e1.printStackTrace();
                loadingDialog.dismiss();
            }
        }

    }


}
