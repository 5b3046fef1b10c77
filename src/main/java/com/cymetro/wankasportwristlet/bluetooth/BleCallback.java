/*
 * Declares the events a BLE manager reports to the app: connection changes, discovered services,
 * characteristic reads and notifications, write results, RSSI and scan hits. BleManager2 calls
 * these methods from Android's gatt, scan and broadcast callbacks, passing along the current gatt
 * and device. BleCallbackAdapter gives every method an empty body, so a listener overrides only
 * the events it needs.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BleCallback {
	
	void onConnected(BluetoothGatt gatt, BluetoothDevice device);
	void onDisconnected(BluetoothGatt gatt, BluetoothDevice device);

	void onServicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

	/**
	 * BleManager2 fills this for both reads and notifications, passing null for printableValue, 0
	 * for startPosition, the raw value bytes and a formatted receipt time.
	 */
	void onCharacteristicRead(BluetoothGatt gatt, BluetoothDevice device,
							  BluetoothGattService service, BluetoothGattCharacteristic c, String printableValue,
							  int startPosition, byte[] data, String time);

	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device,
								 BluetoothGattService service, BluetoothGattCharacteristic c);


	void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device,
								 BluetoothGattService service, BluetoothGattCharacteristic c, String info);

	/**
	 * Called instead of onCharacteristicWritten when the write status is not GATT_SUCCESS; info
	 * then ends with the status number.
	 */
	void onWriteFailed(BluetoothGatt gatt, BluetoothDevice device,
					   BluetoothGattService service, BluetoothGattCharacteristic c, String info);

	void onRssiRead(BluetoothGatt gatt, BluetoothDevice device, int rssi);

     /**
      * BleManager2 forwards each device once per scan; hits from classic discovery carry RSSI 0
      * and a one-byte scanRecord.
      */
     void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * BleManager2 uses one shared instance of this no-op class when it is given a null callback,
     * and subclasses can override single events.
     */
    public static class BleCallbackAdapter implements BleCallback{
    	
    	@Override
    	public void onConnected(BluetoothGatt gatt, BluetoothDevice device) {
    	}

    	@Override
    	public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
    	}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt,
										 BluetoothDevice device, List<BluetoothGattService> services) {

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothDevice device, BluetoothGattService service,
										 BluetoothGattCharacteristic c, String printableValue,
										 int status, byte[] data, String time) {

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothDevice device, BluetoothGattService service,
											BluetoothGattCharacteristic c) {

		}


		@Override
		public void onCharacteristicWritten(BluetoothGatt gatt,
											BluetoothDevice device, BluetoothGattService service,
											BluetoothGattCharacteristic c, String info) {

		}

    	@Override
    	public void onWriteFailed(BluetoothGatt gatt, BluetoothDevice device,
    			BluetoothGattService service, BluetoothGattCharacteristic c,
    			String info) {

    	}

    	@Override
    	public void onRssiRead(BluetoothGatt gatt, BluetoothDevice device, int rssi) {

    	}

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){

        }

    	
    }

}
