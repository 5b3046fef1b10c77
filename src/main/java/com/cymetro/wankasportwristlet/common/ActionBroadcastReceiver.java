package com.cymetro.wankasportwristlet.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns broadcasts into Handler messages. Most message codes are the hashCode of the action
 * string, so the handler must switch on the same string's hashCode. String.hashCode is fixed by
 * the Java spec, so the codes are the same on every run.
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {

    Handler handler;

    public ActionBroadcastReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // There are three separate if-chains, but the actions are distinct strings, so at most one
        // branch runs per broadcast. A null action would throw here.
        String action = intent.getAction();
        if (action.equals("ACTION_SPORT_DATA_CHANGED")) {
            Message msg = new Message();
            msg.what = "ACTION_SPORT_DATA_CHANGED".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_LOGIN_MESSAGE")) {
            Message msg = Message.obtain();
            // The sender chooses the message code directly; it is 0 when the extra is absent.
            msg.what = intent.getIntExtra("what", 0);
            handler.sendMessage(msg);
        }
        if (action.equals("ACTION_INTENT_MODIFY_PERSONAL_DATA")) {
            String result = intent.getStringExtra("result");
            // This branch is skipped when the receiver was built without a handler.
            if (handler != null) {
                Message msg = new Message();
                msg.what = "ACTION_INTENT_MODIFY_PERSONAL_DATA".hashCode();
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }

        if (action.equals("ACTION_INTENT_BLUECONNSUCCESS")) {
            Message msg = new Message();
            msg.what = "ACTION_INTENT_BLUECONNSUCCESS".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_INTENT_BLUECONNFAILES")) {
            Message msg = new Message();
            msg.what = "ACTION_INTENT_BLUECONNFAILES".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_BLUE_NEEDPAIRCONNECTSUCCESS")) {
            Message msg = new Message();
            // Literal codes such as 65575, 65573, 65574 and 2 are not hashes, so the handler must
            // match these exact numbers.
            msg.what = 65575;
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_INTENT_GET_BATTERY_INFO")) {
            Message msg = new Message();
            msg.what = "ACTION_INTENT_GET_BATTERY_INFO".hashCode();
            handler.sendMessage(msg);
        }else if(action.equals("ACTION_INTENT_CREATE_GROUP")){
            String result = intent.getStringExtra("result");
            // Expects a non-null "result" extra. "500" is sent as a bare message 500 with no
            // payload; any other value is passed on in obj.
            if (result.equals("500")) {
                handler.sendEmptyMessage(500);
            }else{
                Message msg = new Message();
                msg.what = "ACTION_INTENT_CREATE_GROUP".hashCode();
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }
        else if (action.equals("com.lvtech.userservice")) {
            String result = intent.getStringExtra("result");
            if (result.equals("500")) {
                handler.sendEmptyMessage(500);
            } else {

                Message msg = new Message();
                msg.what = "com.lvtech.userservice".hashCode();
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }
        else if(action.equals("ACTION_INTENT_CREATE_ACTIVITY"))
        {
            String result = intent.getStringExtra("result");
            if (result.equals("500")) {
                handler.sendEmptyMessage(500);
            } else {
                Message msg = new Message();
                msg.what = "ACTION_INTENT_CREATE_ACTIVITY".hashCode();
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }
        else if (action.equals("ACTION_INTENT_GET_NEW_MSG")) {
            Message msg = new Message();
            msg.what = "ACTION_INTENT_GET_NEW_MSG".hashCode();
            msg.obj = intent.getSerializableExtra("msg");
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_ACCEPT_ACTIVITY_INVITE")) {
            Message msg = new Message();
            msg.what = "ACTION_ACCEPT_ACTIVITY_INVITE".hashCode();
            msg.obj = intent.getSerializableExtra("msg");
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_INTENT_CHANGE_GROUPPASSWORD")) {
            Message msg = new Message();
            msg.what = "ACTION_INTENT_CHANGE_GROUPPASSWORD".hashCode();
            handler.sendMessage(msg);

        } else if (action.equals("USER_SERVICE_DELETE_FRIEND")) {
            Message msg = new Message();
            msg.what = "USER_SERVICE_DELETE_FRIEND".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_REFRESH_INTERFACE")) {
            Message msg = Message.obtain();
            msg.what = "ACTION_REFRESH_INTERFACE".hashCode();
            // The int result goes in obj, and the full extras bundle is also copied into data for
            // readers that need more fields.
            msg.obj = intent.getIntExtra("result", 0);
            Log.d("rd62", "接收到退出登录的广播:" + intent.getIntExtra("result", 0));
            msg.setData(intent.getExtras());
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_MESSAGE_COME_REFRESH_INTERFACE")) {
            Message msg = new Message();
            msg.what = "ACTION_MESSAGE_COME_REFRESH_INTERFACE".hashCode();
            msg.obj = intent.getIntExtra("result", 0);
            handler.sendMessage(msg);
        } else if (action.equals("USER_SERVICE_DELETE_CIRCLE_MEMBER")) {

            Message msg = null;
            // obtain(handler, ...) sets the target, which sendToTarget needs. The "text" extra may
            // be null in obj.
            msg = Message.obtain(handler, "USER_SERVICE_DELETE_CIRCLE_MEMBER".hashCode(), intent.getStringExtra("text"));
            msg.sendToTarget();
        } else if (action.equals("USER_SERVICE_DELETE_ACTIVITY_MEMBER")) {

            Message msg = null;
            msg = Message.obtain(handler, "USER_SERVICE_DELETE_ACTIVITY_MEMBER".hashCode(), intent.getStringExtra("text"));

            msg.sendToTarget();
        } else if (action.equals("USER_SERVICE_DELETE_FAMILY_MEMBER")) {

            Message msg = null;
            msg = Message.obtain(handler, "USER_SERVICE_DELETE_FAMILY_MEMBER".hashCode(), intent.getStringExtra("text"));
            msg.sendToTarget();
        } else if (action.equals("ACTION_INTENT_INVITE_FOR_MOVEMENT")) {
            Message msg = new Message();
            msg.what = "ACTION_INTENT_INVITE_FOR_MOVEMENT".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_SYSTEM_MESSAGE_PROCESS_FAIL")) {
            Message msg = new Message();
            msg.what = "ACTION_SYSTEM_MESSAGE_PROCESS_FAIL".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_ANIMATION_FOR_REMAIN_BLOCK_PERCENT")) {
            Message msg = new Message();
            msg.what = "ACTION_ANIMATION_FOR_REMAIN_BLOCK_PERCENT".hashCode();
            // When the extras are missing, the handler receives percent 101 and type 1000.
            msg.obj = intent.getIntExtra("percent", 101);
            msg.arg1 = intent.getIntExtra("type", 1000);
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_GATT_CHENG_DEV_INFO")) {
            Message msg = new Message();
            msg.what = "ACTION_GATT_CHENG_DEV_INFO".hashCode();
            msg.obj=intent.getStringExtra("user_id");
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_INTENT_CHENG_BLUECONNFAILES")) {
            Message msg = new Message();
            msg.what = "ACTION_INTENT_CHENG_BLUECONNFAILES".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_BOUND_PAIRE_PWD_SEND_SUCCESS")) {
            Message msg = new Message();
            msg.what = "ACTION_BOUND_PAIRE_PWD_SEND_SUCCESS".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_BOUND_CHENG_PWD_SEND_FAIL")) {
            Message msg = new Message();
            msg.what = "ACTION_BOUND_CHENG_PWD_SEND_FAIL".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_CHENG_INTENT_BLUECONNSUCCESS")) {
            Message msg = new Message();
            msg.what = "ACTION_CHENG_INTENT_BLUECONNSUCCESS".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_CHENG_GET_CHENG_USERINFO_SUCCESS")) {
            Message msg = new Message();
            msg.what = "ACTION_CHENG_GET_CHENG_USERINFO_SUCCESS".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_CHENG_SEND_TIME_FAIL")) {
            Message msg = new Message();
            msg.what = "ACTION_CHENG_SEND_TIME_FAIL".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_CHENG_SEND_TIME_SUCCESS")) {
            Message msg = new Message();
            msg.what = "ACTION_CHENG_SEND_TIME_SUCCESS".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_CHENG_GET_CHENG_USERINFO_FAIL")) {
            Message msg = new Message();
            msg.what = "ACTION_CHENG_GET_CHENG_USERINFO_FAIL".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_BOUND_CHENG_PWD_SEND_SUCCESS")) {
            Message msg = new Message();
            msg.what = "ACTION_BOUND_CHENG_PWD_SEND_SUCCESS".hashCode();
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_INTENT_UPDATE_APP")) {
            String msgString = intent.getStringExtra("result");
            Message msg = new Message();
            msg.what = 2;
            msg.obj = msgString;
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_BLUEPAIRCONNECTSUCCESS")) {
            Message msg = new Message();
            msg.what = 65573;
            handler.sendMessage(msg);
        } else if (action.equals("ACTION_INTENT_GET_DEVPAIROK")) {
            Message msg = new Message();
            msg.what = 65574;
            // Delivered 3000 ms after the broadcast; a later message sent meanwhile can overtake
            // it.
            handler.sendMessageDelayed(msg, 3000);
        }else if (action.equals("ACTION_OBTAIN_DEVINFO_SUCCESS")){
            Message msg = new Message();
            msg.what = "ACTION_OBTAIN_DEVINFO_SUCCESS".hashCode();
            handler.sendMessage(msg);
        }else if(action.equals("ACTION_SLEEP_ONE_HOUR"))
        {
            Message msg = new Message();
            msg.what = "ACTION_SLEEP_ONE_HOUR".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_SETTING_SUCCESS")){
            Message msg = new Message();
            msg.what = "ACTION_SETTING_SUCCESS".hashCode();
            // The byte extra is widened to int, so arg1 is -1 when "type" is absent.
            msg.arg1=intent.getByteExtra("type",(byte)-1);
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_POINTS_REWARD_NOTIFICATION")){
            try {
                Message msg = new Message();
                msg.what = "ACTION_POINTS_REWARD_NOTIFICATION".hashCode();
                // Both values default to -1. For example, 120 and 5 give obj
                // {"totalPoints":120,"addPoint":5} as a string.
                int totalPoints = intent.getIntExtra("totalPoints", -1);
                int addPoint = intent.getIntExtra("addPoint", -1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("totalPoints", totalPoints);
                jsonObject.put("addPoint", addPoint);
                msg.obj = jsonObject.toString();
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (action.equals("ACTION_MODIFY_PASSWORD")){
            Message msg = new Message();
            msg.what = "ACTION_MODIFY_PASSWORD".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_ANIMATION_FOR_REMAIN_BLOCK")){
            Message msg = new Message();
            msg.what = "ACTION_ANIMATION_FOR_REMAIN_BLOCK".hashCode();
            // Here the percent comes from "result", default 1, and type defaults to 0. This
            // differs from the PERCENT branch above.
            int percent = intent.getIntExtra("result",1);
            msg.arg1= intent.getIntExtra("type",0);
            msg.obj = percent;
            handler.sendMessage(msg);
        }else if (action.equals("gps_continue_sport")){
            Message msg = Message.obtain();
            msg.what = "gps_continue_sport".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_NETCONNECT_SUCCESS")) {
            Message msg = Message.obtain();
            msg.what = "ACTION_NETCONNECT_SUCCESS".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_NETCONNECT_FAIL")) {
            Message msg = Message.obtain();
            msg.what = "ACTION_NETCONNECT_FAIL".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_SPORT_SUM_GET")) {
            Message msg = Message.obtain();
            msg.what = "ACTION_SPORT_SUM_GET".hashCode();
            msg.setData(intent.getExtras());
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_DEVICE_VERSION_OLD")) {
            Message msg = Message.obtain();
            msg.what = "ACTION_DEVICE_VERSION_OLD".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals( "ACTION_APP_DID_ENTER_BACKGROUND_1MIN")) {
            Message msg = Message.obtain();
            msg.what = "ACTION_APP_DID_ENTER_BACKGROUND_1MIN".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals( "ACTION_APP_DID_ENTER_FORGROUND")) {
            Message msg = Message.obtain();
            msg.what = "ACTION_APP_DID_ENTER_FORGROUND".hashCode();
            handler.sendMessage(msg);
        }else if (action.equals("ACTION_FAMILY_CHANGE") || action.equals("ACTION_REFRESH_LOGINER")) {
            // The code is the hash of whichever of the two actions arrived, so they stay
            // distinguishable.
            Message msg = handler.obtainMessage(action.hashCode());
            msg.setData(intent.getExtras());
            msg.sendToTarget();
        }
    }

}
