/*
 * Edits the wristband's reminder configuration: clock format, units, light and vibration toggles
 * for alarm, low battery, SMS and call, five vibration-count sliders, and per-app flags and levels
 * read from stored settings. On create, the per-app settings are loaded into fields and
 * vibrateMap, and the controls are filled from two stored strings. Listeners then show the save
 * bar whenever the on-screen state, serialized as JSON, differs from the stored strings. Saving
 * builds a ReminderPacket and sends it over BLE. Both strings are stored and the bar hidden only
 * when a success message reaches the handler, and connection broadcasts toggle the disconnected
 * overlays.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.ReminderPacket;
import com.cymetro.wankasportwristlet.model.ReminderPacket.AlarmFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.CallFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.LowBatteryFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.RawByte;
import com.cymetro.wankasportwristlet.model.ReminderPacket.SmsFlags;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.NncMService;
import com.cymetro.wankasportwristlet.common.NotificationCollector;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WristBandConfiguration_new extends BaseActivity implements View.OnClickListener {
    /**
     * Overlay shown, together with shieldingLayout, only while the band is disconnected (see
     * refreshConnectionState).
     */
    private View disconnectLayout;
    private View shieldingLayout;
    /**
     * Save bar, visible exactly while the built JSON differs from what is stored; it is also the
     * view passed to onClick when saving.
     */
    private View saveLayout;
    /**
     * Tag built in sendUserSetting from the login user id and the current time; the handler
     * compares incoming results against it. Empty until the first upload.
     */
    private String lastUserSetting = "";


    /**
     * Created and registered in registerSettingReceiver during onCreate and unregistered in
     * onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver settingReceiver;

    /**
     * Shown while a sync runs; its timeout callback ends the wait when no success message arrives.
     */
    private WaitingDialog progressDialog;
    private RadioGroup hourSystemGroup;
    private RadioButton hour12Button;
    private RadioButton hour24Button;
    private RadioGroup unitGroup;
    private RadioButton metricButton;
    private RadioButton imperialButton;

    private CheckBox alarmLightCheck;
    private CheckBox alarmShakeCheck;
    private ShakeLayout alarmShakeLayout;
    private CheckBox lowPowerLight;
    private CheckBox lowPowerShake;
    private ShakeLayout lowPowerShakeLayout;
    private CheckBox smsLight;
    private CheckBox smsShake;
    private ShakeLayout smsShakeLayout;
    private CheckBox callLight;
    private CheckBox callShake;
    private ShakeLayout callShakeLayout;
    private ShakeLayout spaceShakeLayout;

    private CheckBox emailShake;
    private CheckBox emailLight;

    /**
     * Per-app flag objects for the email entry and nine other apps, replaced together by
     * loadNineItemsSettings and passed unchanged into the packet by buildSettingsPacket.
     */
    ReminderPacket.MailFlags emailVibrate;
    ReminderPacket.VkFlags vkVibrate;
    ReminderPacket.FacebookFlags facebookVibrate;
    ReminderPacket.TwitterFlags twitterVibrate;
    ReminderPacket.InstagramFlags instagramVibrate;
    ReminderPacket.SnapchatFlags snapchatVibrate;
    ReminderPacket.TelegramFlags telegramVibrate;
    ReminderPacket.ViberFlags viberVibrate;
    ReminderPacket.SkypeFlags skypeVibrate;
    ReminderPacket.WhatsappFlags whatsappVibrate;

    /**
     * Per-app vibration levels, assigned alongside the flag fields; buildSettingsPacket puts them
     * in the packet's level list, while vibrateMap holds the same values as ints for the JSON
     * strings.
     */
    ReminderPacket.RawByte emailShakeLevel;
    ReminderPacket.RawByte vkShakeLevel;
    ReminderPacket.RawByte facebookShakeLevel;
    ReminderPacket.RawByte twitterShakeLevel;
    ReminderPacket.RawByte instagramShakeLevel;
    ReminderPacket.RawByte snapchatShakeLevel;
    ReminderPacket.RawByte telegramShakeLevel;
    ReminderPacket.RawByte viberShakeLevel;
    ReminderPacket.RawByte skypeShakeLevel;
    ReminderPacket.RawByte whatsappShakeLevel;

    /**
     * Keyed by fixed strings such as "vibrateEmail"; buildVibrateJson and buildUserSettingsJson
     * fetch every one of the ten keys directly, so the map must be filled before either runs.
     */
    private HashMap<String,VibrateSetting> vibrateMap = new HashMap<>();
    /**
     * Snapshot of one app's shake flag, light flag and level; instances are created only in
     * loadNineItemsSettings and are read only through the getters.
     */
    public class VibrateSetting{
        boolean shakeEnabled;
        boolean lightEnabled;
        int level;
        public VibrateSetting(boolean shakeEnabled, boolean lightEnabled, int level) {
            this.shakeEnabled = shakeEnabled;
            this.lightEnabled = lightEnabled;
            this.level = level;
        }
        public boolean isShakeEnabled() {
            return shakeEnabled;
        }
        public boolean isLightEnabled() {
            return lightEnabled;
        }
        public int getLevel() {
            return level;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view exists because updateSaveVisibility, called below, builds both JSON
        // strings from vibrateMap; a JSONException is only logged.
        try {
            loadNineItemsSettings();
            Log.e("WristBandConfig","onCreate初始化map集合完成");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("WristBandConfig","onCreate初始化map集合失败");
            Log.e("WristBandConfig",e.toString());
        }
        // The layout must be set before initViews looks up the widgets.
        setContentView(R.layout.activity_wrist_band_configuration_new);
        needShowLoading = false;
        //Loading
        progressDialog = new WaitingDialog(this, true, getString(R.string.wanka_167), new WaitingDialog.Callback() {
            @Override
            public void onTimeout() {
                // On timeout the dialog closes and a toast appears; nothing is stored, so the save
                // bar stays visible.
                progressDialog.dismiss();
                ToastHelper.showReplacingToast(getString(R.string.wanka_168));
            }

            @Override
            public void onCancel(WaitingDialog waitingDialog) {
            }

        });
        // The order matters: views first, then the sliders and checkboxes are filled, and
        // listeners are bound only afterwards, so the fill calls do not trigger
        // updateSaveVisibility; the explicit call sets the initial save-bar state.
        initViews();
        loadVibrateLevels();//从本地加载设置的震动次数
        loadUserSettings();
        refreshConnectionState();
        updateSaveVisibility();
        bindListeners();
        // Registered after the views exist because the handler it feeds updates them.
        registerSettingReceiver();

        // May show a dialog whose negative button finishes this activity.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Re-reads the stored per-app settings each time the screen comes to the front,
            // creating new flag, level and VibrateSetting objects. Checkboxes, sliders and
            // save-bar visibility are not refreshed here. If parsing throws, vibrateMap keeps its
            // previous entries, because it is cleared only after every key has been read.
            loadNineItemsSettings();//重新加载九项内容设置，VibrateSetting对象和MailFlags等都是新的
            Log.e("WristBandConfig","onResume初始化map集合完成");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("WristBandConfig","onResume初始化map集合失败");
            Log.e("WristBandConfig",e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in registerSettingReceiver.
        unregisterReceiver(settingReceiver);
    }

    @Override
    public void onBackPressed() {
        // Prompts only when connected and there are unsaved changes; otherwise back behaves
        // normally.
        if (BleConnectionManager.getProxy(1).isConnected() && saveLayout.getVisibility() == View.VISIBLE) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.wanka_165)).setPositiveButton(R.string.wancheng, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Reuses the save-button path, so the activity stays open while the sync runs.
                    WristBandConfiguration_new.this.onClick(saveLayout);
                }
            }).setNegativeButton(R.string.wanka_166, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Leaves without saving; stored settings are untouched.
                    finish();
                }
            }).create().show();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        setTitle(getResources().getString(R.string.item_bracelet_zhou));
        // Shown here; refreshConnectionState hides it again while disconnected.
        showRightImageButton();
        setRightImageBtnBg(R.drawable.setting_nav_about);
        hourSystemGroup = (RadioGroup) findViewById(R.id.rg_hour_system);
        hour12Button = (RadioButton) findViewById(R.id.hour_system_12);
        hour24Button = (RadioButton) findViewById(R.id.hour_system_24);

        unitGroup = (RadioGroup) findViewById(R.id.rg_unit);
        metricButton = (RadioButton) findViewById(R.id.metric_unit);
        imperialButton = (RadioButton) findViewById(R.id.imperial_unit);

        alarmLightCheck = (CheckBox) findViewById(R.id.alarm_light);
        alarmShakeCheck = (CheckBox) findViewById(R.id.alarm_shake);
        lowPowerLight = (CheckBox) findViewById(R.id.low_power_light);
        lowPowerShake = (CheckBox) findViewById(R.id.low_power_shake);
        smsLight = (CheckBox) findViewById(R.id.sms_light);
        smsShake = (CheckBox) findViewById(R.id.sms_shake);
        callLight = (CheckBox) findViewById(R.id.call_light);
        callShake = (CheckBox) findViewById(R.id.call_shake);
        emailShake = (CheckBox)findViewById(R.id.email_shake);
        emailLight = (CheckBox)findViewById(R.id.email_light);

        alarmShakeLayout = (ShakeLayout) ViewUtils.findView(this, R.id.shake_alarm);
        lowPowerShakeLayout = (ShakeLayout) ViewUtils.findView(this, R.id.shake_low_power);
        smsShakeLayout = (ShakeLayout) ViewUtils.findView(this, R.id.shake_sms);
        callShakeLayout = (ShakeLayout) ViewUtils.findView(this, R.id.shake_call);
        // The space slider has no checkbox of its own; the listeners always keep it shown.
        spaceShakeLayout = (ShakeLayout) ViewUtils.findView(this, R.id.shake_space);
        disconnectLayout = findViewById(R.id.disconnect_layout);
        shieldingLayout = findViewById(R.id.shielding_layout);
        saveLayout = findViewById(R.id.save_layout);
        // 点击设置界面的通知按钮
        Button btnNotify = (Button) findViewById(R.id.btn_notification);
        btnNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the per-app notification screen, handing it the current on-screen values
                // rather than the stored ones.
                Intent intent = new Intent(WristBandConfiguration_new.this, NotificationSettingActivity.class);
                startWithSettings(intent);
            }
        });
    }

    private void startWithSettings(Intent callingIntent) {
        // 24-hour maps to 1 and 12-hour to 0; the value goes into the extra as an int.
        byte clock_disp_type = is24HourFormat() ? (byte) 1 : (byte) 0;
        // Each flag constructor takes the shake state, then the light state, then false, matching
        // buildSettingsPacket.
        CallFlags callFlag = new CallFlags(callShake.isChecked(), callLight.isChecked(), false);
        SmsFlags msgFlag = new SmsFlags(smsShake.isChecked(), smsLight.isChecked(), false);
        AlarmFlags alarmFlag = new AlarmFlags(alarmShakeCheck.isChecked(), alarmLightCheck.isChecked(), false);
        LowBatteryFlags lowPowerFlags = new LowBatteryFlags(lowPowerShake.isChecked(), lowPowerLight.isChecked(), false);

        // Slider progress is narrowed to a byte, so for example 5 stays 5, while anything above
        // 127 would wrap to a negative value.
        RawByte vibrate_call = new RawByte((byte) callShakeLayout.getProgress());
        RawByte vibrate_sms = new RawByte((byte) smsShakeLayout.getProgress());
        RawByte vibrate_alarm = new RawByte((byte) alarmShakeLayout.getProgress());
        RawByte vibrate_lowpwer = new RawByte((byte) lowPowerShakeLayout.getProgress());
        RawByte vibrate_space = new RawByte((byte) spaceShakeLayout.getProgress());

        // These extras carry the unsaved state of the controls; the key for the low-power level is
        // "vibrate_lowpower".
        callingIntent.putExtra("clock_disp_type", (int)clock_disp_type);
        callingIntent.putExtra("callEnable",callFlag);
        callingIntent.putExtra("msgEnable",msgFlag);
        callingIntent.putExtra("alarmEnable",alarmFlag);
        callingIntent.putExtra("lowpowerEnable",lowPowerFlags);
        callingIntent.putExtra("vibrate_call",vibrate_call);
        callingIntent.putExtra("vibrate_sms",vibrate_sms);
        callingIntent.putExtra("vibrate_alarm",vibrate_alarm);
        callingIntent.putExtra("vibrate_lowpower",vibrate_lowpwer);
        callingIntent.putExtra("vibrate_space",vibrate_space);
        startActivity(callingIntent);
    }
    private void checkPermissions() {
        // Check notification type.
        if (App.isApi18OrAbove() && !ServiceUtils.isServiceRunning(App.getInstance(), NotificationCollector.class.getName())) {
            Log.d("rd96", "aaaaaaa");
            AppSettings.getInstance().setNotificationType(-1);
        } else {
            AppSettings.getInstance().setNotificationType(2);
        }

        // Example: on API 18+ with the listener enabled but the collector not running, the type is
        // -1, so the accessibility dialog is chosen. Below API 18 the type is 2 and neither dialog
        // appears.
        if (App.isApi18OrAbove() && !ServiceUtils.isNotificationListenerEnabled()) {
            Log.d("rd96", "bbbb");
            showNotifyListenerDialog();
        } else if (AppSettings.getInstance().getNotificationType() != 2) {
            Log.d("rd96", "cccccc");
            showAccessibilityDialog();
        }
    }
    private synchronized void showAccessibilityDialog() {
        // Like showNotifyListenerDialog, nothing is shown while disconnected; both methods are
        // synchronized on the activity.
        if (BleConnectionManager.getProxy(1).isConnected()) {
            if (!NncMService.isAccessibilityServiceEnabled(this)) {
                DialogHelper.buildDialog(
                        this,
                        null,
                        getString(R.string.open_accessibility),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int code) {
                                switch (code) {
                                    // The positive button opens the system accessibility settings,
                                    // and the negative button closes this screen.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Go to system setting.
                                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Finish.
                                        finish();
                                        break;
                                }

                            }
                        },
                        new String[]{getString(R.string.wanka_16),
                                getString(R.string.wanka_70)}
                ).show();
            }
        }
    }

    private synchronized void showNotifyListenerDialog() {
        // Without braces, this if governs only the buildDialog(...).show() statement.
        if (BleConnectionManager.getProxy(1).isConnected())
            DialogHelper.buildDialog(
                    this,
                    null,
                    getString(R.string.to_open_notifyListener),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int code) {
                            switch (code) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Go to system setting.
                                    openNotificationListenerSettings(WristBandConfiguration_new.this);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Finish.
                                    finish();
                                    break;
                            }

                        }
                    },
                    new String[]{getString(R.string.wanka_16),
                            getString(R.string.wanka_70)}
            ).show();

    }

    /**
     * Launches the notification-listener settings screen by its raw action string from the given
     * context; here that context is always this activity.
     */
    public static void openNotificationListenerSettings(Context context) {
        context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }
    private void bindListeners() {

        // A change in either radio group just recomputes the save bar.
        RadioGroup.OnCheckedChangeListener radioButtonListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateSaveVisibility();
            }
        };
        hourSystemGroup.setOnCheckedChangeListener(radioButtonListener);
        unitGroup.setOnCheckedChangeListener(radioButtonListener);

        CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSaveVisibility();
            }
        };

        // Shake toggles also resync every slider's visibility to its checkbox; light toggles only
        // recompute the save bar.
        CompoundButton.OnCheckedChangeListener shakeChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSaveVisibility();
                alarmShakeLayout.setShow(alarmShakeCheck.isChecked());
                lowPowerShakeLayout.setShow(lowPowerShake.isChecked());
                smsShakeLayout.setShow(smsShake.isChecked());
                callShakeLayout.setShow(callShake.isChecked());
                spaceShakeLayout.setShow(true);
            }
        };

        alarmLightCheck.setOnCheckedChangeListener(checkBoxListener);
        alarmShakeCheck.setOnCheckedChangeListener(shakeChangeListener);
        lowPowerLight.setOnCheckedChangeListener(checkBoxListener);
        lowPowerShake.setOnCheckedChangeListener(shakeChangeListener);
        smsLight.setOnCheckedChangeListener(checkBoxListener);
        smsShake.setOnCheckedChangeListener(shakeChangeListener);
        callLight.setOnCheckedChangeListener(checkBoxListener);
        callShake.setOnCheckedChangeListener(shakeChangeListener);

        // Fires only when the user releases a slider, so dragging does not rebuild the JSON on
        // every step.
        ShakeLayout.ProgressCallback changeShakeCallback = new ShakeLayout.ProgressCallback() {
            @Override
            public void onProgressStop(SeekBar seekBar, int progress) {
                updateSaveVisibility();
            }
        };
        alarmShakeLayout.setCallback(changeShakeCallback);
        lowPowerShakeLayout.setCallback(changeShakeCallback);
        smsShakeLayout.setCallback(changeShakeCallback);
        callShakeLayout.setCallback(changeShakeCallback);
        spaceShakeLayout.setCallback(changeShakeCallback);
    }

    @Override
    public void onClick(View view) {
        // Only save_layout is handled; any other view routed here does nothing.
        switch (view.getId()) {

            case R.id.save_layout:
                LogHelper.pp("点击保存");
                // Without changes nothing is sent, and the user just gets the same confirmation as
                // after a successful sync.
                if (hasUnsavedChanges()) {
                    LogHelper.pp("需要同步");
                    syncToDevice();
                } else {
                    LogHelper.pp("不需要同步");
                    onSaveFinished();
                }
                break;
        }
    }

    private boolean hasUnsavedChanges() {
        // Exact string comparison, so the stored values must come from the same builders; the
        // success handler stores exactly their output.
        return !buildVibrateJson().equals(AppSettings.getInstance().getNotificationShakeSetting())
                || !buildUserSettingsJson().equals(App.getInstance().getUserInfo().getSetting(2));
    }

    private void syncToDevice() {
        // The dialog is shown first; if no success message arrives, its timeout callback closes
        // it.
        progressDialog.showMessage(getString(R.string.wanka_169), 30);
        AppSettings.getInstance().setConfigurationFlag(true);
        // The settings upload runs only for the default user; the BLE send below runs for
        // everyone.
        if (App.isDefaultUser()) {
            sendUserSetting();
        }
        try {//发送设置的内容
            ReminderPacket reminderPacket = buildSettingsPacket();
            BleManager bleManager = BleManager.getInstance();
            // Nothing is stored at this point; storage waits for the success message. A thrown
            // exception is only printed, leaving the dialog to time out.
            bleManager.getDeviceSender().sendDeviceConfig(reminderPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes are compared with the hashCode of the same action strings
                // registered in registerSettingReceiver.
                if (msg.what == "ACTION_SETTING_SUCCESS".hashCode()) {
                    switch (msg.arg1) {
                        // Only arg1 103 is handled; other success codes are ignored.
                        case 103: {
                            // Storing the builders' current output makes hasUnsavedChanges and
                            // updateSaveVisibility see no difference afterwards.
                            AppSettings.getInstance().setNotificationShakeSetting(buildVibrateJson());
                            App.getInstance().getUserInfo().setSetting(2, buildUserSettingsJson());
                            onSaveFinished();
                            break;
                        }
                    }
                } else if (msg.what == "ACTION_INTENT_BLUECONNSUCCESS".hashCode()) {
                    // Both connect success and connect failure just re-read the live state.
                    refreshConnectionState();
                } else if (msg.what == "ACTION_INTENT_BLUECONNFAILES".hashCode()) {
                    refreshConnectionState();
                } else if (msg.what == "addUserSetting".hashCode()) {
                    // Logs the upload result carried in msg.obj.
                    LogHelper.pp(getString(R.string.wanka_173), msg.obj);
                    if (!lastUserSetting.equals(msg.obj) && !"0".equals(msg.obj) && "500".equals(msg.obj)) {
                    }
                }
            }
        };
    }

    private void onSaveFinished() {
        ToastHelper.showReplacingToast(getString(R.string.wanka_174));
        // Dismissed only when showing, since the no-change save path reaches here without opening
        // it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        saveLayout.setVisibility(View.GONE);
    }

    private void registerSettingReceiver() {
        // The receiver is handed mHandler, whose handling is defined in createHandler.
        settingReceiver = new ActionBroadcastReceiver(mHandler);

        IntentFilter intentFilter = new IntentFilter();
        // Only these three actions are registered; "addUserSetting" is not part of this filter.
        intentFilter.addAction("ACTION_SETTING_SUCCESS");
        intentFilter.addAction("ACTION_INTENT_BLUECONNSUCCESS");
        intentFilter.addAction("ACTION_INTENT_BLUECONNFAILES");
        registerReceiver(settingReceiver, intentFilter);
    }

    /**
     * 从本地加载设置的震动次数
     */
    private void loadVibrateLevels() {
        String vibrateString = AppSettings.getInstance().getNotificationShakeSetting();
        Log.e("WristBandConfig","读取设置界面震动次数"+vibrateString);
        try {
            // Expects a JSON array whose first five ints are alarm, low power, SMS, call and
            // space, the same order buildVibrateJson writes. Any later entries are ignored here.
            JSONArray json = new JSONArray(vibrateString);
            int alarmVibrate = json.getInt(0);
            int lowPowerVibrate = json.getInt(1);
            int smsVibrate = json.getInt(2);
            int callVibrate = json.getInt(3);
            int spaceVibrate = json.getInt(4);
            // The first two arguments are 1 and 20, and the stored count is passed last.
            alarmShakeLayout.setRange(1, 20, 7, alarmVibrate);
            lowPowerShakeLayout.setRange(1, 20, 1, lowPowerVibrate);
            smsShakeLayout.setRange(1, 20, 3, smsVibrate);
            callShakeLayout.setRange(1, 20, 5, callVibrate);
            spaceShakeLayout.setRange(1, 20, 3, spaceVibrate);
        } catch (JSONException e) {
        }
    }
    private void refreshConnectionState() {
        // Reads the live state of proxy 1 each time instead of caching it.
        boolean connected = BleConnectionManager.getProxy(1).isConnected();
        disconnectLayout.setVisibility(connected ? View.GONE : View.VISIBLE);
        shieldingLayout.setVisibility(connected ? View.GONE : View.VISIBLE);
        if (connected) {
            showRightImageButton();
        } else {
            // The right button is hidden while disconnected, so the device-information screen
            // cannot be opened.
            dismissRightImageButton();
        }
    }
    private void updateSaveVisibility() {
        // The bar is shown when either JSON string differs from its stored copy and hidden only
        // when both match.
        int i = (buildUserSettingsJson().equals(App.getInstance().getUserInfo().getSetting(2))
                && buildVibrateJson().equals(AppSettings.getInstance().getNotificationShakeSetting())) ?
                View.GONE : View.VISIBLE;
        saveLayout.setVisibility(i == View.GONE ? View.GONE : View.VISIBLE);
    }

    private String buildVibrateJson() {
        // Builds a 15-entry array: the five slider values in the order loadVibrateLevels reads,
        // then the ten per-app levels from vibrateMap. Example: sliders at 7,1,3,5,3 with default
        // per-app levels give [7,1,3,5,3,3,3,3,3,3,3,3,3,3,3].
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(alarmShakeLayout.getProgress());
        jsonArray.put(lowPowerShakeLayout.getProgress());
        jsonArray.put(smsShakeLayout.getProgress());
        jsonArray.put(callShakeLayout.getProgress());
        jsonArray.put(spaceShakeLayout.getProgress());

        jsonArray.put( vibrateMap.get("vibrateEmail").getLevel());
        jsonArray.put( vibrateMap.get("vibrateVk").getLevel());
        jsonArray.put( vibrateMap.get("vibrateFacebook").getLevel());
        jsonArray.put( vibrateMap.get("vibrateTwitter").getLevel());
        jsonArray.put( vibrateMap.get("vibrateInstagram").getLevel());
        jsonArray.put( vibrateMap.get("vibrateSnapchat").getLevel());
        jsonArray.put( vibrateMap.get("vibrateTelegram").getLevel());
        jsonArray.put( vibrateMap.get("vibrateViber").getLevel());
        jsonArray.put( vibrateMap.get("vibrateSkype").getLevel());
        jsonArray.put( vibrateMap.get("vibrateWhatsapp").getLevel());
        Log.e("WristBandConfig","震动次数设置:"+jsonArray.toString() );
        return jsonArray.toString();
    }

    private void loadUserSettings() {
        // An empty string leaves every control as laid out and skips the slider visibility updates
        // as well.
        String str = App.getInstance().getUserInfo().getSetting(2);
        if (!TextUtils.isEmpty(str)) {
            Log.d("读取用户亮屏和震动设置:",str);
            try {
                JSONObject jsonObject = new JSONObject(str);
                // Keys "21" to "2a" map to the clock format, units and the eight checkboxes; the
                // per-app keys "2b" to "2u" are written but not read back here.
                setHourFormat24(FormatUtils.isOn(jsonObject.getString("21")));
                setImperialUnit(FormatUtils.isOn(jsonObject.getString("22")));
                alarmLightCheck.setChecked(FormatUtils.isOn(jsonObject.getString("23")));
                alarmShakeCheck.setChecked(FormatUtils.isOn(jsonObject.getString("24")));
                lowPowerLight.setChecked(FormatUtils.isOn(jsonObject.getString("25")));
                lowPowerShake.setChecked(FormatUtils.isOn(jsonObject.getString("26")));
                smsLight.setChecked(FormatUtils.isOn(jsonObject.getString("27")));
                smsShake.setChecked(FormatUtils.isOn(jsonObject.getString("28")));
                callLight.setChecked(FormatUtils.isOn(jsonObject.getString("29")));
                callShake.setChecked(FormatUtils.isOn(jsonObject.getString("2a")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a partial parse, so each slider matches whatever its shake checkbox
            // ended up as.
            alarmShakeLayout.setShow(alarmShakeCheck.isChecked());
            lowPowerShakeLayout.setShow(lowPowerShake.isChecked());
            smsShakeLayout.setShow(smsShake.isChecked());
            callShakeLayout.setShow(callShake.isChecked());
            spaceShakeLayout.setShow(true);
        }
    }

    private boolean is24HourFormat() {
        // When no button is checked the id is -1, so 12-hour is reported.
        return hourSystemGroup.getCheckedRadioButtonId() == R.id.hour_system_24;
    }

    private void setHourFormat24(boolean b) {
        hourSystemGroup.check(b ? R.id.hour_system_24 : R.id.hour_system_12);
    }

    private void setImperialUnit(boolean b) {
        unitGroup.check(b ? R.id.imperial_unit : R.id.metric_unit);
    }
    private String buildUserSettingsJson() {
        // Writes the same keys loadUserSettings reads, plus a shake and a light key per app from
        // vibrateMap. Because the result is compared as a string, the key order and values must
        // not change between calls with the same state.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("21", FormatUtils.boolToString(is24HourFormat()));
            jsonObject.put("22", FormatUtils.boolToString(unitGroup.getCheckedRadioButtonId() == R.id.imperial_unit));
            jsonObject.put("23", FormatUtils.boolToString(alarmLightCheck.isChecked()));
            jsonObject.put("24", FormatUtils.boolToString( alarmShakeCheck.isChecked()));
            jsonObject.put("25", FormatUtils.boolToString(lowPowerLight.isChecked()));
            jsonObject.put("26", FormatUtils.boolToString(lowPowerShake.isChecked()));
            jsonObject.put("27", FormatUtils.boolToString(  smsLight.isChecked()));
            jsonObject.put("28", FormatUtils.boolToString( smsShake.isChecked()));
            jsonObject.put("29", FormatUtils.boolToString( callLight.isChecked()));
            jsonObject.put("2a", FormatUtils.boolToString( callShake.isChecked()));

            // Per-app pairs go shake first, then light, from "2b"/"2c" through "2t"/"2u".
            jsonObject.put("2b", FormatUtils.boolToString( vibrateMap.get("vibrateEmail").isShakeEnabled()));
            jsonObject.put("2c", FormatUtils.boolToString( vibrateMap.get("vibrateEmail").isLightEnabled()));
            jsonObject.put("2d", FormatUtils.boolToString( vibrateMap.get("vibrateVk").isShakeEnabled()));
            jsonObject.put("2e", FormatUtils.boolToString( vibrateMap.get("vibrateVk").isLightEnabled()));
            jsonObject.put("2f", FormatUtils.boolToString( vibrateMap.get("vibrateFacebook").isShakeEnabled()));
            jsonObject.put("2g", FormatUtils.boolToString( vibrateMap.get("vibrateFacebook").isLightEnabled()));
            jsonObject.put("2h", FormatUtils.boolToString( vibrateMap.get("vibrateTwitter").isShakeEnabled()));
            jsonObject.put("2i", FormatUtils.boolToString( vibrateMap.get("vibrateTwitter").isLightEnabled()));
            jsonObject.put("2j", FormatUtils.boolToString( vibrateMap.get("vibrateInstagram").isShakeEnabled()));
            jsonObject.put("2k", FormatUtils.boolToString( vibrateMap.get("vibrateInstagram").isLightEnabled()));
            jsonObject.put("2l", FormatUtils.boolToString( vibrateMap.get("vibrateSnapchat").isShakeEnabled()));
            jsonObject.put("2m", FormatUtils.boolToString( vibrateMap.get("vibrateSnapchat").isLightEnabled()));
            jsonObject.put("2n", FormatUtils.boolToString( vibrateMap.get("vibrateTelegram").isShakeEnabled()));
            jsonObject.put("2o", FormatUtils.boolToString( vibrateMap.get("vibrateTelegram").isLightEnabled()));
            jsonObject.put("2p", FormatUtils.boolToString( vibrateMap.get("vibrateViber").isShakeEnabled()));
            jsonObject.put("2q", FormatUtils.boolToString( vibrateMap.get("vibrateViber").isLightEnabled()));
            jsonObject.put("2r", FormatUtils.boolToString( vibrateMap.get("vibrateSkype").isShakeEnabled()));
            jsonObject.put("2s", FormatUtils.boolToString( vibrateMap.get("vibrateSkype").isLightEnabled()));
            jsonObject.put("2t", FormatUtils.boolToString( vibrateMap.get("vibrateWhatsapp").isShakeEnabled()));
            jsonObject.put("2u", FormatUtils.boolToString( vibrateMap.get("vibrateWhatsapp").isLightEnabled()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
    @Override
    protected void onRightImageBtnClick() {
        // Opens the device-information screen; the button is only visible while connected.
        super.onRightImageBtnClick();
        Intent intent = new Intent();
        intent.setClass(this,SetDeviceInformationActivity.class);
        startActivity(intent);
    }

    public void sendUserSetting() {
        // The tag is stored before the request so the handler can match the reply to this upload.
        lastUserSetting = App.getLoginUserId() + DateUtils.formatNow();
        // Passes the user id, 2, the current settings JSON, the tag and the "addUserSetting" name
        // to RequestTask.
        new RequestTask().execute(App.getLoginUserId(), 2, buildUserSettingsJson(), lastUserSetting, "addUserSetting");
    }

    private ReminderPacket buildSettingsPacket() {
        // Same encoding as startWithSettings: 1 for 24-hour, 0 for 12-hour.
        byte clock_disp_type = is24HourFormat() ? (byte) 1 : (byte) 0;

        CallFlags callFlag = new CallFlags(callShake.isChecked(), callLight.isChecked(), false);
        SmsFlags msgFlag = new SmsFlags(smsShake.isChecked(), smsLight.isChecked(), false);
        AlarmFlags alarmFlag = new AlarmFlags(alarmShakeCheck.isChecked(), alarmLightCheck.isChecked(), false);
        LowBatteryFlags lowPowerFlags = new LowBatteryFlags(lowPowerShake.isChecked(), lowPowerLight.isChecked(), false);

        RawByte vibrate_call = new RawByte((byte) callShakeLayout.getProgress());
        RawByte vibrate_sms = new RawByte((byte) smsShakeLayout.getProgress());
        RawByte vibrate_alarm = new RawByte((byte) alarmShakeLayout.getProgress());
        RawByte vibrate_lowpwer = new RawByte((byte) lowPowerShakeLayout.getProgress());
        RawByte vibrate_space = new RawByte((byte) spaceShakeLayout.getProgress());
        // Level order in the packet: call, SMS, alarm, low power, email, space, then the other
        // nine apps. This differs from buildVibrateJson, so keep each order when editing either.
        List<RawByte> rawBytes = new ArrayList<>();
        rawBytes.add(vibrate_call);
        rawBytes.add(vibrate_sms);
        rawBytes.add(vibrate_alarm);
        rawBytes.add(vibrate_lowpwer);
        // The per-app levels come from the fields rather than vibrateMap; both are built from the
        // same load, so they hold equal values.
        rawBytes.add(emailShakeLevel);
        rawBytes.add(vibrate_space);
        rawBytes.add(vkShakeLevel);
        rawBytes.add(facebookShakeLevel);
        rawBytes.add(twitterShakeLevel);
        rawBytes.add(instagramShakeLevel);
        rawBytes.add(snapchatShakeLevel);
        rawBytes.add(telegramShakeLevel);
        rawBytes.add(viberShakeLevel);
        rawBytes.add(skypeShakeLevel);
        rawBytes.add(whatsappShakeLevel);

        // The per-app flags are the objects loaded by loadNineItemsSettings, not values read from
        // this screen's controls.
        return new ReminderPacket(clock_disp_type, callFlag, msgFlag, alarmFlag, lowPowerFlags,
                emailVibrate, vkVibrate, facebookVibrate, twitterVibrate,
                instagramVibrate, snapchatVibrate, telegramVibrate, viberVibrate,
                skypeVibrate, whatsappVibrate, rawBytes
                , (byte) 0x00, (byte) 0x00);
    }
    /**
     * 读取本地的九项通知设置，并填入对应的字段和vibrateMap
     * @throws JSONException
     */
    private void loadNineItemsSettings() throws JSONException {
        // Stored per-app settings, as a JSON object string or empty.
        String strJSONNine = AppSettings.getInstance().getNotificationSetting();
        Log.e("WristBandConfig","获取到九项通知内容的:"+strJSONNine);
        // An empty string means no per-app settings were stored yet, so every app gets shake and
        // light on and a level of 3.
        if(strJSONNine.equals("")){//一次都没点击设置的时候--使用默认值
            emailVibrate =  new ReminderPacket.MailFlags(true,true,false);
            vkVibrate =  new ReminderPacket.VkFlags(true,true,false) ;
            facebookVibrate =  new ReminderPacket.FacebookFlags(true,true,false) ;
            twitterVibrate =  new ReminderPacket.TwitterFlags(true,true,false) ;
            instagramVibrate =  new ReminderPacket.InstagramFlags(true,true,false) ;
            snapchatVibrate =  new ReminderPacket.SnapchatFlags(true,true,false) ;
            telegramVibrate =  new ReminderPacket.TelegramFlags(true,true,false) ;
            viberVibrate =  new ReminderPacket.ViberFlags(true,true,false) ;
            skypeVibrate =  new ReminderPacket.SkypeFlags(true,true,false) ;
            whatsappVibrate =  new ReminderPacket.WhatsappFlags(true,true,false) ;
            emailShakeLevel =  new ReminderPacket.RawByte((byte)3);
            vkShakeLevel =  new ReminderPacket.RawByte((byte)3);
            facebookShakeLevel =  new ReminderPacket.RawByte((byte)3);
            twitterShakeLevel =  new ReminderPacket.RawByte((byte)3);
            instagramShakeLevel =  new ReminderPacket.RawByte((byte)3);
            snapchatShakeLevel =  new ReminderPacket.RawByte((byte)3);
            telegramShakeLevel =  new ReminderPacket.RawByte((byte)3);
            viberShakeLevel =  new ReminderPacket.RawByte((byte)3);
            skypeShakeLevel =  new ReminderPacket.RawByte((byte)3);
            whatsappShakeLevel =  new ReminderPacket.RawByte((byte)3);
        }else{
            // Any missing key or wrong type throws JSONException partway through, leaving earlier
            // fields reassigned and later ones as before.
            JSONObject jsonNine = new JSONObject(strJSONNine);
            emailVibrate =  new ReminderPacket.MailFlags(jsonNine.getBoolean("mEmailShake"),jsonNine.getBoolean("mEmailLight"),false);
            vkVibrate =  new ReminderPacket.VkFlags(jsonNine.getBoolean("mVkShake"),jsonNine.getBoolean("mVkLight"),false) ;
            facebookVibrate =  new ReminderPacket.FacebookFlags(jsonNine.getBoolean("mFacebookShake"),jsonNine.getBoolean("mFacebookLight"),false) ;
            twitterVibrate =  new ReminderPacket.TwitterFlags(jsonNine.getBoolean("mTwitterShake"),jsonNine.getBoolean("mTwitterLight"),false) ;
            instagramVibrate =  new ReminderPacket.InstagramFlags(jsonNine.getBoolean("mInstagramShake"),jsonNine.getBoolean("mInstagramLight"),false) ;
            snapchatVibrate =  new ReminderPacket.SnapchatFlags(jsonNine.getBoolean("mSnapchatShake"),jsonNine.getBoolean("mSnapchatLight"),false) ;
            telegramVibrate =  new ReminderPacket.TelegramFlags(jsonNine.getBoolean("mTelegramShake"),jsonNine.getBoolean("mTelegramLight"),false) ;
            viberVibrate =  new ReminderPacket.ViberFlags(jsonNine.getBoolean("mViberShake"),jsonNine.getBoolean("mViberLight"),false) ;
            skypeVibrate =  new ReminderPacket.SkypeFlags(jsonNine.getBoolean("mSkypeShake"),jsonNine.getBoolean("mSkypeLight"),false) ;
            whatsappVibrate =  new ReminderPacket.WhatsappFlags(jsonNine.getBoolean("mWhatsappShake"),jsonNine.getBoolean("mWhatsappLight"),false) ;
            // Each level is narrowed to a byte; for example, mShakeEmail = 5 becomes RawByte 5,
            // then level 5 in vibrateMap, then entry 5 of buildVibrateJson.
            emailShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeEmail"));
            vkShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeVk"));
            facebookShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeFacebook"));
            twitterShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeTwitter"));
            instagramShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeInstagram"));
            snapchatShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeSnapchat"));
            telegramShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeTelegram"));
            viberShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeViber"));
            skypeShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeSkype"));
            whatsappShakeLevel =  new ReminderPacket.RawByte((byte)jsonNine.getInt("mShakeWhatsapp"));
        }
        // Cleared only after every read succeeded, then refilled with all ten keys. The first flag
        // is stored as shake and the second as light, matching the constructor order used above.
        vibrateMap.clear();
        vibrateMap.put("vibrateEmail",new VibrateSetting(emailVibrate.getFirstFlag(),emailVibrate.getSecondFlag(),emailShakeLevel.getValue()));
        vibrateMap.put("vibrateVk",new VibrateSetting(vkVibrate.getFirstFlag(),vkVibrate.getSecondFlag(),vkShakeLevel.getValue()));
        vibrateMap.put("vibrateFacebook",new VibrateSetting(facebookVibrate.getFirstFlag(),facebookVibrate.getSecondFlag(),facebookShakeLevel.getValue()));
        vibrateMap.put("vibrateTwitter",new VibrateSetting(twitterVibrate.getFirstFlag(),twitterVibrate.getSecondFlag(),twitterShakeLevel.getValue()));
        vibrateMap.put("vibrateInstagram",new VibrateSetting(instagramVibrate.getFirstFlag(),instagramVibrate.getSecondFlag(),instagramShakeLevel.getValue()));
        vibrateMap.put("vibrateSnapchat",new VibrateSetting(snapchatVibrate.getFirstFlag(),snapchatVibrate.getSecondFlag(),snapchatShakeLevel.getValue()));
        vibrateMap.put("vibrateTelegram",new VibrateSetting(telegramVibrate.getFirstFlag(),telegramVibrate.getSecondFlag(),telegramShakeLevel.getValue()));
        vibrateMap.put("vibrateViber",new VibrateSetting(viberVibrate.getFirstFlag(),viberVibrate.getSecondFlag(),viberShakeLevel.getValue()));
        vibrateMap.put("vibrateSkype",new VibrateSetting(skypeVibrate.getFirstFlag(),skypeVibrate.getSecondFlag(),skypeShakeLevel.getValue()));
        vibrateMap.put("vibrateWhatsapp",new VibrateSetting(whatsappVibrate.getFirstFlag(),whatsappVibrate.getSecondFlag(),whatsappShakeLevel.getValue()));
    }
}
