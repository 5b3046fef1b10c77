/*
 * Screen for the band's reminder settings: 12/24-hour display, metric or imperial units, light and
 * vibration switches per alert type, and a vibration-count slider for each. onCreate loads saved
 * values into the widgets before attaching listeners. Every change then compares the widgets,
 * serialized by buildSettingsJson and buildShakeJson, with the stored JSON strings to show or hide
 * the save bar. Saving sends a CompactReminderPacket over Bluetooth, plus a server request for the
 * default user. The stored strings are replaced only when an ACTION_SETTING_SUCCESS broadcast
 * reaches the handler with arg1 103. Bluetooth connection broadcasts toggle the disconnected
 * overlays, and with the domestic feature the screen also asks for notification and accessibility
 * access.
 */
package com.cymetro.wankasportwristlet.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.NncMService;
import com.cymetro.wankasportwristlet.common.NotificationCollector;
import com.cymetro.wankasportwristlet.model.CompactReminderPacket;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.FormatUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ServiceUtils;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.ShakeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI 手环设置
 */
public class WristBandConfiguration extends BaseActivity implements View.OnClickListener {

    private CheckBox alarmLightBox;
    private CheckBox alarmShakeBox;
    private CheckBox lowPowerLightBox;
    private CheckBox lowPowerShakeBox;
    private CheckBox smsLightBox;
    private CheckBox smsShakeBox;
    private CheckBox callShakeBox;
    private CheckBox callLightBox;
    private CheckBox emailShakeBox;
    private CheckBox emailLightBox;
    private RadioButton hour12Radio;
    private RadioButton hour24Radio;
    private RadioButton metricRadio;
    private RadioButton imperialRadio;
    /**
     * Vibration-count sliders; their progress values are what buildShakeJson serializes and
     * buildSettingPacket sends. spaceShake has no checkbox and is always shown.
     */
    private ShakeLayout alarmShake, lowPowerShake, spaceShake;
    private ShakeLayout smsShake, emailShake, callShake;
    private LinearLayout emailNotifyLayout;
    private RadioGroup hourSystemGroup; // 小时制选择
    private RadioGroup unitGroup; // 单位选择
    private BroadcastReceiver settingReceiver;
    private View disconnectLayout; // 抖动以下的lay，未连接蓝牙提示
    private View shieldingLayout; // 抖动以下的lay 蓝牙连接时挡住，可点击
    private View saveLayout;
    private WaitingDialog loadingDialog;

