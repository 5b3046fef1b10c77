/*
 * Thin wrappers over a Context's Resources. getString takes the Context first, while
 * getStringArray takes it last.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;

public class ResourceUtils {
	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	public static String[] getStringArray(int resId, Context context) {
		return context.getResources().getStringArray(resId);
	}
}
