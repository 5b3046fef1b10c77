/*
 * Declares an empty nested BleCallback interface and a static instance field that starts out null.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class BleServiceHolder {
	private static BleServiceHolder instance = null;

	public interface BleCallback {//接口

	}
}
