package com.cymetro.wankasportwristlet.util;

import android.content.Context;

public class ResourceUtils {
	public static String getString2(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	public static String[] getStringArray2(int resId, Context context) {
		return context.getResources().getStringArray(resId);
	}
}
