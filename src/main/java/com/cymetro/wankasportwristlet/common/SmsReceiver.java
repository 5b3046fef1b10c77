package com.cymetro.wankasportwristlet.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;

public class SmsReceiver extends BroadcastReceiver {

    private String prefsName = "UserPhoneMessageIntercept";
    private boolean enabled = true;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("rd65", "smsbroadcastreceiver");
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // Any incoming SMS triggers a heartbeat with a delay argument of 1000.
            App.sendDelayedHeartbeat(1000);
        }
    }
}
