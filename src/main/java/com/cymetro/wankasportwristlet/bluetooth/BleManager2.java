/*
 * Wraps one Android BLE GATT connection and a device scan, and turns the system callbacks into
 * calls on a single BleCallback. initBluetooth must succeed before startScan, connect or any
 * write, because they use the manager and adapter it looks up. A scan runs a BLE scan and, when
 * the default adapter is on, a classic discovery; both feed one de-duplicated device list. After
 * connect, the gatt callback marks the link up, starts service discovery, and routes reads,
 * notifications, writes and RSSI back through the stored gatt and device, ignoring events from any
 * other gatt object.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.cymetro.common.util.DateUtils;
import com.cymetro.wankasportwristlet.util.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙连接管理类
 */
@SuppressLint("NewApi")
public class BleManager2 {
	private static final BleCallback DEFAULT_CALLBACK = new BleCallback.BleCallbackAdapter();
	private BleCallback callback = null;

	private List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
	private boolean scanning = false;
	// 搜索广播接收器
	BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			BluetoothDevice device = null;
			// 从Intent中获取设备对象
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Both the LE scan callback and this receiver add to the same list under its monitor,
			// so a device found by both paths is reported once per scan.
			synchronized (scannedDevices) {
				try{
					log("----onLeScan----");
					if (!scannedDevices.contains(device)) {
						scannedDevices.add(device);
						// Classic discovery supplies no advertising data here, so the device is
						// reported with RSSI 0 and a one-byte record of zero.
						callback.onLeScan(device, 0, new byte[1]);
					}
				}catch (Exception e) {
					log("----onLeScan----异常");
					e.printStackTrace();
				}
			}
		}
	};

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			synchronized (scannedDevices) {
				try {
					log("----onLeScan----");
					if (!scannedDevices.contains(device)) {
						scannedDevices.add(device);
						callback.onLeScan(device, rssi, scanRecord);
					}
				}catch (Exception e) {
					log("----onLeScan----异常");
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * The callback methods that are invoked when a BLE event occurs.
	 * 
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		/**
		 * on Connection state changed.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			// After close() and a new connectGatt, events from a previous gatt object can still
			// arrive; comparing against the current one drops them.
			if (gatt != bluetoothGatt) {
				log("onConnectionStateChange --- gatt != mBluetoothGatt");
				return;
			}


			try {
				log("onConnectionStateChange----1");

				if (newState == BluetoothProfile.STATE_CONNECTED) {
					log("onConnectionStateChange----2");


					connected = true;
					callback.onConnected(bluetoothGatt, bluetoothDevice);
					log("onConnectionStateChange----3");
					// This sleep runs on the thread delivering gatt callbacks, pausing 200 ms
					// between the connected report and the discoverServices request.
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					log("连接成功，开始发现服务");

					discoverServices();
					log("onConnectionStateChange----4");

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					log("onConnectionStateChange----5");

					connected = false;
					callback.onDisconnected(bluetoothGatt, bluetoothDevice);
				}
			}catch (Exception e) {
				log("onConnectionStateChange----6");

				e.printStackTrace();
			}
		}

		/**
		 * on Services Discovered.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notifyServicesDiscovered();
			}
		}

		/**
		 * on Characteristic read.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notifyCharacteristicData(characteristic);
			}
		}

		/**
		 * on Characteristic changed.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Notifications reuse the read path, so a listener sees each changed value first as
			// onCharacteristicRead and then as onCharacteristicChanged.
			notifyCharacteristicData(characteristic);

			callback.onCharacteristicChanged(bluetoothGatt, bluetoothDevice, gattService, characteristic);
		}


		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			final BluetoothDevice device = gatt.getDevice();
			final String deviceName = device.getName();
			final String serviceName = " Service: ";
			final String charName = " Characteristic: ";

			// The info text holds only the device name and two fixed labels; on failure the GATT
			// status is appended, e.g. status 5 gives " STATUS = 5".
			final String info = "Device: " + deviceName + serviceName + charName;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				callback.onCharacteristicWritten(bluetoothGatt, bluetoothDevice, gattService, characteristic, info);

			} else {
				callback.onWriteFailed(bluetoothGatt, bluetoothDevice, gattService, characteristic, info + " STATUS = " + status);
			}

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				callback.onRssiRead(bluetoothGatt, bluetoothDevice, rssi);
			}
		}

	};

	/**
	 * The context.
	 */
	private Context context = null;

	/**
	 * Connected or not
	 */
	private boolean connected = false;

	/**
	 * Remote device address
	 */
	private String deviceAddress = "";

	private BluetoothManager bluetoothManager = null;

	/**
	 * BLE adapter
	 */
	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * BLE device
	 */
	private BluetoothDevice bluetoothDevice = null;

	/**
	 * BLE gatt
	 */
	private BluetoothGatt bluetoothGatt = null;

	/**
	 * The gatt service.
	 */
	private BluetoothGattService gattService = null;

	private List<BluetoothGattService> gattServices = null;

	private Handler handler = new Handler();

	private boolean started = false;
	private String logTag = getClass().getSimpleName();

	/**
	 * A null callback is replaced by the shared no-op adapter, so the many callback calls in this
	 * class need no null check.
	 */
	public BleManager2(Context context, BleCallback callback) {
		this.context = context;
		this.callback = callback;
		if (this.callback == null) {
			this.callback = DEFAULT_CALLBACK;
		}
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	/**
	 * initBluetooth must have run first: with no manager the adapter lookup throws, which the
	 * catch below only logs, so the scan does not start.
	 */
	public void startScan() {
		synchronized (scannedDevices) {
			scannedDevices.clear();
		}
		scanning = true;
		try {
			if (bluetoothAdapter == null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
			bluetoothAdapter.startLeScan(leScanCallback);


			// 注册Receiver来获取蓝牙设备相关的结果
			if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				// Classic discovery results arrive as ACTION_FOUND broadcasts handled by
				// discoveryReceiver; it is registered only when the adapter is on, and stopScan
				// unregisters it.
				IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来获取结果
				context.registerReceiver(discoveryReceiver, intent);
				BluetoothAdapter.getDefaultAdapter().startDiscovery();// 开始搜索
			}
		}catch (Exception e){
			Log.e("liu",e.toString());

		}
	}

	public void stopScan() {
		synchronized (scannedDevices) {
			scannedDevices.clear();
		}
		scanning = false;
		try {
			if (bluetoothAdapter == null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
			bluetoothAdapter.stopLeScan(leScanCallback);
			// 检查是否在搜索，如果是则取消搜索
			if (BluetoothAdapter.getDefaultAdapter().isDiscovering()){
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

			}
			// When startScan did not register the receiver, unregistering throws
			// IllegalArgumentException, which the catch below absorbs.
			context.unregisterReceiver(discoveryReceiver); // 取消广播接收器

		}catch (Exception e){
			Log.e("liu",e.toString());

		}
	}

	public boolean isScanning(){
		return scanning;
	}

	/**
	 * Initialize.
	 *
	 */
	public boolean initBluetooth() {

		// Looks up the system BluetoothManager and its adapter once; false means the device has no
		// Bluetooth service or adapter, and calls that need the adapter then return early or fail.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

			if (bluetoothManager == null) {
				return false;
			}
		}
		if (bluetoothAdapter == null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		if (bluetoothAdapter == null) {
			return false;
		}

		return true;
	}

	/**
	 * Connect
	 *
	 * @return true, if successfully
	 */
	public boolean connect(String deviceAddress) {
		// Needs the adapter from initBluetooth; returns true once a connect request is issued, and
		// the outcome arrives later through onConnected or onDisconnected.
		if (bluetoothAdapter == null || deviceAddress == null) {
			return false;
		}

		// This local shadows the field of the same name; the field is changed only by the gatt
		// callback.
		boolean connected = false;

		this.deviceAddress = deviceAddress;
		// Reconnecting to the same address reuses the existing gatt via connect(); a different
		// address closes the old gatt first so only one stays open.
		if (bluetoothGatt != null && bluetoothGatt.getDevice().getAddress().equals(deviceAddress)) {
			if ( bluetoothGatt.connect()){
				connected=true;
			}
		}else{
			bluetoothDevice = bluetoothAdapter.getRemoteDevice(this.deviceAddress);

			if (bluetoothDevice != null) {

				close();
				bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
				connected=true;

			}
		}

		return connected;
	}

	/**
	 * Disconnect
	 */
	public void disconnect() {
		Log.d("liu", "diconnect     diao ");
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		} else {
			Log.d("liu", "mBluetoothGatt  is null");
		}
	}

	public void close() {
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		// Nulling the field after close makes later events from that gatt fail the identity check
		// in onConnectionStateChange.
		bluetoothGatt = null;
	}

	public void discoverServices() {
		if (bluetoothGatt != null) {
			bluetoothGatt.discoverServices();
		}
	}

	public void notifyServicesDiscovered() {
		// Empties the previous list before taking the new one; with no gatt the callback gets the
		// old, now empty, list or null.
		if (gattServices != null && gattServices.size() > 0) {
			gattServices.clear();
		}
		if (bluetoothGatt != null) {
			gattServices = bluetoothGatt.getServices();
		}

		callback.onServicesDiscovered(bluetoothGatt, bluetoothDevice, gattServices);

	}

	public void notifyCharacteristicData(BluetoothGattCharacteristic characteristic) {

		// Drops the value when initBluetooth or connect has not run, or no characteristic is
		// given.
		if (bluetoothAdapter == null || bluetoothGatt == null || characteristic == null) {
			return;
		}

		//开始接收数据了
		byte[] value = characteristic.getValue();
		Log.d("ble_read", "" + FormatUtils.toHexString(value));

		// A new formatter per call keeps a SimpleDateFormat, which is not thread-safe, from being
		// shared between callback threads.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", DateUtils.LOCALE);
		String time = sdf.format(new Date());


		// Both read results and notifications are reported as onCharacteristicRead with no
		// printable text, position 0, the raw bytes and the receipt time.
		callback.onCharacteristicRead(bluetoothGatt, bluetoothDevice, gattService, characteristic, null, 0, value, time);
	}

	/**
	 * Write.
	 *
	 * @param characteristic the characteristic
	 * @param data the data
	 */

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {

		// Returns without writing if initBluetooth or connect has not run; the write result comes
		// back through onCharacteristicWrite as onCharacteristicWritten or onWriteFailed.
		if (bluetoothAdapter == null || bluetoothGatt == null || characteristic == null) {
			return;
		}

		Log.d("ble_write", "" + FormatUtils.toHexString(data));


		// Send data
		characteristic.setValue(data);
		bluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Set characteristic notification.
	 *
	 * @param characteristic the characteristic
	 * @param enabled the enabled
	 */
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		// The local switch alone does not make the remote device send; that follows the write of
		// its Client Characteristic Configuration descriptor (0x2902) below. A local failure is
		// only logged and the descriptor write still goes ahead.
		boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		if (!success) {
			Log.e("------", "Seting proper notification status for characteristic failed!");
		}
		// Handshake with remote device
		UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			descriptor.setValue(val);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private void log(String msg) {
		Log.e(logTag, msg);
	}
}
