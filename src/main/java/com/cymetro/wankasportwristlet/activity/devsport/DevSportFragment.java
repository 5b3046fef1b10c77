/*
 * Shows today's step and sleep summary for the wristband and keeps the connection status, battery
 * icon and pull-down banner in step with the band. Data flows from SportInfoDao and SleepInfoTable
 * through loadSportAndSleepData into the daySport and daySleep fields, which refreshViews then
 * renders; that pair of calls runs again on onResume and on each ACTION_SPORT_DATA_CHANGED
 * broadcast. Two broadcast receivers, the band's ProxyListener and the PtrLayout callback all
 * drive the same state helpers, which read BleConnectionManager.getProxy(1) and the stored band
 * address afresh on every call. Views are bound in initViews, so every one of these paths needs
 * onCreateView to have run first.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.util.SettingsLauncher;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.DistanceFormatter;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.upload.UploadService;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.NetworkUtils;
import com.cymetro.wankasportwristlet.util.SportUtils;
import com.cymetro.wankasportwristlet.util.StepLengthCalc;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.Home_Circle_View;

import java.util.HashSet;

public class DevSportFragment extends Fragment {
    /**
     * Created in initViews and shared by the refresh timeout, the number animations and the test
     * loops; onDestroyView clears all of its pending callbacks.
     */
    private Handler handler;
    /**
     * Last sleep total written to tvNowdaySleepSum. refreshViews compares against it to decide
     * between a plain update and the change animation; it starts at 0, so a first load of 0 is not
     * animated.
     */
    private int displayedSleepSum;
    /**
     * Last step count written to tvNowdaySportSum, used by showSportSum in the same way as
     * displayedSleepSum.
     */
    private int displayedSportSum;
    private RelativeLayout btnBondWristband;
    // Broadcast actions arrive here as messages whose "what" is the hash of the action name
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // obj carries the remaining value as an Integer and arg1 selects the circle, 0 for
            // sport and 1 for sleep. Any value above 1 starts rotation; at or below 1 the sport
            // circle stops, but the sleep circle stops only at -1 or below, so remainedTime 0 or 1
            // with flag 1 leaves it as it was.
            if (msg.what == "ACTION_ANIMATION_FOR_REMAIN_BLOCK".hashCode()) {

                int remainedTime = (Integer) msg.obj;
                int flag = msg.arg1;
                if (remainedTime > 1) {
                    if (flag == 0) {
                        sportCircleView.startRotate();//已运动进度点开始播放动画
                    } else if (flag == 1) {
                        sleepCircleView.startRotate();//已睡眠进度点开始播放动画
                    }
                } else {
                    if (flag == 0) {
                        sportCircleView.stopRotate();//已运动进度点结束播放动画
                    } else if (flag == 1) {
                        if (remainedTime <= -1) {
                            sleepCircleView.stopRotate();//已睡眠进度点结束播放动画
                        }
                    }
                }
            } else if (msg.what == "ACTION_SPORT_DATA_CHANGED".hashCode()) {
                // Reload before redrawing, since refreshViews only renders what daySport and
                // daySleep already hold.
                loadSportAndSleepData();
                refreshViews();
            } else if (msg.what == "ACTION_INTENT_GET_BATTERY_INFO".hashCode()) {
                updateBatteryIcon();
            } else if (msg.what == "ACTION_INTENT_BLUECONNSUCCESS".hashCode()) {
                LogHelper.life("连接成功广播");
                ptrLayout.showComplete(R.string.ptr_connect_success, false);
                showConnectedState();
            } else if (msg.what == "ACTION_INTENT_BLUECONNFAILES".hashCode()) {
                // Both progress animations are stopped on disconnect so no circle keeps spinning
                // without a live band.
                sleepCircleView.stopRotate();//设备断开
                sportCircleView.stopRotate();//设备断开
                showReconnectState();
                updateBatteryIcon();
                refreshViews();
            } else if (msg.what == "ACTION_SPORT_SUM_GET".hashCode()) {
                // The record is only read for logging; the screen is not updated from this
                // broadcast.
                SportRecord sportRecord = (SportRecord) msg.getData().getSerializable("sport_Sum");
                LogHelper.pp("刷新到数据", sportRecord);
            }
        }
    };

    /**
     * Today's step summary, replaced by each loadSportAndSleepData call and also handed to
     * TodaySportActivity when the sport circle is tapped.
     */
    private DaySportData daySport;
    private SleepRecord daySleep;

    /**
     * Today's date as text, rebuilt on each refreshViews call.
     */
    private String currentDate;
    /**
     * Path of the last image written by captureChart.
     */
    private String snapshotPath;
    private ActionBroadcastReceiver actionReceiver;
    /**
     * Handles Bluetooth adapter state and the RESET action. Of the adapter states only STATE_ON
     * does anything: it re-evaluates the pull banner, which can now move past its Bluetooth-off
     * message.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        updatePtrStatus();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            } else if (action.equals("RESET")) {
                // Writes a plain "0" with no span styling; displayedSportSum is left as it was.
                tvNowdaySportSum.setText("0");
            }
        }
    };
    private TextView tvNowdaySportSum;
    private TextView tvDate;
    private TextView tvNowdaySleepSum;
    private TextView tvSportTarget;
    private TextView tvSportDistance;
    private TextView tvSportCalories;
    private TextView tvSportTime;
    private TextView tvSleepTarget;
    private TextView tvSleepTime;
    private TextView tvSleepOtherSleep;
    private TextView tvSleepDeepSleep;
    private RelativeLayout btnGoalSetting;
    private RelativeLayout btnReconnect;
    private TextView tvReconect;
    private TextView tvDevSportBondWrist;
    private ImageView ivBatteryStatus;
    private Home_Circle_View sportCircleView;
    private Home_Circle_View sleepCircleView;
    /**
     * The band proxy returned by BleManager after initBandConnection; the listener below is
     * attached to it in onCreateView and onResume and removed in onDestroy.
     */
    private BleConnectionManager wristbandConnection = null;

    /**
     * Only the disconnect and connecting callbacks change the screen; connection success is
     * handled through the ACTION_INTENT_BLUECONNSUCCESS broadcast instead.
     */
    private BleConnectionManager.ProxyListener connectionListener = new BleConnectionManager.ProxyListener() {
        @Override
        public void onWriteDone(BleConnectionManager proxy, boolean success) {

        }

        @Override
        public void onTimeout(BleConnectionManager proxy) {

        }

        @Override
        public void onDeviceFound(BleConnectionManager proxy, BluetoothDevice foundDevice) {

        }

        @Override
        public void onDataReceived(BleConnectionManager proxy, byte[] dataPacket) {

        }

        @Override
        public void onDisconnected(BleConnectionManager proxy) {
            // updateBatteryIcon follows so the icon falls back to its disconnected image once the
            // proxy reports no connection.
            updatePtrStatus();
            showReconnectState();
            updateBatteryIcon();
        }

        @Override
        public void onConnecting(BleConnectionManager proxy) {
            updatePtrStatus();
            showConnectingState();
        }

        @Override
        public void onConnected(BleConnectionManager proxy) {

        }
    };
    private PtrLayout ptrLayout;
    /**
     * Time of the last setGsEnabled(true) sent by a pull refresh. Starting at 0 means the first
     * pull always sends it.
     */
    private long lastFlagTime;
    /**
     * False while the one-second refresh spinner is showing; updatePtrStatus skips showIdle during
     * that time so a connection update cannot cut the spinner short.
     */
    private boolean canRefresh=true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dev_sport, container, false);
        LogHelper.life();
        // Views must be bound before registering, since the receivers and listener write to them
        // as soon as a broadcast arrives.
        initViews(view);
        // When the view is rebuilt on the same fragment instance, the receivers from the earlier
        // view are still registered; dropping them first keeps a single registration, which
        // matters because onDestroy unregisters each receiver once.
        if (actionReceiver != null) {
            getActivity().unregisterReceiver(actionReceiver);
            getActivity().unregisterReceiver(stateReceiver);
        }
        registerReceivers();

        // initBandConnection must run before getBandProxy so the proxy exists when the listener is
        // attached to it.
        BleManager.getInstance().initBandConnection(getActivity(), connectionListener);
        wristbandConnection = BleManager.getInstance().getBandProxy();
        wristbandConnection.addListener(connectionListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("rd62", "dev onResume");
        wristbandConnection.addListener(connectionListener);
        // Loads data before refreshViews, which dereferences daySport and daySleep without null
        // checks.
        loadSportAndSleepData();
        refreshViews();
        updateBatteryIcon();
        uploadPendingData();

    }

    private void uploadPendingData() {
        // A single entry: midnight of today's date in millis, so every upload below covers only
        // the current day.
        HashSet<Long> times = new HashSet<>();
        times.add(DateUtils.startOfDayMillis(System.currentTimeMillis()));

        // Serialized uploads are started for kinds 1 and 0, then the id-based upload, all with the
        // same one-day set.
        UploadService.startSerializableUpload(1, times);
        UploadService.startSerializableUpload(0, times);
        UploadService.uploadByIds(times);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the refresh timeout, pending animation steps and any running test loops so none
        // touches views of the destroyed layout; canRefresh is reset so a rebuilt view starts with
        // idle allowed.
        handler.removeCallbacksAndMessages(null);
        canRefresh = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers registered in registerReceivers and the listener added on the proxy are
        // released here, when the fragment itself ends.
        getActivity().unregisterReceiver(actionReceiver);
        getActivity().unregisterReceiver(stateReceiver);
        wristbandConnection.removeListener(connectionListener);
    }

    private void registerReceivers() {
        // Broadcast actions here are delivered to messageHandler by ActionBroadcastReceiver;
        // actions without a branch there have no effect.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INTENT_BLUECONNSUCCESS");
        filter.addAction("ACTION_INTENT_BLUECONNFAILES");
        filter.addAction("ACTION_SPORT_DATA_CHANGED");
        filter.addAction("ACTION_INTENT_GET_BATTERY_INFO");
        filter.addAction("ACTION_INTENT_BLUECONNTIMEOUT");
        filter.addAction("ACTION_ANIMATION_FOR_REMAIN_BLOCK");
        filter.addAction("ACTION_SPORT_SUM_GET");

        actionReceiver = new ActionBroadcastReceiver(messageHandler);
        getActivity().registerReceiver(actionReceiver, filter);

        // These actions go to stateReceiver, which handles them directly in onReceive.
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction("ACTION_INTENT_BLUECONN_START");
        stateFilter.addAction("ACTION_INTENT_BLUECONNSTATE_CHANGE");
        stateFilter.addAction("RESET");
        getActivity().registerReceiver(stateReceiver, stateFilter);

    }

    private void loadSportAndSleepData() {
        // The three bytes are used as date parts for both lookups, so the sport summary and the
        // sleep record always refer to the same day.
        byte[] moment = SportUtils.getDateBytes();
        Log.d("DevSportFragment", "initData() called-----时间:" + moment[0] + "-" + moment[1] + "-" + moment[2]);
        daySport = SportInfoDao.summaryForDate(moment[0], moment[1], moment[2]);

        daySleep = SleepInfoTable.getDaySleep(moment[0], moment[1], moment[2]);

    }

    /**
     * Takes seconds. At an hour or more it gives hours and leftover minutes, otherwise minutes
     * only, and seconds are dropped. 3725 gives "1" + wanka_268 + "2" + wanka_43; 125 gives "2" +
     * wanka_43.
     */
    private String formatDuration(int duration) {
        String sportTimeStr;
        if (duration >= 3600) {
            sportTimeStr = duration / 60 / 60 + getString(R.string.wanka_268) + duration / 60 % 60 + getString(R.string.wanka_43);
        } else {
            sportTimeStr = duration / 60 + getString(R.string.wanka_43);
        }
        return sportTimeStr;
    }

    private void updateBatteryIcon() {
        // A proxy that is not connected always gets the disconnected image, whatever the last
        // battery reading was.
        if (!BleConnectionManager.getProxy(1).isConnected()) {

            ivBatteryStatus.setImageResource(R.drawable.dev_sport_power_disconnected);
        } else {
            // With no batteryInfo the icon is left as it was. It is not reset.
            if (App.batteryInfo != null) {
                byte batteryLevel = App.batteryInfo.getBatteryLevel();
                // The icon table depends on whether App.sAppType equals "english". A batteryLevel
                // of 60 gives power3 in the first table and power2 in the second. batteryLevel is a
                // signed byte, so negative values land in power0 in both tables.
                if (!App.sAppType.equals("english")) {
                    // Boundaries in this table: 69 and above is power4, 56 to 68 power3, 48 to 55
                    // power2, 26 to 47 power1.
                    if (batteryLevel > 68) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power4);
                    } else if (batteryLevel > 55 && batteryLevel <= 68) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power3);
                    } else if (batteryLevel > 47 && batteryLevel <= 55) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power2);
                    } else if (batteryLevel > 25 && batteryLevel <= 47) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power1);
                    } else if (batteryLevel <= 25) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power0);
                    }
                } else {
                    // Boundaries in this table: 86 and above is power4, 71 to 85 power3, 51 to 70
                    // power2, 26 to 50 power1.
                    if (batteryLevel <= 25) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power0);
                    } else if (batteryLevel > 25 && batteryLevel <= 50) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power1);
                    } else if (batteryLevel > 50 && batteryLevel <= 70) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power2);
                    } else if (batteryLevel > 70 && batteryLevel <= 85) {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power3);
                    } else {
                        ivBatteryStatus.setImageResource(R.drawable.dev_sport_power4);
                    }
                }

            }
        }
    }

    private void refreshViews() {
        // currentDate is parsed back with the pattern yyyy-MM-dd on the next line, so the common
        // DateUtils formatter must produce that layout, or tvDate gets a wrong date.
        currentDate = com.cymetro.common.util.DateUtils.formatDate(com.cymetro.common.util.DateUtils.now());
        tvDate.setText(DateUtils.formatDate(DateUtils.parseMillis(currentDate, "yyyy-MM-dd"), getString(R.string.date_format)));

        showSportSum(daySport.getTotalSteps());

        // Same rule as showSportSum: an unchanged total is set directly, a changed one goes
        // through animateSleepSum and becomes the new displayedSleepSum. With 0 shown and 27000
        // loaded, the text animates and 27000 is stored.
        if (displayedSleepSum == daySleep.getTotalSleepTime()) {
            tvNowdaySleepSum.setText(HtmlFormatter.formatColoredSpText(daySleep.getTotalSleepTime(), 20f, 0xFF000000, 10f, getResources().getColor(R.color.gray_66)));
        } else {
            animateSleepSum(HtmlFormatter.formatColoredSpText(daySleep.getTotalSleepTime(), 20f, 0xFF000000, 10f, getResources().getColor(R.color.gray_66)));
            displayedSleepSum = daySleep.getTotalSleepTime();
        }
        UserInfo userInfo = App.getInstance().getUserInfo();
        // Default goal text is the step count as a plain number, 8000 giving "8000".
        String goal = userInfo.getSportGoal() + "";
        // When goal-as-distance is on, the step goal is converted to meters and then shown to two
        // decimals. 5600 m gives "5.60" followed by wanka_95, or by the mile string after toMiles
        // when App.isImperialUnit() is true.
        if (AppSettings.getInstance().isSportGoalShow()) {

            int distanceInMeters = new StepLengthCalc(userInfo).stepsToDistance('0', userInfo.getSportGoal());

            if (!App.isImperialUnit()) {
                goal = String.format("%.2f" + getString(R.string.wanka_95), distanceInMeters / 1000.0);
            } else {
                goal = String.format("%.2f" + getString(R.string.mile), DistanceFormatter.toMiles(distanceInMeters / 1000.0));
            }
        }
        tvSportTarget.setText(HtmlFormatter.formatHtml(R.string.dev_sport_target_code, goal));

        if (App.isImperialUnit()) {
            Spanned s = HtmlFormatter.formatHtml(R.string.dev_sport_distance_code, DistanceFormatter.getInstance().formatDistance(daySport.getTotalDistance(), true) + getString(R.string.mile));
            // For these language codes the formatted text is turned into a plain String and every
            // "." is replaced with ",", so "1.25" becomes "1,25"; the view then gets text without
            // the spans from formatHtml.
            if (App.getLanguage().equals("bg") || App.getLanguage().equals("ru") || App.getLanguage().equals("cs") || App.getLanguage().equals("hu") || App.getLanguage().equals("hr") || App.getLanguage().equals("pl") || App.getLanguage().equals("tr")) {
                String str = String.valueOf(s).replace(".", ",");
                tvSportDistance.setText(str);
            } else {
                tvSportDistance.setText(s);
            }
        } else {
            // Metric path: the day's distance goes through formatKm and is followed by wanka_95.
            Spanned s = HtmlFormatter.formatHtml(R.string.dev_sport_distance_code, (DistanceFormatter.formatKm(daySport.getTotalDistance()) + getString(R.string.wanka_95)));
            if (App.getLanguage().equals("bg") || App.getLanguage().equals("ru") || App.getLanguage().equals("cs") || App.getLanguage().equals("hu") || App.getLanguage().equals("hr") || App.getLanguage().equals("pl") || App.getLanguage().equals("tr")) {
                String str = String.valueOf(s).replace(".", ",");
                tvSportDistance.setText(str);
            } else {
                tvSportDistance.setText(s);
            }
        }

        // Calories are formatted with formatKmOneDecimal and followed by wanka_92, then get the
        // same comma swap for the listed languages.
        Spanned s = HtmlFormatter.formatHtml(R.string.dev_sport_calories_code, (DistanceFormatter.formatKmOneDecimal(daySport.getTotalCalories()) + getString(R.string.wanka_92)));

        if (App.getLanguage().equals("bg") || App.getLanguage().equals("ru") || App.getLanguage().equals("cs") || App.getLanguage().equals("hu") || App.getLanguage().equals("hr") || App.getLanguage().equals("pl") || App.getLanguage().equals("tr")) {
            String str = String.valueOf(s).replace(".", ",");
            tvSportCalories.setText(str);
        } else {
            tvSportCalories.setText(s);
        }


        // formatDuration receives the value of daySport.calculateSteps() and reads it as seconds.
        tvSportTime.setText(HtmlFormatter.formatHtml(R.string.dev_sport_time_code, formatDuration(daySport.calculateSteps())));
        tvSleepTarget.setText(HtmlFormatter.formatHtml(R.string.dev_sleep_target_code, SleepRecord.formatDuration(App.getInstance().getUserInfo().getSleepGoal())));

        // Start time is zero-padded to two digits each, so hour 7 and minute 5 show as "07:05".
        tvSleepTime.setText(HtmlFormatter.formatHtml(R.string.dev_sleep_time_code, String.format("%02d", daySleep.getStartHour()) + ":" + String.format("%02d", daySleep.getStartMinute())));
        // Light sleep and awake time are added together before formatting, so this line shows both
        // as one duration.
        tvSleepOtherSleep.setText(HtmlFormatter.formatHtml(R.string.dev_sleep_other_sleep_code, SleepRecord.formatDuration(daySleep.getLightSleepTime() + daySleep.getAwakeTime())));

        tvSleepDeepSleep.setText(HtmlFormatter.formatHtml(R.string.dev_sleep_deep_sleep_code, daySleep.getDeepSleepText()));

        // Each circle is set from the day's value against the user's current goal, read fresh from
        // UserInfo.
        sportCircleView.setProgress(daySport.getTotalSteps(), App.getInstance().getUserInfo().getSportGoal());
        sleepCircleView.setProgress(daySleep.getTotalSleepTime(), App.getInstance().getUserInfo().getSleepGoal());

        if (!isBandBound()) {
            tvDevSportBondWrist.setText(getResources().getString(R.string.bangdingshouhuan));
        } else {
            tvDevSportBondWrist.setText(getResources().getString(R.string.jiechubangding));
        }
        // Connected takes priority over connecting, and anything else shows the reconnect state
        // that lets btnReconnect act.
        if (BleConnectionManager.getProxy(1).isConnected()) {
            showConnectedState();
        } else if (BleConnectionManager.getProxy(1).isConnecting()) {
            showConnectingState();
        } else {

            showReconnectState();
        }
        updatePtrStatus();
    }

    private void showSportSum(int newSum) {

        // Number at 20f in black followed by wanka_80 at 10f in gray_66.
        SpannableStringBuilder text = new HtmlFormatter.SpanTextBuilder(getActivity()).append3(newSum + "", 20f, 0xFF000000).append3(getString(R.string.wanka_80), 10f, getResources().getColor(R.color.gray_66)).build();

        // A changed value is animated and recorded; the same value is set directly, so repeated
        // refreshes with 1350 steps animate only once.
        if (displayedSportSum == newSum) {
            tvNowdaySportSum.setText(text);
        } else {
            animateSportSum(text);
            displayedSportSum = newSum;
        }
    }

    private void updatePtrStatus() {
        // The checks run in order and the first one that fails picks the banner: no BLE support,
        // Bluetooth off, no bound band, then connection state.
        if (!NetworkUtils.isBleSupported()) {
            ptrLayout.showError(R.string.ptr_api_less, false);
        } else if (!BleConnectionManager.getProxy(1).isBluetoothEnabled()) {
            ptrLayout.showLoading(R.string.ptr_ble_close, false, R.drawable.ptr_dev_warn_ico);
        } else if (!isBandBound()) {
            ptrLayout.showLoading(R.string.ptr_dev_unbind, false, R.drawable.ptr_dev_warn_ico);
        } else if (BleConnectionManager.getProxy(1).isConnected()) {
            LogHelper.pp("连接是OK");
            if(canRefresh){
                ptrLayout.showIdle();
            }
        } else if (BleConnectionManager.getProxy(1).isConnecting()) {
            // Up to 5 scans the banner still shows connecting; from the 6th on it switches to the
            // connect-failed error while the proxy keeps trying.
            int scanCount = BleConnectionManager.getProxy(1).getScanCount();
            if (scanCount <= 5) {
                ptrLayout.showLoading(R.string.ptr_connecting, true, 0);
            } else {
                ptrLayout.showError(R.string.ptr_connect_fail, true);
            }
        } else {
            ptrLayout.showError(R.string.ptr_connect_fail, true);
        }
    }

    private void showReconnectState() {
        // Selected is the flag btnReconnect's click handler checks, so only this state lets a tap
        // on it do anything.
        tvReconect.setSelected(true);
        btnReconnect.setSelected(true);
        tvReconect.setText(getResources().getString(R.string.chongxinlianjie));
        btnReconnect.setBackgroundResource(R.drawable.dev_sport_connect_btn_bg);
    }

    private void showConnectingState() {
        // Uses the same limit of 5 scans as updatePtrStatus, so the button and the banner switch
        // to their failure look together.
        int scanCount = BleConnectionManager.getProxy(1).getScanCount();
        boolean show = scanCount <= 5;
        if (show) {
            tvReconect.setSelected(false);
            btnReconnect.setSelected(false);
            tvReconect.setText(getResources().getString(R.string.lianjiezhong));
            btnReconnect.setBackgroundResource(R.drawable.dev_sport_connect_btn_conning);
        } else {
            showReconnectState();
        }
    }

    private void showConnectedState() {
        tvReconect.setSelected(false);
        btnReconnect.setSelected(false);
        tvReconect.setText(getResources().getString(R.string.lanyalianlianjiechenggong));
        btnReconnect.setBackgroundResource(R.drawable.dev_sport_connect_btn_conned);
    }

    private void initViews(View view) {
        btnBondWristband = (RelativeLayout) view.findViewById(R.id.btn_bond_wristband);
        handler = new Handler();
        ptrLayout = (PtrLayout) view.findViewById(R.id.ptr_layout);
        // Each callback repeats the same order of checks as updatePtrStatus so the pull gesture
        // matches the banner already on screen.
        ptrLayout.setPtrCallback(new PtrLayout.PtrCallback() {
            @Override
            public boolean canRefresh(PtrLayout ptrLayout) {
                // This local value is separate from the canRefresh field. It stays false when BLE
                // is missing, Bluetooth is off or no band is bound, and in those cases no pull
                // message is shown.
                boolean canRefresh = false;
                if (!NetworkUtils.isBleSupported()) {
                } else if (!BleConnectionManager.getProxy(1).isBluetoothEnabled()) {
                } else if (!isBandBound()) {
                } else if (BleConnectionManager.getProxy(1).isConnected()) {
                    ptrLayout.showMessage(R.string.ptr_pull_to_refresh, false, false, 0);
                    canRefresh = true;
                } else if (BleConnectionManager.getProxy(1).isConnecting()) {
                    ptrLayout.showMessage(R.string.ptr_pull_to_reconnect, false, false, 0);
                    canRefresh = true;
                } else {
                    ptrLayout.showMessage(R.string.ptr_pull_to_reconnect, false, false, 0);
                    canRefresh = true;
                }
                return canRefresh;
            }

            @Override
            public boolean canLoad(PtrLayout ptrLayout) {
                // Same gate as canRefresh, but with release wording for the second stage of the
                // gesture.
                boolean canLoad = false;
                if (!NetworkUtils.isBleSupported()) {
                } else if (!BleConnectionManager.getProxy(1).isBluetoothEnabled()) {
                } else if (!isBandBound()) {
                } else if (BleConnectionManager.getProxy(1).isConnected()) {
                    canLoad = true;
                    ptrLayout.showMessage(R.string.ptr_release_to_refresh, false, false, 0);
                } else if (BleConnectionManager.getProxy(1).isConnecting()) {
                    ptrLayout.showMessage(R.string.ptr_release_to_reconnect, false, false, 0);
                    canLoad = true;
                } else {
                    ptrLayout.showMessage(R.string.ptr_release_to_reconnect, false, false, 0);
                    canLoad = true;
                }
                return canLoad;
            }

            @Override
            public void onFixed(PtrLayout layout) {
                if (!NetworkUtils.isBleSupported()) {

                } else if (!BleConnectionManager.getProxy(1).isBluetoothEnabled()) {

                } else if (!isBandBound()) {

                } else if (BleConnectionManager.getProxy(1).isConnected()) {
                    // Sends the flag at most once per 60000 ms: pulls at 0 s and 30 s send once, a
                    // pull at 61 s sends again.
                    if (System.currentTimeMillis() - lastFlagTime >= 60000) {
                        BleManager.getInstance().getDeviceSender().setGsEnabled(true);
                        LogHelper.pp("发送一个打开标志~~");
                        lastFlagTime = System.currentTimeMillis();
                    }
                    ptrLayout.showLoading(R.string.ptr_refresh_ing,true,0);
                    // The spinner holds for 1000 ms, after which the complete message shows and
                    // canRefresh allows showIdle again.
                    canRefresh=false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ptrLayout.showComplete(R.string.ptr_refresh_complete, false);
                            canRefresh=true;
                        }
                    },1000);
                } else if (BleConnectionManager.getProxy(1).isConnecting()) {
                    // When not connected, a pull restarts the link: reset the proxy, mark it
                    // foreground, then connect to the stored band address.
                    BleConnectionManager.getProxy(1).reset();
                    BleConnectionManager.getProxy(1).onForeground();
                    BleConnectionManager.getProxy(1).connect(AppSettings.getInstance().getBluetoothAddress(1));
                } else {
                    BleConnectionManager.getProxy(1).reset();
                    BleConnectionManager.getProxy(1).onForeground();
                    BleConnectionManager.getProxy(1).connect(AppSettings.getInstance().getBluetoothAddress(1));
                }
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ptr_msg_layout:
                        // A tap on the message area only retries the connection when BLE is
                        // supported, Bluetooth is on, a band is bound and it is not yet connected.
                        if (!NetworkUtils.isBleSupported()) {

                        } else if (!BleConnectionManager.getProxy(1).isBluetoothEnabled()) {

                        } else if (!isBandBound()) {

                        } else if (BleConnectionManager.getProxy(1).isConnected()) {

                        } else {
                            if (BleConnectionManager.getProxy(1).isConnecting()) {
                                BleConnectionManager.getProxy(1).reset();
                                BleConnectionManager.getProxy(1).onForeground();
                                BleConnectionManager.getProxy(1).connect(AppSettings.getInstance().getBluetoothAddress(1));
                            } else {
                                BleConnectionManager.getProxy(1).reset();
                                BleConnectionManager.getProxy(1).onForeground();
                                BleConnectionManager.getProxy(1).connect(AppSettings.getInstance().getBluetoothAddress(1));
                            }
                        }
                        break;

                    case R.id.ptr_state_layout:
                        if (!NetworkUtils.isBleSupported()) {

                        } else if (!BleConnectionManager.getProxy(1).isBluetoothEnabled()) {
                            // Bluetooth off: asks the system to enable it with request code 10001
                            // and also opens settings through SettingsLauncher.
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(intent, 10001);
                            SettingsLauncher.launch(getContext());

                        } else if (!isBandBound()) {
                            // No bound band: the proxy is reset and the search screen opened so
                            // the user can pick a band.
                            BleConnectionManager.getProxy(1).reset();
                            wristbandConnection.addListener(connectionListener);
                            Intent intent = new Intent(getActivity(), BluetoothSearchActivity.class);
                            getActivity().startActivity(intent);

                        } else if (BleConnectionManager.getProxy(1).isConnected()) {

                        } else if (BleConnectionManager.getProxy(1).isConnecting()) {

                        }
                        break;
                }
            }
        });
        // Test buttons are wired right after the pull layout, since their handlers call ptrLayout
        // and handler.
        initTestButtons(view);


        btnBondWristband.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unbound: Bluetooth must be on, otherwise a toast shows and the return skips the
                // user info update at the end.
                if (!isBandBound()) {
                    if(!BleConnectionManager.getProxy(1).isBluetoothEnabled()){
                        Toast.makeText(getActivity(), getString(R.string.wanka_266), Toast.LENGTH_SHORT).show();

                        return;
                    }
                    BleConnectionManager.getProxy(1).reset();
                    // The listener is detached while the search screen is open; onResume attaches
                    // it again when this fragment comes back.
                    wristbandConnection.removeListener(connectionListener);
                    Intent intent = new Intent(getActivity(), BluetoothSearchActivity.class);
                    getActivity().startActivity(intent);

                } else {

                    // Unbinding clears the address both in the user info and in AppSettings, which
                    // is what isBandBound reads, then resets the proxy and updates the label and
                    // button.
                    App.getInstance().getUserInfo().setBlueAddress("");
                    AppSettings.getInstance().setBluetoothAddress(1, "");
                    BleConnectionManager.getProxy(1).reset();
                    tvDevSportBondWrist.setText(getResources().getString(R.string.bangdingshouhuan));
                    showReconnectState();
                }
                // Saves the user info after either path so an emptied address is stored.
                UserInfoDao.update(App.getInstance().getUserInfo());
            }
        });

        btnGoalSetting = (RelativeLayout) view.findViewById(R.id.btn_goal_setting);
        btnGoalSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(getActivity(), DevGoalSettingActivity.class);
                getActivity().startActivity(intent2);
            }
        });

        btnReconnect = (RelativeLayout) view.findViewById(R.id.btn_reconect);
        btnReconnect.setOnClickListener(new View.OnClickListener() {//重连
            @Override
            public void onClick(View v) {

                // Taps do nothing unless showReconnectState last set the button selected.
                if (btnReconnect.isSelected()) {
                    String bluetoothAddress = AppSettings.getInstance().getBluetoothAddress(1);

                    // A stored address means a bound band, so the tap reconnects to it directly
                    // when Bluetooth is on.
                    if (!TextUtils.isEmpty(bluetoothAddress)) {

                        if (!BleConnectionManager.getProxy(1).isConnected()) {//出错
                            if (BleConnectionManager.getProxy(1).isBluetoothEnabled()) {
                                BleConnectionManager.getProxy(1).reset();
                                BleConnectionManager.getProxy(1).onForeground();
                                BleConnectionManager.getProxy(1).connect(bluetoothAddress);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.wanka_266), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Already connected: the tap only redraws the button state.
                            if (BleConnectionManager.getProxy(1).isConnected()) {
                                showConnectedState();
                            } else if (BleConnectionManager.getProxy(1).isConnecting()) {
                                showConnectingState();
                            } else {
                                showReconnectState();
                            }
                        }
                    } else {
                        // No stored address: with Bluetooth on the tap goes to band search, as the
                        // bind button does.
                        if (!BleConnectionManager.getProxy(1).isBluetoothEnabled()) {
                            Toast.makeText(getActivity(),  getString(R.string.wanka_266), Toast.LENGTH_SHORT).show();
                        } else {
                            BleConnectionManager.getProxy(1).reset();
                            wristbandConnection.addListener(connectionListener);
                            Intent intent = new Intent(getActivity(), BluetoothSearchActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }
                }
            }
        });


        tvNowdaySportSum = (TextView) view.findViewById(R.id.tv_nowday_sport_sum);
        tvDate = (TextView) view.findViewById(R.id.tv_date);
        tvNowdaySleepSum = (TextView) view.findViewById(R.id.tv_nowday_sleep_sum);
        tvSportTarget = (TextView) view.findViewById(R.id.tv_sport_target);
        tvSportDistance = (TextView) view.findViewById(R.id.tv_sport_distance);
        tvSportCalories = (TextView) view.findViewById(R.id.tv_sport_calories);
        tvSportTime = (TextView) view.findViewById(R.id.tv_sport_time);
        tvSleepTarget = (TextView) view.findViewById(R.id.tv_sleep_target);
        tvSleepTime = (TextView) view.findViewById(R.id.tv_sleep_time);
        tvSleepOtherSleep = (TextView) view.findViewById(R.id.tv_sleep_other_sleep);
        tvSleepDeepSleep = (TextView) view.findViewById(R.id.tv_sleep_deep_sleep);
        ivBatteryStatus = (ImageView) view.findViewById(R.id.iv_battary_status);
        tvReconect = (TextView) view.findViewById(R.id.tv_reconect);
        tvDevSportBondWrist = (TextView) view.findViewById(R.id.tv_dev_sport_bond_wrist);


        sportCircleView = (Home_Circle_View) view.findViewById(R.id.home_yundongmapan_Home_SportCircle_View);
        sleepCircleView = (Home_Circle_View) view.findViewById(R.id.home_yundongmapan_Home_SleepCircle_View);

        // Circle colors come from string resources and are passed to setColor as text.
        sportCircleView.setColor(getResources().getString(R.string.circle_sport_color));
        sleepCircleView.setColor(getResources().getString(R.string.circle_sleep_color));

        sportCircleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sportIntent = new Intent(getActivity(), TodaySportActivity.class);
                // Both circles pass today's date as yyyy-MM-dd along with the data last loaded, so
                // the detail screen gets what this fragment is showing.
                sportIntent.putExtra("date", DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
                sportIntent.putExtra("SportData", daySport);
                getActivity().startActivity(sportIntent);
            }
        });
        sleepCircleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sleepIntent = new Intent(getActivity(), TodaySleepActivity.class);
                sleepIntent.putExtra("date", DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
                sleepIntent.putExtra("SleepData", daySleep);
                getActivity().startActivity(sleepIntent);
            }
        });


    }

    /**
     * Buttons that put ptrLayout into each of its states by hand.
     */
    private void initTestButtons(View view) {
        view.findViewById(R.id.test_show_loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ptrLayout.showLoading(R.string.ptr_connecting, true, 0);
            }
        });
        view.findViewById(R.id.test_show_zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ptrLayout.showIdle();
            }
        });
        view.findViewById(R.id.test_show_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ptrLayout.showError(R.string.ptr_dev_unbind, false);
            }
        });
        view.findViewById(R.id.test_show_loading_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows loading now and reposts itself every 10000 ms; it keeps running until
                // onDestroyView clears the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ptrLayout.showLoading(R.string.ptr_connecting, true, 0);
                        handler.postDelayed(this, 10000);
                    }
                });
            }
        });
        view.findViewById(R.id.test_show_top_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First run after 5000 ms, then every 10000 ms, until onDestroyView clears the
                // handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrLayout.showError(R.string.ptr_dev_unbind, false);
                        handler.postDelayed(this, 10000);
                    }
                }, 5000);
            }
        });
        view.findViewById(R.id.test_show_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ptrLayout.showComplete(R.string.ptr_sync_success, false);
            }
        });
    }

    /**
     * A band counts as bound whenever address 1 in AppSettings is neither null nor empty.
     */
    private boolean isBandBound() {
        String blueAddress = AppSettings.getInstance().getBluetoothAddress(1);
        return !TextUtils.isEmpty(blueAddress);
    }



    public void captureChart() {
        View chartView = ViewUtils.findView(getView(), R.id.ll_chart);
        View clipView = ViewUtils.findView(getView(), R.id.clip_data_info);

        // Drawing caches must be on before getDrawingCache returns the bitmaps of the two views.
        chartView.setDrawingCacheEnabled(true);
        clipView.setDrawingCacheEnabled(true);
        Bitmap bmp1 = chartView.getDrawingCache();
        Bitmap bmp2 = clipView.getDrawingCache();

        // Output is as wide as the chart and as tall as both views stacked. With a 720x400 chart
        // and a 720x200 info block the image is 720x600, chart on top and info from y = 400.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight() + bmp2.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint();


        // The white fill covers any area the two bitmaps leave uncovered, for example when the
        // info view is narrower than the chart.
        canvas.drawRGB(255, 255, 255);
        canvas.drawBitmap(bmp1, 0, 0, paint);
        canvas.drawBitmap(bmp2, 0, bmp1.getHeight(), paint);
        // Caches are turned off only after both bitmaps have been drawn, since turning a cache off
        // can free the bitmap it held.
        chartView.setDrawingCacheEnabled(false);
        clipView.setDrawingCacheEnabled(false);
        snapshotPath = ImageUtils.compressToPath(bmOverlay);
        System.gc();

    }

    private void animateSportSum(final SpannableStringBuilder text) {
        // The first animation plays on the old text; the new text is set when it ends, and 20 ms
        // later the second animation plays on it.
        Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.number_change_anim1);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvNowdaySportSum.setText(text);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.number_change_anim2);
                        tvNowdaySportSum.startAnimation(animation2);
                    }
                }, 20);
            }
        });
        tvNowdaySportSum.startAnimation(animation1);
    }

    private void animateSleepSum(final Spanned text) {
        // Same two-step swap as animateSportSum, for the sleep total.
        Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.number_change_anim1);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvNowdaySleepSum.setText(text);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.number_change_anim2);
                        tvNowdaySleepSum.startAnimation(animation2);
                    }
                }, 20);
            }
        });
        tvNowdaySleepSum.startAnimation(animation1);
    }

    public String getSleepHours() {
        // Sleep time is read as seconds and returned unrounded, 27000 giving "7.5" and 25000
        // giving "6.944444444444445".
        double v = daySleep.getTotalSleepTime() / 60.0 / 60.0;
        return "" + v;
    }

    public String getDeepSleepHours() {
        double v = daySleep.getDeepSleepTime() / 60.0 / 60.0;
        // Rounded to one decimal with the default locale, so 5400 gives "1.5", and the separator
        // follows the device locale.
        return String.format("%.1f", v);
    }

    public String getLightSleepHours() {
        double v = daySleep.getLightSleepTime() / 60.0 / 60.0;
        return String.format("%.1f", v);
    }

    /**
     * Returns 1 when steps are at or above the goal, so 8000 steps with an 8000 goal counts as
     * reached; otherwise 0.
     */
    public int isSportGoalReached() {
        if (daySport.getTotalSteps() >= App.getInstance().getUserInfo().getSportGoal())
            return 1;
        return 0;
    }

    public String getSleepSumText() {

        // Returns the text on screen, so during a sleep-total animation it is still the old value
        // until the first animation ends.
        String text = tvNowdaySleepSum.getText().toString().trim();
        Log.e("zwk_DevSportFragment", text);
        return text;
    }

    /**
     * Always in kilometers, whatever App.isImperialUnit() selects for the on-screen distance.
     */
    public String getDistanceText() {
        return DistanceFormatter.formatKm(daySport.getTotalDistance());
    }
}
