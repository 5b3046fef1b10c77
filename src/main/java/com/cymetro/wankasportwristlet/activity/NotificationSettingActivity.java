/*
 * Lets the user choose, for each of ten messaging apps, whether a notification lights the
 * wristband screen, whether it vibrates and how many times, then sends the choice to the band over
 * Bluetooth. Call, SMS, alarm and low-battery flags and their vibration bytes arrive as intent
 * extras and pass through unchanged. Per-app boxes load from user setting 2 and slider counts from
 * the stored shake array. Every edit rebuilds both JSON strings and shows the save bar only while
 * either differs from storage. Saving sends a ReminderPacket, and storage is updated only when the
 * handler receives ACTION_SETTING_SUCCESS with arg1 103.
 */
package com.cymetro.wankasportwristlet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.ReminderPacket;
import com.cymetro.wankasportwristlet.model.ReminderPacket.AlarmFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.CallFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.FacebookFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.InstagramFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.LowBatteryFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.MailFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.RawByte;
import com.cymetro.wankasportwristlet.model.ReminderPacket.SkypeFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.SmsFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.SnapchatFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.TelegramFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.TwitterFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.ViberFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.VkFlags;
import com.cymetro.wankasportwristlet.model.ReminderPacket.WhatsappFlags;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.FormatUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.view.ShakeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知设置
 */
