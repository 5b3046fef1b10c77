package com.cymetro.wankasportwristlet.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.model.CommandPacket;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * These are static so they survive across receiver instances, which the system may create anew
     * for each broadcast.
     */
    private static boolean ringing = false;
    private static String  incomingNumber = null;
    private SharedPreferences prefs;
    private String prefsName = "UserPhoneMessageIntercept";
    /**
     * This is the fallback used when "phone_state" has never been saved.
     */
    private boolean phoneStateEnabled = true; // 手机通话是否开启提醒

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-read on every broadcast, so a changed setting applies to the next call.
        prefs = App.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
            // An outgoing call clears any earlier ringing state.
            ringing = false;
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.i("PhoneStatReceiver", "call OUT:" + phoneNumber);
        }else{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The state is read from TelephonyManager rather than the intent, so it reflects the
            // current call state.
            switch (tm.getCallState())
            {
                case TelephonyManager.CALL_STATE_RINGING:
                    ringing = true;
                    /**
                     * 来电铃声响时发送命令
                     */
                    incomingNumber  = intent.getStringExtra("incoming_number");
                    Log.i("PhoneStatReceiver", "RINGING :"+ incomingNumber);
                    // A null or blank number sends nothing to the band.
                    if (incomingNumber != null && !incomingNumber.trim().equals("")) {
                        phoneStateEnabled = prefs.getBoolean("phone_state",phoneStateEnabled);
                        //这里判断手机通话是否开启提醒
                        if (phoneStateEnabled) {
                            CommandPacket packet = new CommandPacket(0, "", "");
                            // The packet is dropped, not queued, when the band is absent or
                            // disconnected.
                            if (BleManager.getInstance().getBandProxy() != null && BleManager.getInstance().getBandProxy().isConnected()) {
                                BleManager.getInstance().getDeviceSender().sendIncomingCall(packet);
                            }

                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    /**
                     * 拨打或通话时
                     */
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    /**
                     * 无任何状态时
                     */
                    break;
            }
        }
    }

}
