/*
 * Scans for BLE devices, lists them and binds the one the user taps, all through a shared
 * BleConnectionManager taken from BleManager. onCreate fetches or creates the proxy and registers
 * deviceListener, whose onDeviceFound fills DeviceListAdapter. onResume and pull-to-refresh clear
 * the list and start a scan, and setScanning stops that scan after 30 seconds. Tapping a row stops
 * the scan and connects. Broadcasts then decide the outcome: device info either sends family data
 * at once, when the reported user_id matches the current family uid, or opens
 * VerificationCodeChengActivity; a password-sent-success broadcast stores the device address and
 * closes this screen.
 */
package com.cymetro.wankasportwristlet.activity.bluetoothcheng;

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
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.bluetooth.BleServiceHolder;
import com.cymetro.wankasportwristlet.model.GoalPacket;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.view.LoadingDialog;
import com.cymetro.wankasportwristlet.view.RefreshableListView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BluetoothSearchChengActivity extends BaseActivity {

	/**
	 * Shared connection proxy; every scan, connect, reset and listener call in this screen goes
	 * through it.
	 */
	private BleConnectionManager deviceProxy = null;
	/**
	 * True between onResume and onPause; the posted Bluetooth-on runnable checks it so that a scan
	 * restarts only while this screen is in the foreground.
	 */
	private boolean isResumed = false;
	private DeviceListAdapter deviceAdapter;

	Handler handler = new Handler();
	RefreshableListView listView;
	LoadingDialog loadingDialog;

	private void logMessage(String msg) {
		Log.d("BluetoothSearchChengActivity", msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bluetooth_search_cheng);
		setTitle(getString(R.string.banding_xiaojiaoya));
		initViews();

		// Handler used to post the delayed scan stop and the refresh-complete callbacks; it is
		// created here, before any scan or refresh can start.
		mHandler = new Handler();

		// Reuses the existing proxy; when there is none yet, initDeviceConnection is called first
		// and the proxy is fetched again.
		deviceProxy = BleManager.getInstance().getDeviceProxy();
		if (deviceProxy == null) {
			BleManager.getInstance().initDeviceConnection(this, null);
			deviceProxy = BleManager.getInstance().getDeviceProxy();
		}
		deviceProxy.addListener(deviceListener);

		// Without Bluetooth LE the activity finishes here and returns, before the loading dialog
		// and the adapter are created.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			logMessage("系统不支持蓝牙4.0");
			Toast.makeText(this, R.string.BluetoothSearchActivity_bleIsNotSupported,
					Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		loadingDialog = new LoadingDialog(this);

		deviceAdapter = new DeviceListAdapter();

		// This only asks the user to turn Bluetooth on; the scan itself starts later, in onResume
		// or when bluetoothReceiver sees STATE_ON.
		if (!deviceProxy.isBluetoothEnabled()) {
			requestBluetoothEnable();
		}

		SettingsLauncher.launch(this);

		listView.setAdapter(deviceAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemId,
					long id) {
				// While Bluetooth is off a tap only shows a toast; otherwise the tapped position
				// indexes straight into the adapter's device list.
				if (deviceProxy.isBluetoothEnabled()) {
					BluetoothDevice device = deviceAdapter.getDevice(itemId);
					connectDevice(device);
				} else {
					Toast.makeText(BluetoothSearchChengActivity.this,
							getString(R.string.wanka_266), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is registered only while resumed and unregistered in onPause, so state
		// changes and bind results that arrive while another screen is in front are not handled
		// here.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("ACTION_GATT_CHENG_DEV_INFO");
		filter.addAction("ACTION_CHENG_INTENT_BLUECONNSUCCESS");
		filter.addAction("ACTION_BOUND_CHENG_PWD_SEND_SUCCESS");
		registerReceiver(bluetoothReceiver, filter);
		deviceProxy.addListener(deviceListener);
		isResumed = true;

		// Each resume starts a fresh scan on an empty list unless a connection attempt is in
		// progress, so coming back during a connect does not restart scanning.
		if (!deviceProxy.isConnecting() && deviceProxy.isBluetoothEnabled()) {
			Log.d("jonas",deviceProxy.getConnectionState() + "=lianjiezhuangt");
			deviceAdapter.clearDevices();
			deviceAdapter.notifyDataSetChanged();
			setScanning(true);
		}
	}

	/**
	 * Opens the system enable-Bluetooth prompt with request code 1; onActivityResult acts only on
	 * result 1002, so scanning after the prompt is started by the STATE_ON broadcast.
	 */
	private void requestBluetoothEnable() {
		if (!deviceProxy.isBluetoothEnabled()) {
			logMessage("当前蓝牙未打开，请求打开蓝牙");
			// 请求用户开启蓝牙
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}

		SettingsLauncher.launch(this);
	}

	/**
	 * Stops scanning before connecting and shows the loading dialog, which stays up until the
	 * device-info broadcast or onDestroy dismisses it. A null device does nothing.
	 */
	public void connectDevice(BluetoothDevice device) {
		if (device != null) {
			setScanning(false);
			deviceProxy.onForeground();
			deviceProxy.connect(device.getAddress());
			loadingDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
		unregisterReceiver(bluetoothReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		deviceProxy.removeListener(deviceListener);
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		setScanning(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("pavel", "requestCode = " + requestCode + " resultCode = "
				+ resultCode);
		// 1002 is the result VerificationCodeChengActivity sets after a successful bind, so this
		// screen closes with it; other results, including the enable prompt's, are ignored.
		if (resultCode == 1002) {
			this.finish();
		}
	}

	/**
	 * Unlike onDestroy, which only removes the listener and stops scanning, back also resets the
	 * proxy before leaving.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		Log.d("jonas", "onBackPressed");
		deviceProxy.removeListener(deviceListener);
		setScanning(false);
		deviceProxy.reset();
		super.onBackPressed();
	}

	private void initViews() {
		listView = (RefreshableListView) findViewById(R.id.lv_bluetooth_device_list);

		// With Bluetooth off, pull-to-refresh just ends the refresh animation and asks for
		// Bluetooth; with it on, it resets the proxy, clears the list and rescans, ending the
		// animation after one second whatever the scan has found.
		listView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView refreshView) {
				logMessage("开始刷新");
				if (!deviceProxy.isBluetoothEnabled()) {
					Log.d("jonas", "deviceProxy.isBleEnabled()==false");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
					requestBluetoothEnable();
				} else {
					deviceProxy.reset();
					deviceAdapter.clearDevices();
					deviceAdapter.notifyDataSetChanged();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					}, 1000);
					setScanning(true);
				}
			}
		});
	}

	// 蓝牙状态广播接收器
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only STATE_TURNING_OFF, which stops the scan, and STATE_ON change behaviour; the
			// other states are only logged. A missing EXTRA_STATE reads as STATE_OFF.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				logMessage("蓝牙状态变化，state == " + state);
				if (state == BluetoothAdapter.STATE_TURNING_ON) {
					logMessage("蓝牙正在打开");
				} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
					logMessage("蓝牙正在关闭");
					setScanning(false);
				} else if (state == BluetoothAdapter.STATE_OFF) {
					logMessage("蓝牙成功关闭");
				} else if (state == BluetoothAdapter.STATE_ON) {
					// Posted to the handler and gated by isResumed, so a new scan starts only if
					// the screen is still in the foreground when the runnable runs.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							logMessage("蓝牙成功打开");
							if (isResumed) {
								deviceAdapter.clearDevices();
								deviceAdapter.notifyDataSetChanged();
								setScanning(true);
							}
						}
					});
				}
			} else if (action.equals("ACTION_GATT_CHENG_DEV_INFO")) {

				// Once device info arrives, found devices no longer matter: the listener is
				// detached and the connecting dialog is closed.
				deviceProxy.removeListener(deviceListener);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				String fid = intent.getStringExtra("user_id");

				// A null user_id, or one that differs from the current family uid, goes to the
				// verification screen; a match skips it. Example: with uid 42, the extra "42"
				// sends the GoalPacket directly.
				if (fid != null && fid.equals(FamilyHelper.getCurrentFamily().getUid().toString())) {
					int weightUnit = 2;
					int heightUnit = 0;
					// Members default to weightUnit 2 and heightUnit 0; with no current member, or
					// a visitor, they become 0 and 1.
					if (MemberStore.getCurrentMember() == null
							|| MemberStore.getCurrentMember().isVisitor()) {
						weightUnit = 0;
						heightUnit = 1;
					}
					
					BleManager.getInstance().getDeviceSender()
					.sendFamilyInfo(new GoalPacket(weightUnit, heightUnit, FamilyHelper.getCurrentFamily()
							.getUid() + "", "0"));
				} else {
					// Request code 0; its result comes back through onActivityResult, where 1002
					// closes this screen too.
					Intent intent2 = new Intent(BluetoothSearchChengActivity.this,
							VerificationCodeChengActivity.class);
					startActivityForResult(intent2, 0);
				}
			} else if (action.equals("ACTION_BOUND_CHENG_PWD_SEND_SUCCESS")) {
				
				// The bind finished: the connected device's address is stored under 3, if there is
				// a current device, and the screen closes.
				BluetoothDevice device = BleConnectionManager.getProxy(3).getCurrentDevice();
				if (device != null) {
					AppSettings.getInstance().setBluetoothAddress(
							3, device.getAddress());
				}
				
				BluetoothSearchChengActivity.this.finish();
			}
		}
	};

	private BleConnectionManager.ProxyListener deviceListener = new BleConnectionManager.ProxyListener() {

		@Override
		public void onWriteDone(BleConnectionManager proxy, boolean a_state) {

		}

		@Override
		public void onDisconnected(BleConnectionManager proxy) {

		}

		@Override
		public void onDeviceFound(BleConnectionManager proxy, BluetoothDevice a_device) {
			deviceAdapter.addDevice(a_device);
			deviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDataReceived(BleConnectionManager proxy, byte[] a_data) {
		}

		@Override
		public void onTimeout(BleConnectionManager proxy) {
		}

		@Override
		public void onConnecting(BleConnectionManager proxy) {
		}

		@Override
		public void onConnected(BleConnectionManager proxy) {
		}
	};

	/**
	 * Posted by setScanning to end a scan once its 30-second limit is reached.
	 */
	private Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			deviceProxy.cancelScan();
		}
	};
	private BleServiceHolder.BleCallback bleListener = new BleServiceHolder.BleCallback() {
	};

	/**
	 * Start removes any pending stop before posting a new one, so repeated starts move the end to
	 * 30 seconds after the latest call instead of stacking stops. Stop cancels the pending stop
	 * and the scan together.
	 */
	private synchronized void setScanning(boolean start) {
		if (start) {
			deviceProxy.beginScan();
			mHandler.removeCallbacks(stopScanTask);
			mHandler.postDelayed(stopScanTask, 30 * 1000);
		} else {
			mHandler.removeCallbacks(stopScanTask);
			deviceProxy.cancelScan();
		}
	}

	/**
	 * Holds the found devices for the list; all of its methods are synchronized on the adapter, so
	 * additions, clears and reads of the list never overlap.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private ArrayList<BluetoothDevice> devices;
		private LayoutInflater inflater;

		public DeviceListAdapter() {
			devices = new ArrayList<BluetoothDevice>();
			inflater = BluetoothSearchChengActivity.this.getLayoutInflater();
		}

		/**
		 * Skips a device already in the list (BluetoothDevice equality compares addresses) and
		 * returns true only when it was added, so repeated scan reports of one device give one
		 * row.
		 */
		public synchronized boolean addDevice(BluetoothDevice device) {
			boolean result = false;
			if (!devices.contains(device)) {
				result = true;
				devices.add(device);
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
			return i;
		}

		@SuppressLint("NewApi")
		@Override
		public synchronized View getView(int i, View view, ViewGroup vg) {
			ViewHolder viewHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.addressText = (TextView) view
						.findViewById(R.id.device_address);
				viewHolder.nameText = (TextView) view
						.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			BluetoothDevice device = devices.get(i);
			String deviceName = device.getName();
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.nameText.setText(deviceName);
			else
				viewHolder.nameText.setText("Unknown device");
			viewHolder.addressText.setText(device.getAddress());

			return view;
		}
	}

	static class ViewHolder {
		TextView nameText;
		TextView addressText;
	}

}
