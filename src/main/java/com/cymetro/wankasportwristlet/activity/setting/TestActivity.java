/*
 * Test screen whose buttons exercise WeChat login, WeChat mini-program and link launching, the
 * notification test screens, and sending a reminder configuration to the wristband over Bluetooth.
 * onCreate creates and registers a WeChat API object with the configured app id; the login and
 * mini-program cases reuse it, and onDestroy detaches it. The reminder button reads the saved
 * notification settings JSON, and buildNotificationConfig turns it into per-app flag objects and
 * vibration bytes. The resulting ReminderPacket goes to the BLE device sender. Most buttons use
 * anonymous listeners, while notifButton uses this class's onClick switch.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.setting.test.NotificationTestActivity;
import com.cymetro.wankasportwristlet.activity.setting.test.SendNotificationTestActivity;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.model.ReminderPacket;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity implements View.OnClickListener{

    private IWXAPI wxApi;
    private Button notifButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Registered once here, so the same object can send the login and mini-program requests
        // later.
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wechatAppId, false);
        wxApi.registerApp(AppConfig.wechatAppId);

        initListeners();
    }

    private void initListeners(){
        findViewById(R.id.sport_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Only notifButton is given this activity as its listener in this method.
        notifButton = (Button) findViewById(R.id.btn_notif);
        notifButton.setOnClickListener(this);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TestActivity.this, NotificationTestActivity.class));
            }
        });
        findViewById(R.id.send_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TestActivity.this, SendNotificationTestActivity.class));
            }
        });

        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A malformed or incomplete settings string makes buildNotificationConfig
                    // throw JSONException, which is printed, and nothing is sent.
                    ReminderPacket packet = buildNotificationConfig();
                    BleManager.getInstance().getDeviceSender().sendDeviceConfig(packet);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Ten app channels come from the saved JSON or fixed defaults; the call, SMS, alarm and
     * low-battery channels are always fixed; all vibration bytes go into one ordered list.
     */
    private ReminderPacket buildNotificationConfig() throws JSONException {
        String configString = AppSettings.getInstance().getNotificationSetting();
        ReminderPacket.MailFlags mail;
        ReminderPacket.VkFlags vk;
        ReminderPacket.FacebookFlags facebook;
        ReminderPacket.TwitterFlags twitter;
        ReminderPacket.InstagramFlags instagram;
        ReminderPacket.SnapchatFlags snapchat;
        ReminderPacket.TelegramFlags telegram;
        ReminderPacket.ViberFlags viber;
        ReminderPacket.SkypeFlags skype;
        ReminderPacket.WhatsappFlags whatsapp;
        ReminderPacket.RawByte vibrateEmail;
        ReminderPacket.RawByte vibrateVk;
        ReminderPacket.RawByte vibrateFacebook;
        ReminderPacket.RawByte vibrateTwitter;
        ReminderPacket.RawByte vibrateInstagram;
        ReminderPacket.RawByte vibrateSnapchat;
        ReminderPacket.RawByte vibrateTelegram;
        ReminderPacket.RawByte vibrateViber;
        ReminderPacket.RawByte vibrateSkype;
        ReminderPacket.RawByte vibrateWhatsapp;
        // An empty saved string selects defaults: every app gets its first two flags true, the
        // third false, and vibration byte 3.
        if(configString.equals("")){
            mail = new ReminderPacket.MailFlags(true, true,false);
            vk = new ReminderPacket.VkFlags(true, true, false);
            facebook = new ReminderPacket.FacebookFlags(true, true, false);
            twitter = new ReminderPacket.TwitterFlags(true, true, false);
            instagram = new ReminderPacket.InstagramFlags(true, true, false);
            snapchat = new ReminderPacket.SnapchatFlags(true, true, false);
            telegram = new ReminderPacket.TelegramFlags(true, true, false);
            viber = new ReminderPacket.ViberFlags(true, true, false);
            skype = new ReminderPacket.SkypeFlags(true, true, false);
            whatsapp = new ReminderPacket.WhatsappFlags(true, true,false);
            vibrateEmail = new ReminderPacket.RawByte((byte) 3);
            vibrateVk = new ReminderPacket.RawByte((byte) 3);
            vibrateFacebook = new ReminderPacket.RawByte((byte) 3);
            vibrateTwitter = new ReminderPacket.RawByte((byte) 3);
            vibrateInstagram = new ReminderPacket.RawByte((byte) 3);
            vibrateSnapchat = new ReminderPacket.RawByte((byte) 3);
            vibrateTelegram = new ReminderPacket.RawByte((byte) 3);
            vibrateViber = new ReminderPacket.RawByte((byte) 3);
            vibrateSkype = new ReminderPacket.RawByte((byte) 3);
            vibrateWhatsapp = new ReminderPacket.RawByte((byte) 3);
        }else {
            // Every key must be present: getBoolean and getInt throw JSONException on a missing or
            // mistyped key, which aborts the whole build instead of falling back to defaults.
            JSONObject jsonObject = new JSONObject(configString);
            mail = new ReminderPacket.MailFlags(jsonObject.getBoolean("mEmailShake"), jsonObject.getBoolean("mEmailLight"), false);
            vk = new ReminderPacket.VkFlags(jsonObject.getBoolean("mVkShake"), jsonObject.getBoolean("mVkLight"), false);
            facebook = new ReminderPacket.FacebookFlags(jsonObject.getBoolean("mFacebookShake"), jsonObject.getBoolean("mFacebookLight"), false);
            twitter = new ReminderPacket.TwitterFlags(jsonObject.getBoolean("mTwitterShake"), jsonObject.getBoolean("mTwitterLight"), false);
            instagram = new ReminderPacket.InstagramFlags(jsonObject.getBoolean("mInstagramShake"), jsonObject.getBoolean("mInstagramLight"), false);
            snapchat = new ReminderPacket.SnapchatFlags(jsonObject.getBoolean("mSnapchatShake"), jsonObject.getBoolean("mSnapchatLight"), false);
            telegram = new ReminderPacket.TelegramFlags(jsonObject.getBoolean("mTelegramShake"), jsonObject.getBoolean("mTelegramLight"), false);
            viber = new ReminderPacket.ViberFlags(jsonObject.getBoolean("mViberShake"), jsonObject.getBoolean("mViberLight"), false);
            skype = new ReminderPacket.SkypeFlags(jsonObject.getBoolean("mSkypeShake"), jsonObject.getBoolean("mSkypeLight"), false);
            whatsapp = new ReminderPacket.WhatsappFlags(jsonObject.getBoolean("mWhatsappShake"), jsonObject.getBoolean("mWhatsappLight"), false);
            // Vibration values are narrowed to a byte, so values outside -128..127 wrap; for
            // example, 200 becomes -56.
            vibrateEmail = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeEmail"));
            vibrateVk = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeVk"));
            vibrateFacebook = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeFacebook"));
            vibrateTwitter = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeTwitter"));
            vibrateInstagram = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeInstagram"));
            vibrateSnapchat = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeSnapchat"));
            vibrateTelegram = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeTelegram"));
            vibrateViber = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeViber"));
            vibrateSkype = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeSkype"));
            vibrateWhatsapp = new ReminderPacket.RawByte((byte) jsonObject.getInt("mShakeWhatsapp"));
        }
        // These four channels ignore the saved settings: first two flags true, third false,
        // vibration 3.
        ReminderPacket.CallFlags callFlags = new ReminderPacket.CallFlags(true,true,false);
        ReminderPacket.SmsFlags smsFlags = new ReminderPacket.SmsFlags(true,true,false);
        ReminderPacket.AlarmFlags alarmFlags = new ReminderPacket.AlarmFlags(true,true,false);
        ReminderPacket.LowBatteryFlags lowBatteryFlags = new ReminderPacket.LowBatteryFlags(true,true,false);
        ReminderPacket.RawByte vibrate_Call = new ReminderPacket.RawByte((byte)3);
        ReminderPacket.RawByte vibrate_Sms = new ReminderPacket.RawByte((byte)3);
        ReminderPacket.RawByte vibrate_Alarm = new ReminderPacket.RawByte((byte)3);
        ReminderPacket.RawByte vibrate_LowBattery = new ReminderPacket.RawByte((byte)3);

        // Fixed vibration byte for the slot placed between email and VK in the list below; no
        // saved setting feeds it.
        ReminderPacket.RawByte rawByte = new ReminderPacket.RawByte((byte)3);
        new ReminderPacket.RawByte((byte)3);
        // The list carries no labels, so position alone ties each byte to its channel: call, SMS,
        // alarm, low battery, email, the fixed slot, then VK through WhatsApp, 15 entries in all.
        // Inserting or reordering an entry shifts every later channel.
        List<ReminderPacket.RawByte> vibrateList = new ArrayList<>();
        vibrateList.add(vibrate_Call);
        vibrateList.add(vibrate_Sms);
        vibrateList.add(vibrate_Alarm);
        vibrateList.add(vibrate_LowBattery);
        vibrateList.add(vibrateEmail);
        vibrateList.add(rawByte);
        vibrateList.add(vibrateVk);
        vibrateList.add(vibrateFacebook);
        vibrateList.add(vibrateTwitter);
        vibrateList.add(vibrateInstagram);
        vibrateList.add(vibrateSnapchat);
        vibrateList.add(vibrateTelegram);
        vibrateList.add(vibrateViber);
        vibrateList.add(vibrateSkype);
        vibrateList.add(vibrateWhatsapp);

        // The flag objects go in the same channel order as the vibration list, except the fixed
        // slot, which has no flag object.
        return new ReminderPacket((byte)0x01,callFlags,smsFlags,alarmFlags,lowBatteryFlags,mail,vk,facebook,twitter,instagram,snapchat,telegram,viber,skype,whatsapp,vibrateList,(byte)0x00,(byte)0x00);
    }

    @Override
    public void onClick(View view) {
        // Ids without a case are ignored.
        switch (view.getId()) {
            case R.id.wechat_login:
                // Login request for the user-info scope; WeChat returns the state string with its
                // response, which lets the receiver match the reply to this request.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "login_wx";
                wxApi.sendReq(req);
                break;
            case R.id.wechat_login_public:
                // Uses a separate API object with its own app id and a different state, so its
                // response can be told apart from the login above.
                IWXAPI wxApi2 = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
                wxApi2.registerApp("WECHAT_APP_ID_PLACEHOLDER");
                SendAuth.Req req1 = new SendAuth.Req();
                req1.scope = "snsapi_userinfo";
                req1.state = "com.example";
                wxApi2.sendReq(req1);
                break;
            case R.id.btn_goto_wx_sport: {
                // Asks WeChat, through the registered wxApi, to open a mini program by its
                // original id and path.
                final WXLaunchMiniProgram.Req wxMiniProgramReq = new WXLaunchMiniProgram.Req();
                wxMiniProgramReq.userName = "MINI_PROGRAM_ID_PLACEHOLDER"; // 填小程序原始id
                wxMiniProgramReq.miniprogramType = 1;
                wxMiniProgramReq.path = "http://we.qq.com/d/QR_TICKET_PLACEHOLDER";
                wxApi.sendReq(wxMiniProgramReq);
            }
            break;
            case R.id.btn_goto_wx_sport_intent: {
                // setPackage limits resolution to the WeChat app, so the link never opens in a
                // browser; if no WeChat activity handles it, startActivity throws
                // ActivityNotFoundException.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://we.qq.com/d/QR_TICKET_PLACEHOLDER"));
                intent.setPackage("com.tencent.mm");
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WeChat API object created in onCreate when the screen is destroyed.
        wxApi.detach();
    }
}
