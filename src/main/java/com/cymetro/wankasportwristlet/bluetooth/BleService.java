/*
 * Runs as a started Android service that ties Bluetooth reconnection and time sync to its
 * lifetime. On creation it takes the shared BleManager, asks it to reconnect, and registers a
 * receiver for clock and time-zone changes. When the clock changes, each connected proxy gets a
 * fresh DateTimePacket. onDestroy releases the manager and unregisters the receiver. A static
 * reference to the running service is kept for other code to reach.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.cymetro.wankasportwristlet.model.DateTimePacket;

/**
 * 连接蓝牙
 */
public class BleService extends Service {

    /**
     * Assigned only in initManager; onDestroy calls release on it, so onCreate must have run
     * first.
     */
    private BleManager bleManager = null;

    /**
     * Makes initManager call reconnect at most once per service life; onDestroy resets it.
     */
    private boolean initialized = false;

    /**
     * Set only by the first onStartCommand while null, and cleared in onDestroy only if it still
     * points to this service.
     */
    public static BleService instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.initManager();
        registerTimeReceiver();
    }

    /**
     * Pushes the current date/time to every connected device when the system time or time zone changes.
     */
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(intent
                    .getAction())) {
                // The two checks are independent, so when both proxies are connected each gets its
                // own new packet; proxy 3 uses the retrying send.
                if (BleConnectionManager.getProxy(3).isConnected()) {
                    BleManager.getInstance().getDeviceSender()
                            .sendTimeSyncRetry(new DateTimePacket());
                }

                if (BleConnectionManager.getProxy(1).isConnected()) {
                    BleManager.getInstance().getDeviceSender()
                            .sendTimeSync(new DateTimePacket());
                }

            }
        }
    };

    private void registerTimeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the service.
        this.registerReceiver(this.timeChangeReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == instance) {
            instance = this;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("liu", "蓝牙onDestroy");
        if (instance == this) instance = null;
        this.bleManager.release();
        super.onDestroy();
        this.initialized = false;
        this.unregisterReceiver(this.timeChangeReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * If the service is already running, Android skips onCreate and calls only onStartCommand, so
     * reconnect and receiver setup are not repeated.
     */
    public static synchronized void start(Context context) {
        Intent intent = new Intent(context, BleService.class);
        context.startService(intent);
    }

    /**
     * 初始化蓝牙管理器
     */
    private void initManager() {
        if (!this.initialized) {
            this.bleManager = BleManager.getInstance();
            this.bleManager.reconnect(this.getApplicationContext());
            this.initialized = true;
        }
    }

}
