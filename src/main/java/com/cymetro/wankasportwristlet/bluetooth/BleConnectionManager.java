/*
 * Keeps one proxy's BLE link to a saved device alive and routes data through it. Proxy type 1 and
 * proxy type 3 each have one instance. initialize() must run before any method that touches
 * gattClient. Link state is 1 (connected), 2 (disconnected) or 3 (connecting), and every change
 * flows through setConnectionState. A self-reposting reconnect check connects directly, or scans
 * first after repeated connect timeouts, and waits longer the more it fails. GATT callbacks are
 * moved onto the handler before listeners hear of them. Writes pick a characteristic by its index
 * in discovery order, and OTA mode sends write completions and reads to the protocol2 send queue
 * instead of to listeners.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.protocol2.BluetoothSendQueue;
import com.cymetro.wankasportwristlet.bluetooth.protocol2.SendQueueThread;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.BleUuids;
import com.cymetro.wankasportwristlet.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

@SuppressLint("NewApi")
public class BleConnectionManager {
	private int proxyType;
	private static final boolean logEnabled = App.getPreferences().getBoolean("mylog_log", true);
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private Context context;
	private BleManager2 gattClient = null; //蓝牙客户端
	/**
	 * setConnectionState notifies listeners of the current state on every call, even when the
	 * value does not change.
	 */
	private int connectionState = 2; //记录设备连接的状态：1 已连接，2 未连接，3 正在连接
	private boolean initialized = false; //是不是已经初始化,即initialize()方法是不是已经被调用过
	private List<BluetoothGattCharacteristic> writeCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	// walked as a snapshot: PacketSender.start adds to it on the send queue's thread, and the search
	// and pairing screens remove themselves from within their callbacks
	private List<ProxyListener> listeners = new CopyOnWriteArrayList<ProxyListener>();
	/**
	 * writeCommand rotates this through indices 1 to size-2. Index 0 is left to writeData and the
	 * last index to writeAck.
	 */
	public int writeIndex = 1;
	/**
	 * Stays -1 until the first time the state becomes 1, then holds the millisecond time of the
	 * latest connect.
	 */
	private long stateChangeTime = -1;
	private boolean autoReconnect = false; //是否自动重新连接（默认值：false）
	private int failureCount = 0; //连续重连次数
	/**
	 * The limits are cumulative: up to 30 failures wait 2000 ms, 31–40 wait 10000 ms, 41–45 wait
	 * 60000 ms, and anything above 45 waits 300000 ms.
	 */
	private final int retryLimits[] = { 30, 10, 5, Integer.MAX_VALUE };
	private final int retryDelaysMs[] = { 2000, 10000, 60000, 300000 };
	
	// 初始10s，如果超时，超时时间再加2s
	private int connectTimeout = 10000;
	/**
	 * While true, write completions resume SendQueueThread and incoming reads go to
	 * BluetoothSendQueue.onFrameAck rather than to listeners.
	 */
	private boolean otaInProgress = false;
	private boolean reconnecting = false;//当前状态是否是重新连接
	/**
	 * Set after three consecutive connect timeouts or when Bluetooth turns off. It is cleared on
	 * connect, on a matching scan result, on scan timeout, or once scanCount reaches 5.
	 */
	private boolean needsScan = false;
	/**
	 * Incremented on every entry into state 3, so direct connect() calls count as well as scans.
	 */
	private int scanCount = 0;
	private int connectAttempts = 0; //连接重试次数
	/**
	 * Bound to the looper of the thread that constructs this object. All notify* tasks and
	 * timeouts run there. Only message 274 has a case, so 273 from onServicesDiscovered does
	 * nothing here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 274:
				if (proxyType == 1) {
					Intent intent = new Intent("ACTION_INTENT_BLUECONNFAILES");
					App.getInstance().sendBroadcast(intent);
				}else if (proxyType == 3) {
					Intent intent = new Intent("ACTION_INTENT_CHENG_BLUECONNFAILES");
					App.getInstance().sendBroadcast(intent);
					Log.d("liu","ACTION_INTENT_CHENG_BLUECONNFAILES");
				}
			}
		}
	};

	/**
	 * Only stores the type. gattClient stays null until initialize() succeeds.
	 */
	public BleConnectionManager(int proxyType) {
		this.proxyType = proxyType;
	}

	/**
	 * Zeroing failureCount makes the next reconnect delay the shortest one (2000 ms, or 300000 ms
	 * if connected). Removing the callback first keeps exactly one pending check.
	 */
	public void onForeground() {
		if (failureCount > retryLimits[0])// 大于30次
		{
		}
		failureCount = 0;

		if (hasSavedAddress()) {
			handler.removeCallbacks(reconnectCheckTask);
			handler.postDelayed(reconnectCheckTask, getReconnectDelay());
		}
	}
	
	private void increaseFailureCount() {
		failureCount++;
	}

	/**
	 * Sums limits as a long so adding Integer.MAX_VALUE cannot overflow. Example: failureCount 35
	 * passes the 30 bound, stops at max=40, i=1, and returns 10000.
	 */
	private int getReconnectDelay() {
		int i, int_count = 0;
		if (isConnected()){
			return 300000;
		}else{
			long max = 0;
			for (i = 0; i < retryLimits.length; i++) {
				max += retryLimits[i];
				if (failureCount > max) {
					if (i == retryLimits.length - 1)
						int_count = i;
					continue;
				}
				break;
			}
			if (i == retryLimits.length)
				i = int_count;
			if (i > retryDelaysMs.length - 1)
				i = retryDelaysMs.length - 1;
			return retryDelaysMs[i];
		}
	}
	
	public boolean isOtaInProgress() {
		return otaInProgress;
	}

	/**
	 * Starting OTA on one proxy resets the other, which stops its scanning and reconnecting.
	 * Ending OTA schedules a 2 s check that reconnects the other proxy if it is disconnected and
	 * has a saved address.
	 */
	public void setOtaMode(boolean isUpdating) {
		if (isUpdating) {
			BleManager.getInstance().setChannelState(proxyType);
		}
		if (proxyType == 1) {
			otaInProgress = isUpdating;
			if (isUpdating && getProxy(3) != null) {
				getProxy(3).reset();
			}else if(!isUpdating && getProxy(3) != null && hasSavedAddress()){
				//如果非升级，判断另一个设备是否断开，如果断开，则重新连接
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// getProxy is called again when the runnable runs, so it sees whatever
						// proxy BleManager holds at that moment.
						if (getProxy(3).isDisconnected()
								&& !AppSettings.getInstance().getBluetoothAddress(3).equals("")) {
							getProxy(3).reset();
							getProxy(3).onForeground();
							getProxy(3).connect(AppSettings.getInstance().getBluetoothAddress(3));
						}
					}
				}, 2000L);
			}
		} else if (proxyType == 3) {
			otaInProgress = isUpdating;
			if (isUpdating && getProxy(1) != null) {
				// 升级时重置另一个连接
				getProxy(1).reset();
			}else if(!isUpdating && getProxy(1) != null && hasSavedAddress()){
				//如果非升级，判断另一个设备是否断开，如果断开，则重新连接
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getProxy(1).isDisconnected()
								&& !AppSettings.getInstance().getBluetoothAddress(1).equals("")) {
							getProxy(1).reset();
							getProxy(1).onForeground();
							getProxy(1).connect(AppSettings.getInstance().getBluetoothAddress(1));
						}
					}
				}, 2000L);
			}
		}
		
	}
	
	/**
	 * Any type other than 3 maps to the band proxy.
	 */
	public static BleConnectionManager getProxy(int type) {
		if (type == 1) {
			return BleManager.getInstance().getBandProxy();
		} else if (type == 3) {
			return BleManager.getInstance().getDeviceProxy();
		} else {
			return BleManager.getInstance().getBandProxy();
		}
	}
	
	/**
	 * The contains check keeps a listener from being registered twice and getting duplicate
	 * callbacks.
	 */
	public synchronized void addListener(ProxyListener listener) {
		Log.d("liu","proxy=" + proxyType );
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeListener(ProxyListener listener) {
		listeners.remove(listener);
	}

	private synchronized boolean hasSavedAddress() {//判断蓝牙地址是否初始化
		String addr = AppSettings.getInstance().getBluetoothAddress(proxyType); 
		return addr != null && addr.length() > 0;
	}

	/**
	 * Posting moves listener calls onto the handler thread. The list is read when the runnable
	 * runs, not when it is posted.
	 */
	private void notifyConnected() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProxyListener listener : listeners)
					listener.onConnected(BleConnectionManager.this);
			}
		});
	}

	private void notifyDisconnected() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProxyListener listener : listeners)
					listener.onDisconnected(BleConnectionManager.this);
			}
		});
	}

	private void notifyConnecting() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProxyListener listener : listeners)
					listener.onConnecting(BleConnectionManager.this);
			}
		});
	}

	/**
	 * The same array instance reaches every listener, so a listener that modifies it affects those
	 * after it.
	 */
	private void notifyDataReceived(final byte[] data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProxyListener listener : listeners)
					listener.onDataReceived(BleConnectionManager.this, data);
			}
		});
	}

	private void notifyWriteDone(final boolean success) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProxyListener listener : listeners)
					listener.onWriteDone(BleConnectionManager.this, success);
			}
		});
	}
	
	private void notifyTimeout() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProxyListener listener : listeners)
					listener.onTimeout(BleConnectionManager.this);
			}
		});
	}

	private void notifyDeviceFound(final BluetoothDevice device) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ProxyListener listener : listeners)
					listener.onDeviceFound(BleConnectionManager.this, device);
			}
		});
	}

	/**
	 * Runs once. Later calls return true without registering the receiver again or creating
	 * another BleManager2.
	 */
	public boolean initialize(Context context) {//判断是否已经初始化
		// On any false return, initialized stays false and a later call tries again. The receiver
		// is registered only once, on the call that succeeds.
		if (initialized)
			return initialized;
		if (!NetworkUtils.isBleSupported())//判断手机是不是支持蓝牙4.0
			return false;
		this.context = context;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				log("无法初始化  BluetoothManager");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			log("无法初始化  bluetoothAdapter");
			return false;
		}

		IntentFilter filter = new IntentFilter();//注册接受器
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//注册蓝牙关闭或打开的广播
		filter.addAction("ACTION_APP_DID_ENTER_FORGROUND");//注册进入前台的广播
		filter.addAction("ACTION_INTENT_CHENG_BLUECONNFAILES");
		
		context.registerReceiver(stateReceiver, filter);
		initialized = true;
		setScanCount(0);
		gattClient = new BleManager2(context, gattCallback);//初始化蓝牙核心类
		
		gattClient.initBluetooth();
		// Starts the reconnect loop. reconnectCheckTask reposts itself after every run.
		handler.post(reconnectCheckTask);
		return initialized;
	}

	/**
	 * Returns true once the attempt is handed to gattClient. Success arrives later only through
	 * onServicesDiscovered, and failure through connectTimeoutTask.
	 */
	public boolean connect(String address) {// 连接
		log("connect 开始-----mac:" + address);
		boolean success = false;
		
		if (address == null || address.length() == 0) {
			log("connect 要连接的mac地址为空,无法连接");
			return success;
		}

		// Entering state 3 notifies listeners of connecting and increments scanCount.
		setConnectionState(3); 
		handler.removeCallbacks(connectTimeoutTask);
		handler.postDelayed(connectTimeoutTask, connectTimeout);
		log("connect,连接成功发起");
		
		// Closing the previous GATT before connecting keeps the old link from lingering alongside
		// the new one.
		gattClient.disconnect();//断开
		gattClient.close();//关闭使用过的Gatt
		gattClient.connect(address);//连接
		
		autoReconnect = true;

		return true;
	}

	/**
	 * Clearing first keeps a reconnect from adding duplicates. Service UUIDs are compared
	 * case-insensitively against both BleUuids values.
	 */
	private void discoverCharacteristics(List<BluetoothGattService> services) {//发现服务
		log("准备获取服务读写特征");
		writeCharacteristics.clear();
		int count = 0, count_2 = 0;
		if (services == null) {
			log("搜索到的GattServices为空");
			return;
		}
		for (BluetoothGattService service : services) {
			if(service.getUuid().toString().toUpperCase().equals(BleUuids.getServiceUuid().toString().toUpperCase()) || (service.getUuid().toString().toUpperCase().equals(BleUuids.getCharacteristicUuid().toString().toUpperCase()))){
			  for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				// Only characteristics whose properties are exactly PROPERTY_NOTIFY get
				// notifications. Any other combination, read-only included, is treated as
				// writable, in discovery order.
				if (c.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
					count++;
					gattClient.setNotification(c, true);
					continue;
				}
				if (!writeCharacteristics.contains(c)) {
					count_2++;
					writeCharacteristics.add(c); // 有多个可写特征
				}
			  }
			}
		}
		log("获取服务读写特征完毕，总共有" + count + "个读特征，" + count_2 + "个写特征");
	}

	public void stopAutoReconnect() {
		setAutoReconnect(false);
	}

	/**
	 * Disconnects and reports state 2 even when b is true.
	 */
	public void setAutoReconnect(boolean b) {
		autoReconnect = b;
		gattClient.disconnect();//断开
		setConnectionState(2);
	}

	/**
	 * Fully idles this proxy: scanning stops, auto-reconnect is off, OTA is cleared and counters
	 * are zeroed. For type 1 it also clears App.batteryInfo and asks for battery info.
	 */
	public void reset() {
		// Listeners can get onDisconnected more than once here, from stopAutoReconnect and from
		// the final setConnectionState(2). setOtaMode(false) may also schedule the 2 s reconnect
		// check on the other proxy.
		if (!NetworkUtils.isBleSupported())
			return;
		log("调用reset()");
		autoReconnect = false;
		cancelScan();
		stopAutoReconnect();
		gattClient.close();//关闭使用过的Gatt
		setOtaMode(false);
		if(proxyType == 1){
			App.batteryInfo = null;
			context.sendBroadcast(new Intent("ACTION_INTENT_GET_BATTERY_INFO"));//请求电池
		}
		setScanCount(0);
		setConnectionState(2);
		connectAttempts = 0;
	}

	public synchronized boolean isBluetoothEnabled() {
		return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();//判断蓝牙是否开启
	}

	/**
	 * Checks run in order: Bluetooth is on, then the scan phase if needed, then a saved device,
	 * then neither connected, connecting nor scanning, then auto-reconnect is allowed. Each scan
	 * or connect started here raises failureCount and lengthens the next delay.
	 */
	private void checkForReconnect() { //检查重新连接
		if (!isBluetoothEnabled()) {
			log("checkForReconnect 蓝牙未打开");
			return;
		}
		// Five entries into state 3 since the last reset drop back to direct connects on the
		// stored device.
		if (scanCount >= 5) {
			log("连续扫描次数达到五次");
			needsScan = false;
		}
		if (needsScan && hasSavedAddress()) {
			log("需要扫描，开始检查扫描");
			if (gattClient.isScanning()) {
				log("正在扫描。。。");
				return;
			}
			increaseFailureCount();
			startScanPhase();
			return;
		}
		// The device is whatever gattClient last used. It is null until some connect or scan has
		// set it.
		BluetoothDevice curDevice = getCurrentDevice();
		if (curDevice == null) {
			log("当前device == null，不需要重连");
			return;
		}
		String address = curDevice.getAddress();
		log("blewrapper中的mac：" + address);
		if (StringUtils.isEmpty(address)) {
			return;
		}
		if (isConnected()) {
			log("当前已经成功连接，不需要重连");
			return;// 当前已经成功连接
		}
		if (isConnecting()) {
			log("正在连接，不需要重连");
			return;// 当前正在连接
		}
		// 当前正在扫描
		if (gattClient.isScanning()) {
			log("当前正在扫描,不需要重连");
			return;
		}
		if (!isAutoReconnect()) {
			log("isNeedAutoReconnect == false");
			return;
		}
			increaseFailureCount();
			log("开始重连 connect:" + address);
			connect(address);
	}

	public long getConnectTime() {
		return stateChangeTime;
	}

	/**
	 * Closing the GATT before scanning keeps a half-open link from answering while the saved
	 * device is searched for. After 20 s, scanTimeoutTask returns the state to 2.
	 */
	private void startScanPhase() {
		if (gattClient.isScanning()) {
			gattClient.stopScan();
		}
		if (!isConnected()) {
			gattClient.disconnect();//断开
			gattClient.close();//关闭使用过的Gatt
			setConnectionState(3);
			connectAttempts++;
			gattClient.startScan();
			handler.removeCallbacks(scanTimeoutTask);
			handler.postDelayed(scanTimeoutTask, 20000L); // 扫描20s后超时
		}
	}

	/**
	 * Unlike startScanPhase, this sets no timeout and no state change. When there is no saved
	 * address, results reach listeners through onDeviceFound.
	 */
	public void beginScan() {
		gattClient.startScan();
	}

	public void cancelScan() {
		handler.removeCallbacks(scanTimeoutTask);
		gattClient.stopScan();
	}

	public boolean writeAck(byte[] data) {
		log("向设备写ACK包");
		// With no writable characteristics the index is -1, so the range check rejects it and
		// false is returned.
		return writeToCharacteristic(data, writeCharacteristics.size() - 1);
	}

	/**
	 * 这里写命令
	 * 
	 * @param data
	 * @return
	 */
	public boolean writeCommand(byte[] data) {
		// Example with 4 characteristics: the index goes 2, 1, 2, 1. With 2 it is always 1, the
		// same index writeAck uses.
		log("向设备写普通命令包");
		int length = writeCharacteristics.size();
		writeIndex++;
		if (writeIndex >= (length - 1))
			writeIndex = 1;
		return writeToCharacteristic(data, writeIndex);
	}
	
	/* 写超时，两秒内没有写结果返回就通知超时 */
	private Runnable writeTimeoutTask = new Runnable() {
		@Override
		public void run() {
			notifyTimeout();
		}
	};

	/**
	 * The timeout is armed even for rejected writes. An out-of-range index notifies nothing
	 * immediately, so listeners learn of it only through onTimeout 2 s later. True means the write
	 * was handed to gattClient, not that it completed.
	 */
	private boolean writeToCharacteristic(byte[] data, int characteristicIndex) {
		handler.removeCallbacks(writeTimeoutTask);
		handler.postDelayed(writeTimeoutTask, 2000L);
		boolean isWriting = false;
		if (isConnected()) {
			if (characteristicIndex >= 0 && characteristicIndex < writeCharacteristics.size()) {
				BluetoothGattCharacteristic chara = writeCharacteristics.get(characteristicIndex);
				if (!chara.setValue(data)) {
					log("chara.setValue(data) return false");
				}
				gattClient.writeCharacteristic(chara, data);
				isWriting = true;
			} else {
				log("写特征字序号不在范围内:" + characteristicIndex);
			}
		} else {
			log("蓝牙未连接，不允许写数据");
			// 如果是蓝牙未连接,那么就通知写失败
			notifyWriteDone(false);
		}
		return isWriting;
	}

	/**
	 * The result is discarded. The outcome reaches listeners only through onWriteDone or
	 * onTimeout.
	 */
	public void writeData(byte[] data, boolean isSync) {
		writeToCharacteristic(data, 0);
	}
	
	/**
	 * 通知写成功runnable
	 */
	private Runnable notifyListenersTask = new Runnable() {
		@Override
		public void run() {
			notifyWriteDone(true);
		}
	};
	
	/**
	 * 重新连接runnable
	 */
	private Runnable reconnectCheckTask = new Runnable() {
		@Override
		public void run() {
			checkForReconnect();
			handler.postDelayed(reconnectCheckTask, getReconnectDelay());
		}
	};
	/**
	 * 扫描超时
	 */
	private Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			log("扫描超时了....");
			if (gattClient.isScanning()) 
				gattClient.stopScan();
			needsScan = false;
			setConnectionState(2);
		}
	};
	/**
	 * 连接超时
	 */
	private int timeoutCount = 0; //连续连接超时的次数
	/**
	 * The timeout grows 10, 12, 14, 16, 18, 20 s and then wraps to 10 s. Every third consecutive
	 * timeout turns on the scan phase. timeoutCount resets only when the link connects.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			timeoutCount++;
			log("连续连接超时次数：timeoutTimes" + timeoutCount);
			if (timeoutCount >= 3) {
				log("连接超时次数为3，需要扫描");
				needsScan = true;
				timeoutCount = 0;
			}
			connectTimeout = connectTimeout + 2000;
			if(connectTimeout > 20000){
				connectTimeout = 10000;
			}
			log("连接超时,connectTimeoutMs = " + connectTimeout);
			setConnectionState(2);
		}
	};
	/**
	 * 蓝牙回调
	 */
	private BleCallback gattCallback = new BleCallback() {
		// Runs on the thread that delivers GATT callbacks, and the sleeps block it: 20 ms before
		// the next OTA packet, 120 ms before reporting normal success.
		@Override
		public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
				BluetoothGattCharacteristic chara, String message) {
			handler.removeCallbacks(writeTimeoutTask);
			
			// 当前是否正在升级
			Log.e("rd65", "写数据成功 isUpatingOTA()" + isOtaInProgress());
			if (isOtaInProgress()) {
				try { 
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// 发送下一包
				SendQueueThread.getInstance().resumeSending();
			} else {
				try {
					Thread.sleep(120);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyWriteDone(true); //写成功就立马发送通知
					}
				});
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
				BluetoothGattCharacteristic chara, String message, int status, final byte[] data, String dataText) {
				// OTA mode is checked when the runnable runs. In OTA mode the data goes on even if
				// null or empty, while normal mode drops it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("ota", "isUpatingOTA:::" + otaInProgress);
						if (isOtaInProgress()) {
							BluetoothSendQueue.getInstance().onFrameAck(data);
						}else{
							
							if (data != null && data.length > 0) {
								notifyDataReceived(data);
							}
						}
					}
				});
			}

		@Override
		public void onRssiRead(BluetoothGatt gatt, BluetoothDevice device, int status) {}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
				BluetoothGattCharacteristic chara) {}

		// The write timeout stays armed here, so listeners can also receive onTimeout after this
		// failure.
		@Override
		public void onWriteFailed(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
				BluetoothGattCharacteristic chara,String message) {
			Log.d("ota write","----写入失败----");
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
			
				notifyWriteDone(false);
		}

		/**
		 * 当扫描设备的时候
		 */
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			log("uiDeviceFound ---- " + device.getAddress());
			handler.post(new Runnable() {
				@Override
				public void run() {// 判断是不是要连接的设备,如果是就停止扫描
					Log.d("liu","handler");
					if (hasSavedAddress()) {
						BluetoothDevice curDevice = getCurrentDevice();
						if (curDevice == null) {
							log("扫描设备回调,curDevice == null");
							needsScan = false;
							cancelScan();
							return;
						}
						if (curDevice.getAddress().equals(device.getAddress())) {
							log("扫描到了当前设备,开始连接");
							needsScan = false;
							cancelScan();
							connect(device.getAddress());
						}
					} else {
						notifyDeviceFound(device);
					}
				}
			});
		}

		/**
		 * 当断开的时候
		 */
		@Override
		public void onDisconnected(BluetoothGatt gatt, final BluetoothDevice device) {
			// Any exception from these steps is printed and swallowed, so the reconnect check is
			// still rescheduled unless the failure happens before it.
			handler.post(new Runnable() {
				public void run() {
					log("---uiDeviceDisconnected---");
					
					try {
						setConnectionState(2);
						handler.sendEmptyMessage(274);
						setOtaMode(false); 
						// 清空保存认证码
						App.batteryInfo = null;
						setConnectionState(2);
						handler.removeCallbacks(reconnectCheckTask);
						handler.postDelayed(reconnectCheckTask, getReconnectDelay());
					} catch (Exception e) {
						e.printStackTrace();
					}

				};
			});
		}

		/**
		 * 当连接成功的时候
		 */
		@Override
		public void onConnected(BluetoothGatt gatt, BluetoothDevice device) {
			log("----uiDeviceConnected---");
			handler.removeCallbacks(connectTimeoutTask);
			handler.postDelayed(connectTimeoutTask, connectTimeout);
		}

		/**
		 * 当服务发现的时候
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
			log("发现 服务成功");
			discoverCharacteristics(gatt.getServices());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (writeCharacteristics.size() > 0) {
						handler.removeCallbacks(connectTimeoutTask);
						handler.removeCallbacks(scanTimeoutTask);
						handler.sendEmptyMessage(273);
						setConnectionState(1); 	
					}
				}
			});
		}
	};

	public synchronized int getConnectionState() {
		return connectionState;
	}

	public boolean isConnected() {
		return this.getConnectionState() == 1;
	}

	public boolean isConnecting() {
		return this.getConnectionState() == 3;
	}

	public boolean isDisconnected() {
		return this.getConnectionState() == 2;
	}

	/**
	 * Side effects run on every call, not only on change. State 1 resets counters, cancels the
	 * connect timeout, records the time, and reschedules the check at the connected delay of
	 * 300000 ms.
	 */
	public synchronized void setConnectionState(int connectionState) {//当前状态改变时
		if (this.connectionState != connectionState) {
			this.connectionState = connectionState;
		}
		if (this.connectionState == 1) {
			setScanCount(0);
			timeoutCount = 0;
			needsScan = false;
			handler.removeCallbacks(connectTimeoutTask);
			stateChangeTime = System.currentTimeMillis();
			onForeground();
			connectAttempts = 0;
			handler.removeCallbacks(reconnectCheckTask);
			handler.postDelayed(reconnectCheckTask, getReconnectDelay());
		}
		if (this.connectionState == 3) {
			// 扫描一次
			scanCount++;
		}else if(connectionState == 2){
			handler.removeCallbacks(writeTimeoutTask); //移除写倒计时
		}
		if (isConnected()) {
			notifyConnected();
		}
		if (isDisconnected()) {
			notifyDisconnected();
		}
		if (isConnecting()) {
			notifyConnecting();
		}
	}

	public synchronized BluetoothDevice getCurrentDevice() {
		return gattClient.getBluetoothDevice();
	}

	public int getScanCount() {
		return scanCount;
	}

	public void setScanCount(int scanCount) {
		this.scanCount = scanCount;
	}

	public synchronized boolean isAutoReconnect() {
		return autoReconnect;
	}

	public void setProxyType(int proxyType) {
		this.proxyType = proxyType;
	}

	/**
	 * 蓝牙状态接收器 当蓝牙关闭时，设置需要扫描的标志 当蓝牙打开或进入前台时，重新检查连接
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra is read as STATE_OFF, which takes no action.
				int blue_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				switch (blue_state) {
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_ON:
					onForeground();
					
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					needsScan = true;
					gattClient.disconnect();//断开
					gattClient.close();
					setConnectionState(2);
					handler.sendEmptyMessage(274);
					
					log("BleDeviceProxy---蓝牙成功关闭---");
					
					setOtaMode(false);
					
					// 清空key 
					App.batteryInfo = null;
					context.sendBroadcast(new Intent("ACTION_INTENT_GET_BATTERY_INFO"));//请求电池
					setScanCount(0);
					connectAttempts = 0;break;
				case BluetoothAdapter.STATE_OFF:
					break;
				default:
					break;
				}
			} else if (action.equals("ACTION_APP_DID_ENTER_FORGROUND")) {
				onForeground();
			}
		}
	};

	/**
	 * Every callback runs on the handler thread with this proxy as the first argument.
	 * onDeviceFound comes only when no address is saved for the proxy.
	 */
	public static interface ProxyListener {
		void onConnected(BleConnectionManager proxy);

		void onDisconnected(BleConnectionManager proxy);

		void onConnecting(BleConnectionManager proxy);

		void onDataReceived(BleConnectionManager proxy, byte[] data);
		
		void onWriteDone(BleConnectionManager proxy, boolean success);
		
		void onTimeout(BleConnectionManager proxy);

		void onDeviceFound(BleConnectionManager proxy, BluetoothDevice device);
	}

	/**
	 * The body is empty, so log(...) calls print nothing. Only the direct Log.d and Log.e calls
	 * reach logcat.
	 */
	private void log(String msg) {
	}

}
