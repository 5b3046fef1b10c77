/*
 * Shows a wristband test screen with two parts: a label holding the firmware version of the device
 * entry named "K1MINI", and fourteen buttons (btn_3 to btn_16) that send numbered reminder types
 * to the band. The label is filled once in onCreate from the cached upgrade info. It is filled
 * again each time the device-info broadcast reaches the handler through the registered receiver.
 * Both paths store the entry's region in version, and onClick uses that region with the current
 * device version to pick the type number a button sends. Clicks do nothing until a device entry
 * with a non-empty region and current version has been found.
 */
package com.cymetro.wankasportwristlet.activity.setting.test;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.CommandPacket;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.util.LogHelper;

//测试界面
public class SendNotificationTestActivity extends Activity implements View.OnClickListener {
    /**
     * Wraps handler in registerDeviceInfoReceiver and is unregistered in onDestroy. It is the
     * route by which later device-info updates reach this screen.
     */
    private  ActionBroadcastReceiver receiver;
    private TextView versionView;
    /**
     * Region string of the last complete device entry, set by updateVersionText or the handler and
     * read by onClick to choose a mapping table. It stays null until one of them sets it, and
     * while null every button is inert.
     */
    private String version;

    /**
     * Read once when the activity object is constructed, so it holds the object App had at that
     * moment. If App later swaps in a different object, this screen keeps reading the old one.
     * When it is null, neither updateVersionText nor the handler looks up a device entry.
     */
    UpgradeInfo upgradeInfo = App.getInstance().getUpgradeInfo();
    //上面显示的版本信息
    private DeviceInfo deviceInfo;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, which is
     * the main thread. So handleMessage runs there and may update versionView directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles only messages whose what equals the hash code of the action string
            // registered in registerDeviceInfoReceiver; any other message is dropped.
            if (msg.what == "ACTION_OBTAIN_DEVINFO_SUCCESS".hashCode()) {
                Log.e("devuser", "SendNotificationTestActivity 收到一条设备信息广播");
                // Without upgrade info, deviceInfo is not refreshed and keeps whatever
                // updateVersionText found earlier, so the label can still be redrawn from that
                // entry.
                if (upgradeInfo != null) {
                    Log.e("SendNotifi", "广播 upgradeInfoEntity:" + upgradeInfo.toString());
                    deviceInfo = upgradeInfo.findDevEntity("K1MINI");
                    Log.e("SendNotifi", "广播 devK1mini:" + deviceInfo);
                }
                // This path needs only a found device entry, not a non-empty region or current
                // version; the region is kept in version for onClick.
                if (deviceInfo != null) {
                    version = deviceInfo.getRegion();
                    // The high byte of the device number picks the prefix: 14 gives "EU", 16 gives
                    // "RU", 18 gives "TR", and anything else gives none. The label then joins the
                    // software version and the first byte of the device name, read as one
                    // character in the platform charset. For example, number 16 with software
                    // version 3 and a name starting with byte 0x41 ('A') reads "RU V3.A". The name
                    // array needs at least one byte.
                    if (deviceInfo.getDevNumberMsb() == 14) {
                        versionView.setText("EU V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                    } else if (deviceInfo.getDevNumberMsb() == 16) {
                        versionView.setText("RU V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                    } else if (deviceInfo.getDevNumberMsb() == 18) {
                        versionView.setText("TR V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                    }else {
                        versionView.setText("V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                    }
                    // Shown on every broadcast that finds an entry, not only the first one.
                    Toast.makeText(SendNotificationTestActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls, which would otherwise return null.
        setContentView(R.layout.test);

        versionView = (TextView) findViewById(R.id.tv_dev_version_inf);
        // All fourteen buttons share this activity as their listener, and onClick tells them apart
        // by view id.
        findViewById(R.id.btn_3).setOnClickListener(this);
        findViewById(R.id.btn_4).setOnClickListener(this);
        findViewById(R.id.btn_5).setOnClickListener(this);
        findViewById(R.id.btn_6).setOnClickListener(this);
        findViewById(R.id.btn_7).setOnClickListener(this);
        findViewById(R.id.btn_8).setOnClickListener(this);
        findViewById(R.id.btn_9).setOnClickListener(this);
        findViewById(R.id.btn_10).setOnClickListener(this);
        findViewById(R.id.btn_11).setOnClickListener(this);
        findViewById(R.id.btn_12).setOnClickListener(this);
        findViewById(R.id.btn_13).setOnClickListener(this);
        findViewById(R.id.btn_14).setOnClickListener(this);
        findViewById(R.id.btn_15).setOnClickListener(this);
        findViewById(R.id.btn_16).setOnClickListener(this);
        // The receiver is registered before the cached info is read. A broadcast arriving after
        // this point still reaches the handler and overwrites the label.
        registerDeviceInfoReceiver();
        updateVersionText();
    }

    /**
     * Fills the label from the upgrade info already cached when the screen opens. It clears the
     * text first, so with no upgrade info the label stays empty. With no entry, or an entry whose
     * region or current version is empty, it shows the not-yet-read message and leaves version
     * unset. Only a complete entry sets version and so lets onClick act.
     */
    private void updateVersionText(){
        versionView.setText("");
        if (upgradeInfo != null) {
            Log.e("sendnotifi", "upgradeInfoEntity:" + upgradeInfo.toString());
            deviceInfo = upgradeInfo.findDevEntity("K1MINI");
            // A null result here overwrites any earlier deviceInfo, which also keeps onClick
            // inert.
            if (deviceInfo == null) {
                Log.d("sendnotifi", "SendNotificationTestActivity  devK1mini == null");
                versionView.setText("暂未读取到设备版本");
            } else if (deviceInfo.getRegion().equals("") || deviceInfo.getNowDeviceVersion().equals("")) {
                versionView.setText("暂未读取到设备版本");
            } else {
                // Here the toast appears only for a complete entry, unlike the handler, which
                // shows it whenever an entry exists.
                Toast.makeText(SendNotificationTestActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                version = deviceInfo.getRegion();
                Log.d("sendnotifi", "versionLog为:--" + version);
                // The current version must parse as a double here, or Double.valueOf throws
                // NumberFormatException during onCreate. onClick later parses the same string for
                // the "newtcl" threshold.
                Log.d("sendnotifi", "devNumberMsb版本为:--" + Double.valueOf(deviceInfo.getNowDeviceVersion()));
                // Uses the same prefix rules as the handler; the handler has a worked example.
                if (deviceInfo.getDevNumberMsb() == 14) {
                    versionView.setText("EU V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                } else if (deviceInfo.getDevNumberMsb() == 16) {
                    versionView.setText("RU V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                } else if (deviceInfo.getDevNumberMsb() == 18) {
                    versionView.setText("TR V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                } else {
                    versionView.setText("V" + deviceInfo.getSwVersion() + "." + new String(new byte[]{deviceInfo.getDevName()[0]}));
                }
            }
        }
    }


    //读取手环当前设备版本
    private void registerDeviceInfoReceiver() {
        // Listens for the single action "ACTION_OBTAIN_DEVINFO_SUCCESS". The receiver is handed
        // the handler, whose handleMessage compares against the hash of this same string, so the
        // two must change together.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_OBTAIN_DEVINFO_SUCCESS");
        receiver = new ActionBroadcastReceiver(handler);
        registerReceiver(receiver, filter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Register and unregister calls must stay
        // one-to-one, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    /**
     * Maps a button to a reminder type number through one of three tables chosen by region; for
     * "newtcl" the table also depends on the current version. The same button can send different
     * numbers: btn_4 sends 2 on "newtcl" at 1.7 or above, but 3 on the other tables. Buttons
     * missing from a table send nothing, and neither do the btn_13 and btn_14 cases that only log.
     */
    @Override
    public void onClick(View v) {
        //按固件区域和版本选择要发送的提醒类型编号
        if (deviceInfo != null) {
            // All three checks must pass, or the click is ignored without feedback. The region and
            // current version both come from the entry found last.
            if (version != null && !version.equals("") && !deviceInfo.getNowDeviceVersion().equals("")) {
                // Regions other than the four listed match no case, so every button does nothing
                // on them.
                switch (version) {
                    case "newtcl":
                    // Numeric threshold: a current version of "1.7" or "2.0" selects the first
                    // table, and "1.6" selects the second. A version string that does not parse as
                    // a double throws here.
                    if (Double.valueOf(deviceInfo.getNowDeviceVersion()) >= 1.7) {
                        // Ten buttons send types 0 to 9 in this table.
                        switch (v.getId()) {
                            case R.id.btn_10:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_CALL_EU");
                                sendNotification(0);
                                break;
                            case R.id.btn_11:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_MESSAGE_EU");
                                sendNotification(1);
                                break;
                            case R.id.btn_4:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_FACEBOOK_EU");
                                sendNotification(2);
                                break;
                            case R.id.btn_3:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_TWITTER_EU");
                                sendNotification(3);
                                break;
                            case R.id.btn_5:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_INSTAGRAM_EU");
                                sendNotification(4);
                                break;
                            case R.id.btn_7:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_SNAPCHAT_EU");
                                sendNotification(5);
                                break;
                            case R.id.btn_8:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_VIBER_EU");
                                sendNotification(6);
                                break;
                            case R.id.btn_9:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_WHATSAPP_EU");
                                sendNotification(8);
                                break;
                            case R.id.btn_6:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_SKYPE_EU");
                                sendNotification(7);
                                break;
                            case R.id.btn_12:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_EMAIL_EU");
                                sendNotification(9);
                                break;
                            // In this table btn_13 and btn_14 only log and send no packet.
                            case R.id.btn_13:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_VKONTAKTE_EU");
                                break;
                            case R.id.btn_14:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_TELEGRAMMESSENGERS_EU");
                                break;
                            // btn_15 and btn_16 land here, so on this table they send nothing.
                            default:
                                break;
                        }
                    } else {
                        // Twelve buttons send types 0 to 11, with btn_16 taking 2 and btn_15
                        // taking 7. Every button shared with the table above gets a number one or
                        // two higher; btn_4 goes from 2 to 3 and btn_8 from 6 to 8.
                        switch (v.getId()) {
                            case R.id.btn_10:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_CALL_EU_LOW");
                                sendNotification(0);
                                break;
                            case R.id.btn_11:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_MESSAGE_EU_LOW");
                                sendNotification(1);
                                break;
                            case R.id.btn_4:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_FACEBOOK_EU_LOW");
                                sendNotification(3);
                                break;
                            case R.id.btn_3:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_TWITTER_EU_LOW");
                                sendNotification(4);
                                break;
                            case R.id.btn_5:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_INSTAGRAM_EU_LOW");
                                sendNotification(5);
                                break;
                            case R.id.btn_7:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_SNAPCHAT_EU_LOW");
                                sendNotification(6);
                                break;
                            case R.id.btn_8:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_VIBER_EU_LOW");
                                sendNotification(8);
                                break;
                            case R.id.btn_9:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_WHATSAPP_EU_LOW");
                                sendNotification(10);
                                break;
                            case R.id.btn_6:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_SKYPE_EU_LOW");
                                sendNotification(9);
                                break;
                            case R.id.btn_12:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_EMAIL_EU_LOW");
                                sendNotification(11);
                                break;
                            case R.id.btn_13:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_VKONTAKTE_EU");
                                break;
                            case R.id.btn_14:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_TELEGRAMMESSENGERS_EU");
                                break;
                            case R.id.btn_15:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_WEIBO_EU_LOW");
                                sendNotification(7);
                                break;
                            case R.id.btn_16:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_WECHAT_EU_LOW");
                                sendNotification(2);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                        // Both regions use one table that matches the "newtcl" below-1.7 table
                        // case for case. Editing either copy does not change the other.
                        case "newtcl-Alcatel":
                        case "newtcl-Turkish":
                    switch (v.getId()) {
                        case R.id.btn_10:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_CALL_EU_LOW");
                        sendNotification(0);
                        break;
                        case R.id.btn_11:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_MESSAGE_EU_LOW");
                        sendNotification(1);
                        break;
                        case R.id.btn_4:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_FACEBOOK_EU_LOW");
                        sendNotification(3);
                        break;
                        case R.id.btn_3:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_TWITTER_EU_LOW");
                        sendNotification(4);
                        break;
                        case R.id.btn_5:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_INSTAGRAM_EU_LOW");
                        sendNotification(5);
                        break;
                        case R.id.btn_7:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_SNAPCHAT_EU_LOW");
                        sendNotification(6);
                        break;
                        case R.id.btn_8:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_VIBER_EU_LOW");
                        sendNotification(8);
                        break;
                        case R.id.btn_9:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_WHATSAPP_EU_LOW");
                        sendNotification(10);
                        break;
                        case R.id.btn_6:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_SKYPE_EU_LOW");
                        sendNotification(9);
                        break;
                        case R.id.btn_12:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_EMAIL_EU_LOW");
                        sendNotification(11);
                        break;
                        case R.id.btn_13:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_VKONTAKTE_EU");
                        break;
                        case R.id.btn_14:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_TELEGRAMMESSENGERS_EU");
                        break;
                        case R.id.btn_15:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_WEIBO_EU_LOW");
                        sendNotification(7);
                        break;
                        case R.id.btn_16:
                        LogHelper.pp("点击发送 " + "REMAIND_MENU_WECHAT_EU_LOW");
                        sendNotification(2);
                        break;
                        default:
                        break;
                    }
                    break;
                    // Russian table: btn_13 and btn_14 send types 2 and 7, the slots btn_16 and
                    // btn_15 hold in the other twelve-type table. btn_15 and btn_16 fall to
                    // default and send nothing.
                    case "newtcl-Russia":
                        switch (v.getId()) {
                            case R.id.btn_10:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_CALL_RU");
                                sendNotification(0);
                                break;
                            case R.id.btn_11:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_MESSAGE_RU");
                                sendNotification(1);
                                break;
                            case R.id.btn_13:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_VKONTAKTE_RU");
                                sendNotification(2);
                                break;
                            case R.id.btn_4:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_FACEBOOK_RU");
                                sendNotification(3);
                                break;
                            case R.id.btn_3:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_TWITTER_RU");
                                sendNotification(4);
                                break;
                            case R.id.btn_5:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_INSTAGRAM_RU");
                                sendNotification(5);
                                break;
                            case R.id.btn_7:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_SNAPCHAT_RU");
                                sendNotification(6);
                                break;
                            case R.id.btn_8:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_VIBER_RU");
                                sendNotification(8);
                                break;
                            case R.id.btn_9:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_WHATSAPP_RU");
                                sendNotification(10);
                                break;
                            case R.id.btn_6:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_SKYPE_RU");
                                sendNotification(9);
                                break;
                            case R.id.btn_12:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_EMAIL_RU");
                                sendNotification(11);
                                break;
                            case R.id.btn_14:
                                LogHelper.pp("点击发送 " + "REMAIND_MENU_TELEGRAMMESSENGERS_RU");
                                sendNotification(7);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
            }
        }
    }

    //发送Notification
    private void sendNotification(int pushId) {
        // This method checks neither the connection nor any result, so a click gives no feedback
        // beyond the log.
        Log.d("devuser", "开始发送,类型:" + pushId);
        // The packet carries only the type number; both string arguments are passed empty.
        CommandPacket packet = new CommandPacket(pushId, "", "");
        BleManager.getInstance().getDeviceSender().sendSmsNotify(packet);
    }
}
