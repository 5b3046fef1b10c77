/*
 * Retries uploads that failed earlier once a network comes back. UploadService sets a flag bit per
 * type and calls App.registerConnectivityReceiver when an upload fails. On a connectivity
 * broadcast with a network connected and more than a minute since the last retry, this receiver
 * restarts UploadService for each uploader type whose bit is still set, then unregisters itself.
 */
package com.cymetro.wankasportwristlet.common.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.NetworkUtils;

import java.util.Set;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Held per receiver instance and starts at 0, so the first connected broadcast passes the
     * one-minute check.
     */
    private long lastCheckTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (NetworkUtils.isNetworkConnected()) {
                // 防止反复上传,一分钟上传一次
                if (System.currentTimeMillis() - lastCheckTime > 60 * 1000) {
                    lastCheckTime = System.currentTimeMillis();
                    Set<Integer> uploads = UploadService.uploaders.keySet();
                    for (Integer type : uploads) {
                        if (AppSettings.getInstance().isUploadFlagSet(type)) {
                            UploadService.startTypeUpload(type);
                        }
                    }
                    // After this, network changes are ignored until UploadService calls
                    // App.registerConnectivityReceiver again after another failure.
                    App.getInstance().unregisterReceiver(this);
                }

            }
        }
    }
}
