/*
 * Lists nearby Bluetooth LE devices and connects to the one the user taps, all through the shared
 * band proxy from BleManager. Scans start on create, on resume and on pull-to-refresh. One also
 * starts when the system reports Bluetooth turned on while the activity is in front. stopScanTask
 * cuts each scan off after 30 seconds. Found devices reach DeviceAdapter through
 * bleCallback.onDeviceFound, filtered by brand on some builds. Once the proxy connects,
 * connectType 1 waits and switches the band to OTA mode before finishing with a result; any other
 * value opens VerificationCodeActivity.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.util.SettingsLauncher;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.bluetooth.BleServiceHolder;
import com.cymetro.wankasportwristlet.view.LoadingDialog;
import com.cymetro.wankasportwristlet.view.RefreshableListView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BluetoothSearchActivity extends BaseActivity {

    RefreshableListView listView;
    LoadingDialog loadingDialog;
    private DeviceAdapter deviceAdapter;

    private BleConnectionManager bleConnection = null;

    /**
     * True between onResume and onPause; the Bluetooth-on handler only rescans while it is set.
     */
    private boolean resumed = false;

    /**
     * Read from the CONNECT_TYPE extra with default 0; onConnected treats 1 as the OTA path.
     */
    private int connectType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_search);
        setTitle(getString(R.string.wanka_265));

        // Finds the list view before the adapter is attached below; its refresh callback only runs
        // later, after mHandler exists.
        setupRefresh();
        
        connectType = getIntent().getIntExtra("CONNECT_TYPE", 0);
        
        // Created before any setScanning call, which posts stopScanTask on it.
        mHandler = new Handler();
        bleConnection = BleManager.getInstance().getBandProxy();
        // onDestroy removes this listener on every path, including the early finish below.
        bleConnection.addListener(bleCallback);

        // Determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            log("系统不支持蓝牙4.0");
            Toast.makeText(this, R.string.BluetoothSearchActivity_bleIsNotSupported, Toast.LENGTH_SHORT).show();
            // Returns before the adapter, dialog and receiver exist; onDestroy relies on
            // deviceAdapter being null here to skip unregisterReceiver.
            finish();
            return;
        } else {
            loadingDialog = new LoadingDialog(this);
            deviceAdapter = new DeviceAdapter();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(stateReceiver, intentFilter);

            // If Bluetooth is off, no scan starts now; the state receiver starts one once the
            // adapter reports STATE_ON while the activity is resumed.
            if (!bleConnection.isBluetoothEnabled()) {
                requestEnableBluetooth();
            }

            SettingsLauncher.launch(this);
            listView.setAdapter(deviceAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    // While Bluetooth is off, a tap only shows a toast and no connection is
                    // attempted.
                    if (bleConnection.isBluetoothEnabled()) {
                        final BluetoothDevice device = deviceAdapter.getDevice(arg2);
                        connectDevice(device);
                    } else {
                        Toast.makeText(BluetoothSearchActivity.this, getString(R.string.wanka_266),
                            Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if (bleConnection.isBluetoothEnabled()) {
                log("蓝牙打开，直接开始搜索");
                // Scanning is skipped while the proxy reports a connection in progress.
                if(!bleConnection.isConnecting())
                    if(bleConnection.isBluetoothEnabled())
                        setScanning(true);
            }


        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered again because onConnected and onBackPressed remove the callback; otherwise,
        // after returning from VerificationCodeActivity, no new devices would reach the list.
        bleConnection.addListener(bleCallback);

        resumed = true;
        if(!bleConnection.isConnecting())
            if(bleConnection.isBluetoothEnabled())
            {
                // The list is emptied before each fresh scan so it shows only devices seen since
                // then.
                deviceAdapter.clearDevices();
                deviceAdapter.notifyDataSetChanged();
                setScanning(true);
            }
    }

    /**
     * Asks the system to enable Bluetooth with request code 1 only when it is off;
     * SettingsLauncher.launch runs in either case.
     */
    private void requestEnableBluetooth() {
        if (!bleConnection.isBluetoothEnabled()) {
            log("当前蓝牙未打开，请求打开蓝牙");
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        SettingsLauncher.launch(this);
    }

    public void connectDevice(BluetoothDevice device) {
        // A null device is ignored. Scanning stops first, then the proxy is moved to the
        // foreground and told to connect to the device's address; the loading dialog stays up
        // until onConnected.
        if (device != null) {
            setScanning(false);
            bleConnection.onForeground();
            bleConnection.connect(device.getAddress());
            loadingDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // deviceAdapter is non-null exactly when onCreate registered the receiver, so this guard
        // avoids unregistering one that never was.
        if (deviceAdapter != null) unregisterReceiver(stateReceiver);
        bleConnection.removeListener(bleCallback);
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
        }
        // Cancels the scan and drops any pending stopScanTask so nothing fires after the activity
        // is gone.
        setScanning(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ming", "requestCode = " + requestCode + " resultCode = " + resultCode);
        // Only the result code is checked: 1002 finishes this activity, and every other result,
        // including the Bluetooth-enable request's, is ignored.
        switch (resultCode) {
            case 1002:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike onDestroy, leaving by back also resets the proxy, after the listener is removed
        // and scanning stopped.
        bleConnection.removeListener(bleCallback);
        setScanning(false);
        bleConnection.reset();
        super.onBackPressed();


    }

    private void log(String log) {
        Log.d("BluetoothSearchActivity", log);
    }

    static class DeviceViewHolder {
        TextView nameView;
        TextView addressView;
    }

    private class DeviceAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public DeviceAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
            inflater = BluetoothSearchActivity.this.getLayoutInflater();
        }

        /**
         * Keeps one entry per device: BluetoothDevice equality compares addresses, so a repeat
         * scan result returns false and leaves the list unchanged.
         */
        public synchronized boolean addDevice(BluetoothDevice device) {
            boolean result = false;
            if (!devices.contains(device)) {
                devices.add(device);
                result = true;
            }
            return result;
        }

        public synchronized BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        public synchronized void clearDevices() {
            devices.clear();
        }

        @Override
        public synchronized int getCount() {
            return devices.size();
        }

        @Override
        public synchronized Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public synchronized long getItemId(int i) {
            // Row ids are just positions, which change whenever the list is cleared.
            return i;
        }

        @Override
        public synchronized View getView(int i, View view, ViewGroup viewGroup) {
            DeviceViewHolder viewHolder;

            // General ListView optimization code.
            if (view == null) {
                // Caching the two TextViews in the tag lets recycled rows skip findViewById.
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.addressView = (TextView) view
                        .findViewById(R.id.device_address);
                viewHolder.nameView = (TextView) view
                        .findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
            final String deviceName = device.getName();
            // A null or empty name falls back to a fixed label; the address is always shown.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.nameView.setText(deviceName);
            else
                viewHolder.nameView.setText("Unknown device");
            viewHolder.addressView.setText(device.getAddress());

            return view;
        }
    }

    private BleServiceHolder.BleCallback connectCallback = new BleServiceHolder.BleCallback() {
    };

    private BleConnectionManager.ProxyListener bleCallback = new BleConnectionManager.ProxyListener() {
        @Override
        public void onTimeout(BleConnectionManager proxy) {

        }

        @Override
        public void onWriteDone(BleConnectionManager proxy, boolean success) {

        }

        @Override
        public void onDataReceived(BleConnectionManager proxy, byte[] data) {

        }

        @Override
        public void onDisconnected(BleConnectionManager proxy) {

        }

        @Override
        public void onConnecting(BleConnectionManager proxy) {

        }


        @Override
        public void onConnected(final BleConnectionManager proxy) {
            // The callback removes itself once connected, so later proxy events do not reach this
            // screen until onResume adds it back.
            proxy.removeListener(bleCallback);

            // connect type 1: switch the band into OTA mode and return
            if(connectType==1)
            {
            	// After 8000 ms the proxy numbered 1 is put into OTA mode and the activity
            	// finishes with result 4098; the loading dialog stays up until then and onDestroy
            	// closes it.
            	uiHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						BleConnectionManager.getProxy(1).setOtaMode(true);
						setResult(4098);
						finish();
					}
				}, 8000);
            	return;
            }

            // Non-OTA path: close the dialog and hand over to VerificationCodeActivity with
            // request code 0.
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            Intent intent = new Intent(BluetoothSearchActivity.this, VerificationCodeActivity.class);
            startActivityForResult(intent, 0);

        }

        @Override
        public void onDeviceFound(BleConnectionManager proxy, BluetoothDevice device) {
            // On TCL or Alcatel builds only devices whose upper-cased name contains that brand are
            // listed, and unnamed devices are dropped; other builds list everything found.
            if (App.isTclDevice()) {
                String deviceName = device.getName();
                if (deviceName != null) {
                    if (!deviceName.toUpperCase().contains("TCL".toUpperCase())) return;
                } else return;
            } else if (App.isAlcatelBrand()) {
                String deviceName = device.getName();
                if (deviceName != null) {
                    if (!deviceName.toUpperCase().contains("Alcatel".toUpperCase())) return;
                } else return;
            }

            // addDevice rejects duplicates, but the list is refreshed either way.
            deviceAdapter.addDevice(device);
            deviceAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Created with the activity, so it posts to the thread that built it, the main thread.
     */
    Handler uiHandler = new Handler();
    private void setupRefresh() {
        listView = (RefreshableListView) findViewById(R.id.lv_bluetooth_device_list);

        listView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {

            @Override
            public void onRefresh(RefreshableListView listView) {
                log("开始刷新");
                // With Bluetooth off, the refresh indicator is closed on the next message loop
                // turn and the enable request shown instead of a scan.
                if (!bleConnection.isBluetoothEnabled()) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            BluetoothSearchActivity.this.listView.onRefreshComplete();
                        }
                    });
                    requestEnableBluetooth();
                } else {
                    // Resets the proxy and clears the list before scanning again; the indicator
                    // closes after one second while the scan runs on up to its 30-second limit.
                    bleConnection.reset();
                    deviceAdapter.clearDevices();
                    deviceAdapter.notifyDataSetChanged();
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            BluetoothSearchActivity.this.listView.onRefreshComplete();
                        }
                    }, 1000);
                    setScanning(true);
                }
            }
        });
    }

    /**
     * Starting removes any pending stopScanTask before posting a new one, so back-to-back starts
     * run 30 seconds from the last call instead of stopping early. Stopping cancels both the timer
     * and the scan.
     */
    private synchronized void setScanning(boolean scanning) {
        if (scanning) {
            bleConnection.beginScan();
            mHandler.removeCallbacks(stopScanTask);
            mHandler.postDelayed(stopScanTask, 30 * 1000);
        } else {
            mHandler.removeCallbacks(stopScanTask);
            bleConnection.cancelScan();
        }
    }

    private Runnable stopScanTask = new Runnable() {

        @Override
        public void run() {
            // Only cancels the scan; the list keeps the devices already found.
            bleConnection.cancelScan();
        }
    };

    // 监听蓝牙状态变化
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as STATE_OFF, which only logs.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                log("蓝牙状态变化，state == " + state);
                if (state == BluetoothAdapter.STATE_TURNING_ON) log("蓝牙正在打开");
                else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    log("蓝牙正在关闭");
                    // Scanning stops as soon as the adapter starts turning off.
                    setScanning(false);
                } else if (state == BluetoothAdapter.STATE_OFF) log("蓝牙成功关闭");
                else if (state == BluetoothAdapter.STATE_ON) {

                    // The rescan after STATE_ON runs on mHandler and only when resumed; otherwise
                    // onResume performs it when the user comes back.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            log("蓝牙成功打开");
                            // 蓝牙打开后的初回扫描
                            if (resumed) {
                                deviceAdapter.clearDevices();
                                deviceAdapter.notifyDataSetChanged();
                                setScanning(true);
                            }
                        }
                    });
                }
            }
        }

    };

}
