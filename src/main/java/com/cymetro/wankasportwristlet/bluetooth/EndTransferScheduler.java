/*
 * When the sleep upload timer fires, today's sleep data is analyzed and a final progress broadcast
 * with result -1 is sent, and then the inherited run uploads and clears the collected days.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.content.Intent;
import android.util.Log;

import com.cymetro.common.util.DateUtils;
import com.cymetro.common.util.Logger;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.util.sleep.SleepAnalyzer;

class EndTransferScheduler extends BleManager.UploadScheduler {
    EndTransferScheduler(BleManager manager, int type, long delayMs) {
        // An inner class of BleManager needs an enclosing instance, so the qualified super call
        // binds it to manager and its handler.
        manager.super(type, delayMs);
    }

    @Override
    public void run() {
        Log.d("rd65", "结束传输");
        Logger.writeLog("结束传输", 3);
        String today = DateUtils.today();
        SleepAnalyzer.getInstance().analyzeDate(today);

        Intent intent = new Intent("ACTION_ANIMATION_FOR_REMAIN_BLOCK");
        intent.putExtra("type", 1);
        intent.putExtra("result", -1);
        App.getInstance().sendBroadcast(intent);

        Log.d("rd65", "分析结束");
        Logger.writeLog("分析结束", 3);

        super.run();
    }
}