public class NotificationSettingActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Forwards the three actions added in registerSettingReceiver to mHandler; it is registered at
     * the end of onCreate and unregistered in onDestroy.
     */
    private ActionBroadcastReceiver settingReceiver;

    /**
     * Display-type value from the caller; it goes into the packet as its first byte and is stored
     * under key "21" as on only when it equals 1.
     */
    private int clockDispType;
    /**
     * Flag objects from the caller for calls, SMS, alarm and low battery; this screen never edits
     * them, only copies their two flags into the settings JSON and passes them into the packet.
     */
    private CallFlags callEnable;
    private SmsFlags msgEnable;
    private AlarmFlags alarmEnable;
    private LowBatteryFlags lowpowerEnable;
    /**
     * Vibration bytes for the non-app reminders, taken from the extras and written unchanged into
     * the packet and into slots 0 to 4 of the stored shake array.
     */
    RawByte vibrateCall;
    RawByte vibrateSms;
    RawByte vibrateAlarm;
    RawByte vibrateLowpower;
    RawByte vibrateSpace;

    /**
     * Shown while the band is disconnected; updateConnectionUi always sets both views to the same
     * visibility.
     */
    private View disconnectLayout;
    private View shieldingLayout;

    private ImageButton baseLeftButton;
    /**
     * One light box and one shake box per app; each shake box also decides whether that app's
     * slider row is shown.
     */
    private CheckBox emailLight, emailShake, instagramLight,
            instagramShake, twitterLight, twitterShake, facebookLight,
            facebookShake, snapchatLight, snapchatShake, skypeLight,
            skypeShake, viberLight, viberShake, whatsappLight,
            whatsappShake, vkLight, vkShake, telegramLight, telegramShake;

    /**
     * One vibration-count slider row per app, read through getProgress when building the JSON
     * strings and the packet.
     */
    private ShakeLayout emailShakeLayout, instagramShakeLayout,
            twitterShakeLayout, facebookShakeLayout, snapchatShakeLayout,
            skypeShakeLayout, viberShakeLayout, whatsappShakeLayout,
            vkShakeLayout, telegramShakeLayout;
    /**
     * Its visibility also serves as the unsaved-changes marker that onBackPressed tests.
     */
    private LinearLayout saveLayout;
    /**
     * Dismissed by onSaveSuccess after the band confirms, or by its own timeout callback.
     */
    private WaitingDialog loadingDialog;

    private void registerSettingReceiver() {
        // The same three action strings are matched in createHandler's handleMessage, so an action
        // added here needs a branch there as well.
        settingReceiver = new ActionBroadcastReceiver(mHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SETTING_SUCCESS");
        // 蓝牙连接结果
        filter.addAction("ACTION_INTENT_BLUECONNSUCCESS");
        filter.addAction("ACTION_INTENT_BLUECONNFAILES");
        registerReceiver(settingReceiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. Extras come first because the JSON builders dereference them. Views
        // must be bound before the load methods touch them, and the boxes loaded before the slider
        // rows take their visibility from them. Listeners are bound only after the
        // stored states are loaded, so setChecked during loading runs no listener; the save button
        // is set once, explicitly, instead. The receiver is registered last, after every view the
        // handler touches exists.
        loadIntentExtras();
        setContentView(R.layout.activity_wrist_band_configuration_notification);
        setTitle(getResources().getString(R.string.email_notify));
        initLoadingDialog();
        bindViews();
        loadCheckStates();
        loadShakeSettings();
        updateConnectionUi();
        updateSaveLayoutVisibility();
        bindListeners();
        registerSettingReceiver();
    }

    /**
     * The timeout path dismisses the dialog and shows a toast but stores nothing, so the save bar
     * stays visible and the user can retry; cancelling does nothing extra.
     */
    private void initLoadingDialog() {
        loadingDialog = new WaitingDialog(this, true,
                getString(R.string.wanka_167), new WaitingDialog.Callback() {
            @Override
            public void onTimeout() {
                loadingDialog.dismiss();
                ToastHelper.showReplacingToast(getString(R.string.wanka_168));
            }

            @Override
            public void onCancel(WaitingDialog dialog) {
            }
        });
    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        // The extras are cast without checks: a missing "clock_disp_type" throws
        // NullPointerException when the Integer is unboxed, and any other missing key leaves its
        // field null.
        clockDispType = (Integer) intent.getSerializableExtra("clock_disp_type");
        callEnable = (CallFlags) intent.getSerializableExtra("callEnable");
        msgEnable = (SmsFlags) intent.getSerializableExtra("msgEnable");
        alarmEnable = (AlarmFlags) intent.getSerializableExtra("alarmEnable");
        lowpowerEnable = (LowBatteryFlags) intent
                .getSerializableExtra("lowpowerEnable");
        vibrateCall = (RawByte) intent
                .getSerializableExtra("vibrate_call");
        vibrateSms = (RawByte) intent
                .getSerializableExtra("vibrate_sms");
        vibrateAlarm = (RawByte) intent
                .getSerializableExtra("vibrate_alarm");
        vibrateLowpower = (RawByte) intent
                .getSerializableExtra("vibrate_lowpower");
        vibrateSpace = (RawByte) intent
                .getSerializableExtra("vibrate_space");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // persistCheckStates reads the boxes as they stand on screen, saved or not, so leaving
        // with unsaved shake changes still updates the listener flag.
        unregisterReceiver(settingReceiver);
        persistCheckStates();
    }

    /**
     * Writes a third, readable-keyed record of all twenty boxes and ten slider counts through
     * setNotificationSetting. It runs only after the band confirms, and this screen never reads it
     * back. A JSONException abandons the whole record.
     */
    private void saveSettingsToPrefs() {
        try {
            JSONObject je = new JSONObject();
            je.put("mEmailShake", emailShake.isChecked());
            je.put("mEmailLight", emailLight.isChecked());
            je.put("mVkShake", vkShake.isChecked());
            je.put("mVkLight", vkLight.isChecked());
            je.put("mFacebookShake", facebookShake.isChecked());
            je.put("mFacebookLight", facebookLight.isChecked());
            je.put("mTwitterShake", twitterShake.isChecked());
            je.put("mTwitterLight", twitterLight.isChecked());
            je.put("mInstagramShake", instagramShake.isChecked());
            je.put("mInstagramLight", instagramLight.isChecked());
            je.put("mSnapchatShake", snapchatShake.isChecked());
            je.put("mSnapchatLight", snapchatLight.isChecked());
            je.put("mTelegramShake", telegramShake.isChecked());
            je.put("mTelegramLight", telegramLight.isChecked());
            je.put("mViberShake", viberShake.isChecked());
            je.put("mViberLight", viberLight.isChecked());
            je.put("mSkypeShake", skypeShake.isChecked());
            je.put("mSkypeLight", skypeLight.isChecked());
            je.put("mWhatsappShake", whatsappShake.isChecked());
            je.put("mWhatsappLight", whatsappLight.isChecked());
            je.put("mShakeEmail", emailShakeLayout.getProgress());
            je.put("mShakeVk", vkShakeLayout.getProgress());
            je.put("mShakeFacebook", facebookShakeLayout.getProgress());
            je.put("mShakeTwitter", twitterShakeLayout.getProgress());
            je.put("mShakeInstagram", instagramShakeLayout.getProgress());
            je.put("mShakeSnapchat", snapchatShakeLayout.getProgress());
            je.put("mShakeTelegram", telegramShakeLayout.getProgress());
            je.put("mShakeViber", viberShakeLayout.getProgress());
            je.put("mShakeSkype", skypeShakeLayout.getProgress());
            je.put("mShakeWhatsapp", whatsappShakeLayout.getProgress());
            Log.e("九项通知写入sp:", je.toString());
            AppSettings.getInstance().setNotificationSetting(je.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void persistCheckStates() {
        // One flag: the listener is needed while any app's shake is on.
        AppSettings.getInstance().setNeedNotificationListener(
                emailShake.isChecked() || instagramShake.isChecked() || twitterShake.isChecked()
                        || facebookShake.isChecked() || snapchatShake.isChecked() || skypeShake.isChecked()
                        || viberShake.isChecked() || whatsappShake.isChecked() || vkShake.isChecked()
                        || telegramShake.isChecked());
    }

    private void updateSaveLayoutVisibility() {
        // Both strings are rebuilt from the current views and compared as whole strings with
        // storage, and the bar shows when either differs. On a first launch setting 2 is empty or
        // absent, so it never equals the built object and the bar shows at once. Right after a
        // confirmed save, storage holds the output of these same builders, so both strings match.
        boolean saveButtonVisible =
                // 有改变
                !(buildSettingsJson().equals(App.getInstance().getUserInfo().getSetting(2)) &&
                        buildShakeArrayJson().equals(
                                AppSettings.getInstance().getNotificationShakeSetting()));
        saveLayout.setVisibility(saveButtonVisible ? View.VISIBLE : View.GONE);
    }

    private void loadCheckStates() {
        // Only keys 2b to 2u are read, the same keys buildSettingsJson writes; keys 21 to 2a come
        // from the extras. getString throws at the first missing key, so the boxes before it take
        // stored values and the rest keep their layout defaults. An empty setting leaves every box
        // at its default.
        String checkState = App.getInstance().getUserInfo().getSetting(2);
        if (!TextUtils.isEmpty(checkState)) {
            Log.d("读取九项通知界面用户亮屏和震动设置:", checkState);
            try {
                JSONObject jsonObject = new JSONObject(checkState);
                emailShake.setChecked(FormatUtils.isOn(jsonObject.getString("2b")));
                emailLight.setChecked(FormatUtils.isOn(jsonObject.getString("2c")));

                vkShake.setChecked(FormatUtils.isOn(jsonObject.getString("2d")));
                vkLight.setChecked(FormatUtils.isOn(jsonObject.getString("2e")));

                facebookShake.setChecked(FormatUtils.isOn(jsonObject.getString("2f")));
                facebookLight.setChecked(FormatUtils.isOn(jsonObject.getString("2g")));

                twitterShake.setChecked(FormatUtils.isOn(jsonObject.getString("2h")));
                twitterLight.setChecked(FormatUtils.isOn(jsonObject.getString("2i")));

                instagramShake.setChecked(FormatUtils.isOn(jsonObject.getString("2j")));
                instagramLight.setChecked(FormatUtils.isOn(jsonObject.getString("2k")));

                snapchatShake.setChecked(FormatUtils.isOn(jsonObject.getString("2l")));
                snapchatLight.setChecked(FormatUtils.isOn(jsonObject.getString("2m")));

                telegramShake.setChecked(FormatUtils.isOn(jsonObject.getString("2n")));
                telegramLight.setChecked(FormatUtils.isOn(jsonObject.getString("2o")));

                viberShake.setChecked(FormatUtils.isOn(jsonObject.getString("2p")));
                viberLight.setChecked(FormatUtils.isOn(jsonObject.getString("2q")));

                skypeShake.setChecked(FormatUtils.isOn(jsonObject.getString("2r")));
                skypeLight.setChecked(FormatUtils.isOn(jsonObject.getString("2s")));

                whatsappShake.setChecked(FormatUtils.isOn(jsonObject.getString("2t")));
                whatsappLight.setChecked(FormatUtils.isOn(jsonObject.getString("2u")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void bindListeners() {
        // A shake box change recomputes the save bar and then re-syncs all ten slider rows, not
        // only the row that changed.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveLayoutVisibility();
                // 控制震动次数seekbar的现实隐藏
                emailShakeLayout.setShow(emailShake.isChecked());
                vkShakeLayout.setShow(vkShake.isChecked());
                facebookShakeLayout.setShow(facebookShake.isChecked());
                twitterShakeLayout.setShow(twitterShake.isChecked());
                instagramShakeLayout.setShow(instagramShake.isChecked());
                snapchatShakeLayout.setShow(snapchatShake.isChecked());
                telegramShakeLayout.setShow(telegramShake.isChecked());
                viberShakeLayout.setShow(viberShake.isChecked());
                skypeShakeLayout.setShow(skypeShake.isChecked());
                whatsappShakeLayout.setShow(whatsappShake.isChecked());
            }
        };

        // Light boxes have no slider row, so they only recompute the save bar.
        CompoundButton.OnCheckedChangeListener lightCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveLayoutVisibility();
            }
        };

        // Sliders recompute the save bar only through onProgressStop.
        ShakeLayout.ProgressCallback shakeProgressCallback = new ShakeLayout.ProgressCallback() {
            @Override
            public void onProgressStop(SeekBar v, int progress) {
                updateSaveLayoutVisibility();
            }
        };

        emailLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        emailShake.setOnCheckedChangeListener(onCheckedChangeListener);

        vkLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        vkShake.setOnCheckedChangeListener(onCheckedChangeListener);

        facebookLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        facebookShake.setOnCheckedChangeListener(onCheckedChangeListener);

        twitterLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        twitterShake.setOnCheckedChangeListener(onCheckedChangeListener);

        instagramLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        instagramShake.setOnCheckedChangeListener(onCheckedChangeListener);

        snapchatLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        snapchatShake.setOnCheckedChangeListener(onCheckedChangeListener);

        telegramLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        telegramShake.setOnCheckedChangeListener(onCheckedChangeListener);

        skypeLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        skypeShake.setOnCheckedChangeListener(onCheckedChangeListener);

        viberLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        viberShake.setOnCheckedChangeListener(onCheckedChangeListener);

        whatsappLight.setOnCheckedChangeListener(lightCheckedChangeListener);
        whatsappShake.setOnCheckedChangeListener(onCheckedChangeListener);

        emailShakeLayout.setCallback(shakeProgressCallback);
        vkShakeLayout.setCallback(shakeProgressCallback);
        facebookShakeLayout.setCallback(shakeProgressCallback);
        twitterShakeLayout.setCallback(shakeProgressCallback);
        instagramShakeLayout.setCallback(shakeProgressCallback);
        snapchatShakeLayout.setCallback(shakeProgressCallback);
        telegramShakeLayout.setCallback(shakeProgressCallback);
        viberShakeLayout.setCallback(shakeProgressCallback);
        skypeShakeLayout.setCallback(shakeProgressCallback);
        whatsappShakeLayout.setCallback(shakeProgressCallback);
    }

    @Override
    public void onClick(View v) {
        // Only save_layout has a case. The shielding layout also routes here and falls through, so
        // tapping it does nothing.
        switch (v.getId()) {
            case R.id.save_layout:
                LogHelper.pp("点击保存");
                if (needsSync()) {
                    LogHelper.pp("需要同步");
                    sendSettingsToDevice();
                } else {
                    LogHelper.pp("不需要同步");
                    onSaveSuccess();
                }
                break;
        }
    }

    /**
     * Shared by the no-change path and the confirmed-save path. The isShowing check matters
     * because on the no-change path the dialog was never shown.
     */
    private void onSaveSuccess() {
        ToastHelper.showReplacingToast(getString(R.string.wanka_174));
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        saveLayout.setVisibility(View.GONE);
    }

    private void sendSettingsToDevice() {
        // Nothing is stored here. Stored state changes only when the 103 reply reaches the
        // handler, so a lost reply leaves the save bar up after the dialog times out.
        loadingDialog.showMessage(getString(R.string.wanka_169), 30);
        ReminderPacket packet = buildSettingPacket();
        // 发送通知设置成功，并保存到sp
        BleManager.getInstance().getDeviceSender().sendDeviceConfig(packet);
    }

    private ReminderPacket buildSettingPacket() {
        // Holds the vibration values in packet order: call, SMS, alarm, low battery, email, the
        // space byte, then vk through whatsapp. The stored JSON array uses its own order (see
        // buildShakeArrayJson), so changing one order does not change the other.
        List<RawByte> shakeArray = new ArrayList<>();

        // Each progress is narrowed with a byte cast that keeps the low eight bits; a count of 20
        // goes out as byte 20.
        RawByte emailRawByte = new RawByte(
                (byte) emailShakeLayout.getProgress());
        RawByte vkRawByte = new RawByte((byte) vkShakeLayout.getProgress());
        RawByte facebookRawByte = new RawByte(
                (byte) facebookShakeLayout.getProgress());
        RawByte twitterRawByte = new RawByte(
                (byte) twitterShakeLayout.getProgress());
        RawByte instagramRawByte = new RawByte(
                (byte) instagramShakeLayout.getProgress());
        RawByte snapchatRawByte = new RawByte(
                (byte) snapchatShakeLayout.getProgress());
        RawByte telegramRawByte = new RawByte(
                (byte) telegramShakeLayout.getProgress());
        RawByte viberRawByte = new RawByte(
                (byte) viberShakeLayout.getProgress());
        RawByte skypeRawByte = new RawByte(
                (byte) skypeShakeLayout.getProgress());
        RawByte whatsappRawByte = new RawByte(
                (byte) whatsappShakeLayout.getProgress());
        // Each flag object takes shake, then light, then a third argument that this screen always
        // passes as false.
        MailFlags mailchkFlags = new MailFlags(emailShake.isChecked(),
                emailLight.isChecked(), false);

        VkFlags vkFlags = new VkFlags(vkShake.isChecked(), vkLight.isChecked(),
                false);

        FacebookFlags facebookFlags = new FacebookFlags(
                facebookShake.isChecked(), facebookLight.isChecked(), false);

        TwitterFlags twitterFlags = new TwitterFlags(twitterShake.isChecked(),
                twitterLight.isChecked(), false);

        InstagramFlags instagramFlags = new InstagramFlags(
                instagramShake.isChecked(), instagramLight.isChecked(), false);

        SnapchatFlags snapchatFlags = new SnapchatFlags(
                snapchatShake.isChecked(), snapchatLight.isChecked(), false);

        TelegramFlags telegramFlags = new TelegramFlags(
                telegramShake.isChecked(), telegramLight.isChecked(), false);

        ViberFlags viberFlags = new ViberFlags(viberShake.isChecked(),
                viberLight.isChecked(), false);

        SkypeFlags skypeFlags = new SkypeFlags(skypeShake.isChecked(),
                skypeLight.isChecked(), false);

        WhatsappFlags whatsappFlags = new WhatsappFlags(
                whatsappShake.isChecked(), whatsappLight.isChecked(), false);

        shakeArray.add(vibrateCall);
        shakeArray.add(vibrateSms);
        shakeArray.add(vibrateAlarm);
        shakeArray.add(vibrateLowpower);
        shakeArray.add(emailRawByte);
        shakeArray.add(vibrateSpace);
        shakeArray.add(vkRawByte);
        shakeArray.add(facebookRawByte);
        shakeArray.add(twitterRawByte);
        shakeArray.add(instagramRawByte);
        shakeArray.add(snapchatRawByte);
        shakeArray.add(telegramRawByte);
        shakeArray.add(viberRawByte);
        shakeArray.add(skypeRawByte);
        shakeArray.add(whatsappRawByte);
        // clockDispType is narrowed to a byte, and the last two arguments are always 0 from this
        // screen.
        return new ReminderPacket((byte) clockDispType, callEnable, msgEnable,
                alarmEnable, lowpowerEnable, mailchkFlags, vkFlags, facebookFlags,
                twitterFlags, instagramFlags, snapchatFlags, telegramFlags,
                viberFlags, skypeFlags, whatsappFlags, shakeArray, (byte) 0,
                (byte) 0);
    }

    /**
     * 检查九项通知设置是否有变化，有变化需要同步
     */
    private boolean needsSync() {
        // Same test as updateSaveLayoutVisibility: a sync is needed when either string differs
        // from storage.
        boolean needSync = !buildShakeArrayJson().equals(
                AppSettings.getInstance().getNotificationShakeSetting()) ||
                !buildSettingsJson().equals(App.getInstance().getUserInfo().getSetting(2));
        return needSync;
    }

    /**
     * 构建九项通知亮屏震动字符串，没有震动次数
     */
    private String buildSettingsJson() {
        // Keys 21 to 2a come from the extras and take part in the comparisons, so a change in the
        // extras alone makes the screen report unsaved changes. Key 22 is always written as off.
        JSONObject je = new JSONObject();
        try {
            je.put("21", FormatUtils.boolToString(clockDispType == 1));
            je.put("22", FormatUtils.boolToString(false));
            // Alarm, low battery, SMS and call each write their second flag before their first.
            // For example, alarm's second flag goes to 23 and its first to 24.
            je.put("23", FormatUtils.boolToString(alarmEnable.getSecondFlag()));
            je.put("24", FormatUtils.boolToString(alarmEnable.getFirstFlag()));
            je.put("25", FormatUtils.boolToString(lowpowerEnable.getSecondFlag()));
            je.put("26", FormatUtils.boolToString(lowpowerEnable.getFirstFlag()));
            je.put("27", FormatUtils.boolToString(msgEnable.getSecondFlag()));
            je.put("28", FormatUtils.boolToString(msgEnable.getFirstFlag()));
            je.put("29", FormatUtils.boolToString(callEnable.getSecondFlag()));
            je.put("2a", FormatUtils.boolToString(callEnable.getFirstFlag()));
            // 九项
            je.put("2b", FormatUtils.boolToString(emailShake.isChecked()));
            je.put("2c", FormatUtils.boolToString(emailLight.isChecked()));
            je.put("2d", FormatUtils.boolToString(vkShake.isChecked()));
            je.put("2e", FormatUtils.boolToString(vkLight.isChecked()));
            je.put("2f", FormatUtils.boolToString(facebookShake.isChecked()));
            je.put("2g", FormatUtils.boolToString(facebookLight.isChecked()));

            je.put("2h", FormatUtils.boolToString(twitterShake.isChecked()));
            je.put("2i", FormatUtils.boolToString(twitterLight.isChecked()));
            je.put("2j", FormatUtils.boolToString(instagramShake.isChecked()));
            je.put("2k", FormatUtils.boolToString(instagramLight.isChecked()));
            je.put("2l", FormatUtils.boolToString(snapchatShake.isChecked()));
            je.put("2m", FormatUtils.boolToString(snapchatLight.isChecked()));
            je.put("2n", FormatUtils.boolToString(telegramShake.isChecked()));
            je.put("2o", FormatUtils.boolToString(telegramLight.isChecked()));
            je.put("2p", FormatUtils.boolToString(viberShake.isChecked()));
            je.put("2q", FormatUtils.boolToString(viberLight.isChecked()));
            je.put("2r", FormatUtils.boolToString(skypeShake.isChecked()));
            je.put("2s", FormatUtils.boolToString(skypeLight.isChecked()));
            je.put("2t", FormatUtils.boolToString(whatsappShake.isChecked()));
            je.put("2u", FormatUtils.boolToString(whatsappLight.isChecked()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException part way through still returns the keys added so far.
        return je.toString();
    }

    private String buildShakeArrayJson() {
        // Indexes 0 to 4 hold the pass-through bytes in the order alarm, low battery, SMS, call,
        // space. Indexes 5 to 14 hold the app counts, which are the positions loadShakeSettings
        // reads back.
        JSONArray shakeJSONArray = new JSONArray();
        shakeJSONArray.put(vibrateAlarm.getValue());// 0
        shakeJSONArray.put(vibrateLowpower.getValue());// 1
        shakeJSONArray.put(vibrateSms.getValue());// 2
        shakeJSONArray.put(vibrateCall.getValue());// 3
        shakeJSONArray.put(vibrateSpace.getValue());// 4
        shakeJSONArray.put(emailShakeLayout.getProgress());// 5
        shakeJSONArray.put(vkShakeLayout.getProgress());// 6
        shakeJSONArray.put(facebookShakeLayout.getProgress());// 7
        shakeJSONArray.put(twitterShakeLayout.getProgress());// 8
        shakeJSONArray.put(instagramShakeLayout.getProgress());// 9
        shakeJSONArray.put(snapchatShakeLayout.getProgress());// 10
        shakeJSONArray.put(telegramShakeLayout.getProgress());// 11
        shakeJSONArray.put(viberShakeLayout.getProgress());// 12
        shakeJSONArray.put(skypeShakeLayout.getProgress());// 13
        shakeJSONArray.put(whatsappShakeLayout.getProgress());// 14
        LogHelper.pp("震动次数九项设置:" + shakeJSONArray.toString());
        return shakeJSONArray.toString();
    }

    /**
     * 加载震动次数设置
     */
    private void loadShakeSettings() {
        JSONArray shakeJSONArray;
        // Only indexes 5 to 14 are read; 0 to 4 come from the extras instead. If the setting is
        // empty, both the slider ranges and the row visibility are skipped, so rows keep their
        // layout state until a shake box changes.
        String setting = AppSettings.getInstance()
                .getNotificationShakeSetting();
        if (!TextUtils.isEmpty(setting)) {
            Log.e("zwk", "读取九项设置界面震动次数:" + setting);
            try {
                shakeJSONArray = new JSONArray(setting);
                Log.e("zwk", "读取九项震动次数  --" + shakeJSONArray.toString());
                // Inside this try, vkShake, facebookShake and the like are int locals that shadow
                // the CheckBox fields. All ten reads run before any setRange, so an array shorter
                // than 15 throws before any slider changes.
                int mailShake = shakeJSONArray.getInt(5);// 5
                int vkShake = shakeJSONArray.getInt(6);// 6
                int facebookShake = shakeJSONArray.getInt(7);// 7
                int twitterShake = shakeJSONArray.getInt(8);// 8
                int instagramShake = shakeJSONArray.getInt(9);// 9
                int snapchatShake = shakeJSONArray.getInt(10);// 10
                int telegramShake = shakeJSONArray.getInt(11);// 11
                int viberShake = shakeJSONArray.getInt(12);// 12
                int skpyeShake = shakeJSONArray.getInt(13);// 13
                int whatsappShake = shakeJSONArray.getInt(14);// 14

                // The stored count is the last setRange argument; the first three are the same for
                // every app.
                emailShakeLayout.setRange(1, 20, 3, mailShake);
                instagramShakeLayout.setRange(1, 20, 3, instagramShake);
                twitterShakeLayout.setRange(1, 20, 3, twitterShake);
                facebookShakeLayout.setRange(1, 20, 3, facebookShake);
                snapchatShakeLayout.setRange(1, 20, 3, snapchatShake);
                skypeShakeLayout.setRange(1, 20, 3, skpyeShake);
                viberShakeLayout.setRange(1, 20, 3, viberShake);
                vkShakeLayout.setRange(1, 20, 3, vkShake);
                telegramShakeLayout.setRange(1, 20, 3, telegramShake);
                whatsappShakeLayout.setRange(1, 20, 3, whatsappShake);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when parsing failed. These names are outside the try's scope, so they
            // refer to the CheckBox fields, and row visibility follows the boxes set by
            // loadCheckStates.
            emailShakeLayout.setShow(emailShake.isChecked());
            instagramShakeLayout.setShow(instagramShake.isChecked());
            twitterShakeLayout.setShow(twitterShake.isChecked());
            facebookShakeLayout.setShow(facebookShake.isChecked());
            snapchatShakeLayout.setShow(snapchatShake.isChecked());
            skypeShakeLayout.setShow(skypeShake.isChecked());
            viberShakeLayout.setShow(viberShake.isChecked());
            vkShakeLayout.setShow(vkShake.isChecked());
            telegramShakeLayout.setShow(telegramShake.isChecked());
            whatsappShakeLayout.setShow(whatsappShake.isChecked());
        }
    }

    private void bindViews() {
        disconnectLayout = findViewById(R.id.disconnect_layout);

        baseLeftButton = (ImageButton) findViewById(R.id.base_left_imagebtn);
        saveLayout = (LinearLayout) findViewById(R.id.save_layout);
        // The save bar and the shielding layout both use this activity's onClick.
        saveLayout.setOnClickListener(this);

        emailLight = (CheckBox) findViewById(R.id.email_light);
        emailShake = (CheckBox) findViewById(R.id.email_shake);
        emailShakeLayout = (ShakeLayout) findViewById(R.id.shake_email);

        instagramLight = (CheckBox) findViewById(R.id.instagram_light);
        instagramShake = (CheckBox) findViewById(R.id.instagram_shake);
        instagramShakeLayout = (ShakeLayout) findViewById(R.id.shake_instagram);

        twitterLight = (CheckBox) findViewById(R.id.twitter_light);
        twitterShake = (CheckBox) findViewById(R.id.twitter_shake);
        twitterShakeLayout = (ShakeLayout) findViewById(R.id.shake_twitter);

        facebookLight = (CheckBox) findViewById(R.id.facebook_light);
        facebookShake = (CheckBox) findViewById(R.id.facebook_shake);
        facebookShakeLayout = (ShakeLayout) findViewById(R.id.shake_facebook);

        snapchatLight = (CheckBox) findViewById(R.id.snapchat_light);
        snapchatShake = (CheckBox) findViewById(R.id.snapchat_shake);
        snapchatShakeLayout = (ShakeLayout) findViewById(R.id.shake_snapchat);

        skypeLight = (CheckBox) findViewById(R.id.skype_light);
        skypeShake = (CheckBox) findViewById(R.id.skype_shake);
        skypeShakeLayout = (ShakeLayout) findViewById(R.id.shake_skype);

        viberLight = (CheckBox) findViewById(R.id.viber_light);
        viberShake = (CheckBox) findViewById(R.id.viber_shake);
        viberShakeLayout = (ShakeLayout) findViewById(R.id.shake_viber);

        whatsappLight = (CheckBox) findViewById(R.id.whatsapp_light);
        whatsappShake = (CheckBox) findViewById(R.id.whatsapp_shake);
        whatsappShakeLayout = (ShakeLayout) findViewById(R.id.whatsapp_call);

        vkLight = (CheckBox) findViewById(R.id.vk_light);
        vkShake = (CheckBox) findViewById(R.id.vk_shake);
        vkShakeLayout = (ShakeLayout) findViewById(R.id.shake_vk);

        telegramLight = (CheckBox) findViewById(R.id.telegram_light);
        telegramShake = (CheckBox) findViewById(R.id.telegram_shake);
        telegramShakeLayout = (ShakeLayout) findViewById(R.id.shake_telegram);

        shieldingLayout = findViewById(R.id.shielding_layout);
        shieldingLayout.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Prompts only when the band is connected and changes are unsaved. When disconnected, back
        // leaves at once and the edits are lost.
        if (BleConnectionManager.getProxy(1)
                .isConnected()
                && saveLayout.getVisibility() == View.VISIBLE) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.wanka_165))
                    .setPositiveButton(R.string.wancheng,
                            new AlertDialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Calls onClick with saveLayout so the dialog's save takes the
                                    // same needsSync branch as tapping the bar, and the activity
                                    // stays open.
                                    NotificationSettingActivity.this.onClick(saveLayout);
                                }
                            })
                    .setNegativeButton(R.string.wanka_166,
                            new AlertDialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Leaves without sending or storing anything.
                                    finish();
                                }
                            }).create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Handler createHandler() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // msg.what is compared with the String hashCode of each action registered in
                // registerSettingReceiver.
                if (msg.what == "ACTION_SETTING_SUCCESS"
                        .hashCode()) {
                    // Only arg1 103 counts as confirmation; any other value is ignored, and the
                    // waiting dialog runs until it times out.
                    switch (msg.arg1) {
                        case 103: {
                            // Storage is written with the same builders the comparisons use, so
                            // afterwards needsSync returns false until something changes.
                            AppSettings.getInstance()
                                    .setNotificationShakeSetting(
                                            buildShakeArrayJson());
                            App.getInstance().getUserInfo()
                                    .setSetting(2, buildSettingsJson());
                            saveSettingsToPrefs();
                            onSaveSuccess();
                            break;
                        }
                        default:
                            break;
                    }
                } else if (msg.what == "ACTION_INTENT_BLUECONNSUCCESS"
                        .hashCode()) {
                    // Both connection outcomes re-read the live state instead of relying on which
                    // action arrived.
                    updateConnectionUi();
                } else if (msg.what == "ACTION_INTENT_BLUECONNFAILES"
                        .hashCode()) {
                    updateConnectionUi();
                }
            }
        };
    }

    private void updateConnectionUi() {
        boolean connected = BleConnectionManager.getProxy(1).isConnected();
        // Connected hides the disconnect banner and the shielding layer and shows the right title
        // button; disconnected reverses all three.
        disconnectLayout.setVisibility(connected ?
                View.GONE : View.VISIBLE);
        shieldingLayout.setVisibility(!connected ?
                View.VISIBLE : View.GONE);
        if (connected) {
            showRightImageButton();
        } else {
            dismissRightImageButton();
        }
    }
}