    private static final String[] SETTING_KEYS = {"SettingTimeShow", "SettingDistanceShow", "SettingAlarmLED", "SettingAlarmShock", "SettingLowPowerLED", "SettingLowPowerShock", "SettingPhoneSMSLED", "SettingPhoneSMSShock", "SettingPhoneTelLED", "SettingPhoneTeLShock"};
    /**
     * Tag of the last server save, built from the login user id and the current time. The handler
     * compares the addUserSetting reply against it.
     */
    private String requestTag = "";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onCreate, so it is unregistered here on every destroy.
        unregisterReceiver(settingReceiver);
        if (this.emailShakeBox != null) {
            // Persists whether email vibration is on, so the email shake box also decides whether
            // a notification listener is wanted.
            AppSettings.getInstance().setNeedNotificationListener(this.emailShakeBox.isChecked());
        }
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only when the band is connected and the save bar is visible. The
        // save bar is visible exactly when the widgets differ from the stored settings.
        if (BleConnectionManager.getProxy(1).isConnected() && saveLayout.getVisibility() == View.VISIBLE) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.wanka_165))
                    .setPositiveButton(R.string.wancheng, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Routes through the same save path as tapping the save bar, so the
                            // activity stays open until the save is confirmed or times out.
                            WristBandConfiguration.this.onClick(saveLayout);
                        }
                    })
                    .setNegativeButton(R.string.wanka_166, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Leaves without sending anything; the unsaved widget values are
                            // dropped.
                            WristBandConfiguration.this.finish();
                        }
                    })
                    .create().show();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        // 标题
        setTitle(getResources().getString(R.string.item_bracelet_zhou));
        // 右上角跳转设备信息
        showRightImageButton();
        setRightImageBtnBg(R.drawable.setting_nav_about);

        // 显示12,24小时
        hourSystemGroup = (RadioGroup) findViewById(R.id.rg_hour_system);
        hour12Radio = (RadioButton) findViewById(R.id.hour_system_12);
        hour24Radio = (RadioButton) findViewById(R.id.hour_system_24);

        // 单位公制，英制
        unitGroup = (RadioGroup) findViewById(R.id.rg_unit);
        metricRadio = (RadioButton) findViewById(R.id.metric_unit);// 公里，摄氏度
        imperialRadio = (RadioButton) findViewById(R.id.imperial_unit);// 英里，华氏度

        alarmLightBox = (CheckBox) findViewById(R.id.alarm_light);
        alarmShakeBox = (CheckBox) findViewById(R.id.alarm_shake);
        lowPowerLightBox = (CheckBox) findViewById(R.id.low_power_light);
        lowPowerShakeBox = (CheckBox) findViewById(R.id.low_power_shake);

        smsLightBox = (CheckBox) findViewById(R.id.sms_light);
        smsShakeBox = (CheckBox) findViewById(R.id.sms_shake);
        callLightBox = (CheckBox) findViewById(R.id.call_light);
        callShakeBox = (CheckBox) findViewById(R.id.call_shake);
        this.emailShakeBox = (CheckBox) this.findViewById(R.id.email_shake);
        this.emailLightBox = (CheckBox) this.findViewById(R.id.email_light);

        alarmShake = (ShakeLayout) ViewUtils.findView(this, R.id.shake_alarm);
        lowPowerShake = (ShakeLayout) ViewUtils.findView(this, R.id.shake_low_power);

        smsShake = (ShakeLayout) ViewUtils.findView(this, R.id.shake_sms);
        callShake = (ShakeLayout) ViewUtils.findView(this, R.id.shake_call);
        spaceShake = (ShakeLayout) ViewUtils.findView(this, R.id.shake_space);
        this.emailShake = (ShakeLayout) ViewUtils.findView(this, R.id.shake_email);

        disconnectLayout = findViewById(R.id.disconnect_layout);
        shieldingLayout = findViewById(R.id.shielding_layout);
        saveLayout = findViewById(R.id.save_layout);
        this.emailNotifyLayout = (LinearLayout) this.findViewById(R.id.lv_email_notity);
        // The email reminder row is offered only with the domestic feature; loadShakeSettings and
        // buildSettingPacket check the same flag for the email slider and flags.
        if (App.hasDomesticFeature()) {
            this.emailNotifyLayout.setVisibility(View.VISIBLE);
        } else {
            this.emailNotifyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrist_band_configuration);
        needShowLoading = false; // 隐藏获取数据进度条
        // Modal progress shown while a save packet is in flight. On timeout it is dismissed with a
        // failure toast, and the save bar stays visible because the stored settings were not
        // replaced.
        loadingDialog = new WaitingDialog(this, true, getString(R.string.wanka_167), new WaitingDialog.Callback() {
            @Override
            public void onCancel(WaitingDialog dialog) {
            }

            @Override
            public void onTimeout() {
                loadingDialog.dismiss();
                ToastHelper.showReplacingToast(getString(R.string.wanka_168));
            }
        });

        // Order matters: the widgets must be found before they are filled. Saved values are loaded
        // before bindListeners, so the many setChecked and check calls during loading do not each
        // rerun the change check. updateSaveVisibility is then called once by hand.
        initViews();

        loadShakeSettings();
        loadSettingsFromCache();
        updateConnectionViews();
        updateSaveVisibility();
        bindListeners();
        // Registered after the views exist, because the handler's connection messages touch
        // disconnectLayout and shieldingLayout.
        registerSettingReceiver();
        if (App.hasDomesticFeature()) {
            this.checkNotificationAccess();
        }
    }

    private void checkNotificationAccess() {
        // Notification type becomes -1 on API 18+ when the NotificationCollector service is not
        // running; otherwise, including every device below API 18, it becomes 2.
        if (App.isApi18OrAbove() && !ServiceUtils.isServiceRunning(App.getInstance(), NotificationCollector.class.getName())) {
            Log.d("rd96", "aaaaaaa");
            AppSettings.getInstance().setNotificationType(-1);
        } else {
            AppSettings.getInstance().setNotificationType(2);
        }

        // The listener-access prompt takes priority. The accessibility prompt is considered only
        // when listener access is already granted or the API is below 18, and the type is not 2.
        // Example: API 18+, listener enabled but the collector not running gives type -1, so the
        // accessibility dialog is offered.
        if (App.isApi18OrAbove() && !ServiceUtils.isNotificationListenerEnabled()) {
            Log.d("rd96", "bbbb");
            this.showNotifyListenerDialog();
        } else if (AppSettings.getInstance().getNotificationType() != 2) {
            Log.d("rd96", "cccccc");
            this.showAccessibilityDialog();
        }
    }

    private synchronized void showAccessibilityDialog() {
        // The prompt appears only while the band is connected and the accessibility service is
        // off; declining closes this screen.
        if (BleConnectionManager.getProxy(1).isConnected() && !NncMService.isAccessibilityServiceEnabled(this)) {
            DialogHelper.buildDialog(this, null, this.getString(R.string.open_accessibility), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            WristBandConfiguration.this.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            WristBandConfiguration.this.finish();
                            break;
                    }
                }
            }, new String[]{this.getString(R.string.wanka_16), this.getString(R.string.wanka_70)}).show();
        }
    }

    private synchronized void showNotifyListenerDialog() {
        final WristBandConfiguration self = this;
        // Shown only while the band is connected; the negative button closes this settings screen
        // instead of leaving it open without listener access.
        if (BleConnectionManager.getProxy(1).isConnected()) {
            DialogHelper.buildDialog(this, null, this.getString(R.string.to_open_notifyListener), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            WristBandConfiguration.openNotificationListenerSettings(self);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            self.finish();
                            break;
                    }
                }
            }, new String[]{this.getString(R.string.wanka_16), this.getString(R.string.wanka_70)}).show();
        }
    }

    /**
     * Uses the notification-listener settings action by its string name rather than a constant.
     */
    public static void openNotificationListenerSettings(Context context) {
        context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    private void bindListeners() {
        // Radio changes only need the save-bar check, since the hour and unit choices have no
        // sliders.
        RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSaveVisibility();
            }
        };
        hourSystemGroup.setOnCheckedChangeListener(radioGroupListener);
        unitGroup.setOnCheckedChangeListener(radioGroupListener);

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveVisibility();
            }
        };
        
        // The shake listener reruns the save-bar check and then shows each slider only while its
        // vibration box is checked. The space slider is always shown because it has no box of its
        // own.
        CompoundButton.OnCheckedChangeListener shakChanged = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveVisibility();
                alarmShake.setShow(alarmShakeBox.isChecked());
                lowPowerShake.setShow(lowPowerShakeBox.isChecked());
                smsShake.setShow(smsShakeBox.isChecked());
                callShake.setShow(callShakeBox.isChecked());
                emailShake.setShow(emailShakeBox.isChecked());
                spaceShake.setShow(true);
            }
        };
        alarmLightBox.setOnCheckedChangeListener(checkedChangeListener);
        alarmShakeBox.setOnCheckedChangeListener(shakChanged);

        lowPowerLightBox.setOnCheckedChangeListener(checkedChangeListener);
        lowPowerShakeBox.setOnCheckedChangeListener(shakChanged);

        smsLightBox.setOnCheckedChangeListener(checkedChangeListener);
        smsShakeBox.setOnCheckedChangeListener(shakChanged);
        callLightBox.setOnCheckedChangeListener(checkedChangeListener);
        callShakeBox.setOnCheckedChangeListener(shakChanged);
        this.emailShakeBox.setOnCheckedChangeListener(shakChanged);
        // The email light box shares the shake listener, so toggling it also refreshes slider
        // visibility, not only the save bar.
        this.emailLightBox.setOnCheckedChangeListener(shakChanged);

        // Slider changes are checked when the user stops dragging, via onProgressStop, not on
        // every step.
        ShakeLayout.ProgressCallback updateLister = new ShakeLayout.ProgressCallback() {
            @Override
            public void onProgressStop(SeekBar bar, int newVal) {
                updateSaveVisibility();
            }
        };

        alarmShake.setCallback(updateLister);
        lowPowerShake.setCallback(updateLister);

        smsShake.setCallback(updateLister);
        callShake.setCallback(updateLister);
        spaceShake.setCallback(updateLister);
        this.emailShake.setCallback(updateLister);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_layout:
                // An unchanged screen skips the packet and goes straight to the saved toast, which
                // also hides the save bar.
                boolean hasChanged = hasSettingChanged();
                if (hasChanged) {
                    sendSettingPacket();
                } else {
                    onSettingSaved();
                }
                break;
        }
    }

    private boolean hasSettingChanged() {
        // The shake JSON is compared first; the settings JSON is built and compared only when the
        // shake counts match.
        boolean hasChanged = !buildShakeJson().equals(AppSettings.getInstance().getShakeSetting());
        if (!hasChanged) {
            hasChanged = !(buildSettingsJson().equals(App.getInstance().getUserInfo().getSetting(2)));
        }
        return hasChanged;
    }

    private void sendSettingPacket() {
        // The second argument is handed to WaitingDialog; the dialog's onTimeout callback handles
        // the case where no success broadcast arrives.
        loadingDialog.showMessage(getString(R.string.wanka_169), 30);
        AppSettings.getInstance().setConfigurationFlag(true);
        // Only the default user gets a server copy; every user gets the Bluetooth packet below.
        if (App.isDefaultUser()) {
            saveSettingsToServer();
        }
        // The stored JSON is not updated here. It is replaced only when the success broadcast is
        // handled, so a failed send leaves the save bar visible.
        CompactReminderPacket pkt = buildSettingPacket();
        BleManager.getInstance().getDeviceSender().sendDeviceSetting(pkt);
    }

    @Override
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages are matched by the hash code of the action names the receiver is
                // registered for, plus the addUserSetting reply of the server request.
                if (msg.what == "ACTION_SETTING_SUCCESS".hashCode()) {
                    switch (msg.arg1) {
                        // Only arg1 103 is handled: the current widget state becomes the stored
                        // baseline, then the saved toast is shown and the dialog dismissed.
                        case 103:
                            AppSettings.getInstance().setShakeSetting(buildShakeJson());
                            App.getInstance().getUserInfo().setSetting(2, buildSettingsJson());
                            onSettingSaved();
                            break;
                    }
                } else if (msg.what == "ACTION_INTENT_BLUECONNSUCCESS".hashCode()) {
                    updateConnectionViews();
                } else if (msg.what == "ACTION_INTENT_BLUECONNFAILES".hashCode()) {
                    updateConnectionViews();
                } else if (msg.what == "addUserSetting".hashCode()) {
                    LogHelper.pp(getString(R.string.wanka_173), msg.obj);
                    if (WristBandConfiguration.this.requestTag.equals(msg.obj) || "0".equals(msg.obj)) {
                        ;
                    } else if ("500".equals(msg.obj)) {
                        ;
                        ;
                    }
                }
            }
        };
    }

    // 更新保存布局是否可见
    private void updateSaveVisibility() {
        // True when both serialized forms equal the stored strings, meaning nothing is unsaved, so
        // the bar is hidden. Example: checking alarmLightBox changes key "23", the settings JSON
        // no longer matches, and the bar appears; unchecking it restores the match and hides the
        // bar. The comparison is on raw strings, so the stored value must come from these same
        // builders.
        boolean hasChanged = buildSettingsJson().equals(App.getInstance().getUserInfo().getSetting(2)) && buildShakeJson().equals(AppSettings.getInstance().getShakeSetting());
        saveLayout.setVisibility(hasChanged ? View.GONE : View.VISIBLE);
    }

    private void onSettingSaved() {
        ToastHelper.showReplacingToast(getString(R.string.wanka_174));
        // Called both after a confirmed save and directly when nothing changed, in which case no
        // dialog is showing.
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        saveLayout.setVisibility(View.GONE);
    }


    private void registerSettingReceiver() {
        // ActionBroadcastReceiver is given mHandler, so the broadcasts reach handleMessage above.
        settingReceiver = new ActionBroadcastReceiver(mHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SETTING_SUCCESS");
        filter.addAction("ACTION_INTENT_BLUECONNSUCCESS");
        filter.addAction("ACTION_INTENT_BLUECONNFAILES");
        registerReceiver(settingReceiver, filter);
    }


    private void loadShakeSettings() {
        // Stored as a JSON array of counts in the order written by buildShakeJson: alarm, low
        // power, SMS, call, space, then email.
        String setting = AppSettings.getInstance().getShakeSetting();
        LogHelper.pp("读取震动次数" + setting);
        JSONArray array;
        try {
            // If the string does not parse, or holds fewer than five numbers, the JSONException is
            // caught and none of the ranges below is set.
            array = new JSONArray(setting);
            int alarmCount = array.getInt(0);
            int lowpowerCount = array.getInt(1);
            int smsCount = array.getInt(2);
            int callCount = array.getInt(3);
            int spaceCount = array.getInt(4);
            /**
             * 设置默认震动次数为三次
             */
            int emailCount = 3;
            // Arrays with only five entries carry no email count, so the email slider falls back
            // to 3 vibrations.
            if (array.length() > 5)
                emailCount = array.getInt(5);
            // The first two arguments are 1 and 20 for every slider; the third argument differs
            // per slider.
            alarmShake.setRange(1, 20, 7, alarmCount);
            lowPowerShake.setRange(1, 20, 1, lowpowerCount);
            smsShake.setRange(1, 20, 3, smsCount);
            callShake.setRange(1, 20, 5, callCount);
            spaceShake.setRange(1, 20, 3, spaceCount);
            // The email slider is configured only with the domestic feature, matching the
            // visibility of the email row.
            if (App.hasDomesticFeature()) {
                this.emailShake.setRange(1, 20, 3, emailCount);
            }
        } catch (JSONException e) {
        }
    }

    // 根据蓝牙连接状态切换提示层和遮挡层
    private void updateConnectionViews() {
        boolean connected = BleConnectionManager.getProxy(1).isConnected();
        disconnectLayout.setVisibility(connected ? View.GONE : View.VISIBLE);
        // Both layers follow the same rule: visible while disconnected, gone while connected.
        shieldingLayout.setVisibility(!connected ? View.VISIBLE : View.GONE);
        // The top-right button opens device information, so it is offered only while connected.
        if (connected) {
            showRightImageButton();
        } else {
            dismissRightImageButton();
        }
    }


    private String buildShakeJson() {
        JSONArray array = new JSONArray();
        // Array order must match the indexes read in loadShakeSettings (0 to 5).
        array.put(alarmShake.getProgress());
        array.put(lowPowerShake.getProgress());
        array.put(smsShake.getProgress());
        array.put(callShake.getProgress());
        array.put(spaceShake.getProgress());
        // The email count is always written, even without the domestic feature, so the stored
        // array has six entries.
        array.put(this.emailShake.getProgress());
        return array.toString();
    }

    private void loadSettingsFromCache() {
        // Same key-to-widget mapping as buildSettingsJson: "21" hour mode, "22" units, then "23"
        // to "2c" as light/vibration pairs for alarm, low power, SMS, call and email.
        String json = App.getInstance().getUserInfo().getSetting(2);
        // With no cached settings the widgets keep their layout defaults and slider visibility is
        // not adjusted here.
        if (!TextUtils.isEmpty(json)) {
            Log.d("liu", json.toString());
            try {
                JSONObject obj = new JSONObject(json);
                // A missing key throws and stops the rest of the parsing, but boxes already set
                // keep their new values and the slider visibility below still runs.
                setHourSystem24(FormatUtils.isOn(obj.getString("21")));
                setUnitImperial(FormatUtils.isOn(obj.getString("22")));
                alarmLightBox.setChecked(FormatUtils.isOn(obj.getString("23")));
                alarmShakeBox.setChecked(FormatUtils.isOn(obj.getString("24")));
                lowPowerLightBox.setChecked(FormatUtils.isOn(obj.getString("25")));
                lowPowerShakeBox.setChecked(FormatUtils.isOn(obj.getString("26")));
                smsLightBox.setChecked(FormatUtils.isOn(obj.getString("27")));
                smsShakeBox.setChecked(FormatUtils.isOn(obj.getString("28")));
                callLightBox.setChecked(FormatUtils.isOn(obj.getString("29")));
                callShakeBox.setChecked(FormatUtils.isOn(obj.getString("2a")));
                this.emailLightBox.setChecked(FormatUtils.isOn(obj.getString("2b")));
                this.emailShakeBox.setChecked(FormatUtils.isOn(obj.getString("2c")));
                Log.d("email", "emailShake::::" + this.emailShakeBox.isChecked());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            alarmShake.setShow(alarmShakeBox.isChecked());
            lowPowerShake.setShow(lowPowerShakeBox.isChecked());
            smsShake.setShow(smsShakeBox.isChecked());
            callShake.setShow(callShakeBox.isChecked());
            // The space slider is shown regardless of the stored values, as in the shake listener.
            spaceShake.setShow(true);
            this.emailShake.setShow(this.emailShakeBox.isChecked());
        }
    }


    private boolean is24HourFormat() {
        // Reads the group rather than hour24Radio, so only the checked id decides the mode.
        return hourSystemGroup.getCheckedRadioButtonId() == R.id.hour_system_24;
    }

    private void setHourSystem24(boolean is24) {
        hourSystemGroup.check(is24 ? R.id.hour_system_24 : R.id.hour_system_12);
    }

    private void setUnitImperial(boolean isImperial) {
        unitGroup.check(isImperial ? R.id.imperial_unit : R.id.metric_unit);
    }


    private String buildSettingsJson() {
        JSONObject obj = new JSONObject();
        try {
            // Keys are written in the fixed order "21" to "2c", so identical widget states always
            // give identical strings for the comparisons elsewhere.
            obj.put("21", FormatUtils.boolToString(is24HourFormat()));
            obj.put("22", FormatUtils.boolToString(unitGroup.getCheckedRadioButtonId() == R.id.imperial_unit));
            obj.put("23", FormatUtils.boolToString(alarmLightBox.isChecked()));
            obj.put("24", FormatUtils.boolToString(alarmShakeBox.isChecked()));
            obj.put("25", FormatUtils.boolToString(lowPowerLightBox.isChecked()));
            obj.put("26", FormatUtils.boolToString(lowPowerShakeBox.isChecked()));
            obj.put("27", FormatUtils.boolToString(smsLightBox.isChecked()));
            obj.put("28", FormatUtils.boolToString(smsShakeBox.isChecked()));
            obj.put("29", FormatUtils.boolToString(callLightBox.isChecked()));
            obj.put("2a", FormatUtils.boolToString(callShakeBox.isChecked()));
            obj.put("2b", FormatUtils.boolToString(this.emailLightBox.isChecked()));
            obj.put("2c", FormatUtils.boolToString(this.emailShakeBox.isChecked()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }


    @Override
    protected void onRightImageBtnClick() {
        super.onRightImageBtnClick();
        Intent intent = new Intent();
        intent.setClass(WristBandConfiguration.this, SetDeviceInformationActivity.class);
        startActivity(intent);
    }


    /**
     * 修改用户的设置
     */
    public void saveSettingsToServer() {
        // A new tag is made for each request, so replies can be told apart by it.
        this.requestTag = App.getLoginUserId() + DateUtils.formatNow();
        new RequestTask().execute(
                App.getLoginUserId(), 2, buildSettingsJson(), this.requestTag, "addUserSetting");
    }


    private CompactReminderPacket buildSettingPacket() {
        // 1 means 24-hour display and 0 means 12-hour.
        byte hourMode = (byte) (is24HourFormat() ? 1 : 0);
        CompactReminderPacket.PhoneFlags phonePkt = new CompactReminderPacket.PhoneFlags(callShakeBox.isChecked(), callLightBox.isChecked(), false);
        CompactReminderPacket.ExtraFlags smsPkt = new CompactReminderPacket.ExtraFlags(smsShakeBox.isChecked(), smsLightBox.isChecked(), false);
        CompactReminderPacket.ModeFlags alarmPkt = new CompactReminderPacket.ModeFlags(alarmShakeBox.isChecked(), alarmLightBox.isChecked(), false);
        CompactReminderPacket.CalendarFlags lowPowerFlags = new CompactReminderPacket.CalendarFlags(lowPowerShakeBox.isChecked(), lowPowerLightBox.isChecked(), false);
        CompactReminderPacket.DayFlags dayFlags = new CompactReminderPacket.DayFlags(this.emailShakeBox.isChecked(), this.emailLightBox.isChecked(), false);


        // Each progress value is cast to a byte, so only its low 8 bits reach the packet.
        CompactReminderPacket.ExtraByte callVibration = new CompactReminderPacket.ExtraByte((byte) (callShake.getProgress()));
        CompactReminderPacket.ExtraByte smsVibration = new CompactReminderPacket.ExtraByte((byte) (smsShake.getProgress()));
        CompactReminderPacket.ExtraByte alarmVibration = new CompactReminderPacket.ExtraByte((byte) (alarmShake.getProgress()));
        CompactReminderPacket.ExtraByte lowPowerVibration = new CompactReminderPacket.ExtraByte((byte) (lowPowerShake.getProgress()));
        CompactReminderPacket.ExtraByte spaceVibration = new CompactReminderPacket.ExtraByte((byte) (spaceShake.getProgress()));
        CompactReminderPacket.ExtraByte emailVibration = new CompactReminderPacket.ExtraByte((byte) (this.emailShake.getProgress()));
        // Counts go in the order call, SMS, alarm, low power, then email only with the domestic
        // feature, and the space count last. Without the domestic feature the list has five
        // entries; with it, six.
        List<CompactReminderPacket.ExtraByte> vibrationTimes = new ArrayList<CompactReminderPacket.ExtraByte>();
        vibrationTimes.add(callVibration);
        vibrationTimes.add(smsVibration);
        vibrationTimes.add(alarmVibration);
        vibrationTimes.add(lowPowerVibration);
        if (App.hasDomesticFeature()) {
            vibrationTimes.add(emailVibration);
        }
        vibrationTimes.add(spaceVibration);


        CompactReminderPacket pkt = new CompactReminderPacket(hourMode, phonePkt, smsPkt, alarmPkt, lowPowerFlags, vibrationTimes, (byte) 0);
        // The email vibration and light flags are sent only with the domestic feature, as the
        // first byte of DayFlags.toBytes() placed in the packet's extra flag.
        if (App.hasDomesticFeature()) {
            pkt.setExtraFlag(dayFlags.toBytes()[0]);
        }
        return pkt;
    }
}
