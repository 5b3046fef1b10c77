/*
 * Picks the crash reporting path at startup: debug builds install a local CrashHandler that writes
 * report files and shows toastResId, while other builds start Crashlytics through Fabric and
 * ignore toastResId.
 */
package com.cymetro.common.crash;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {
    private static CrashHandler handler;

    public static void install(Context context, boolean debug, int toastResId) {
        if (debug) {
            handler = new CrashHandler().setToastResId(toastResId);
            handler.init(context);
        } else {
            Fabric.with(new Fabric.Builder(context)
                    .kits(new Crashlytics())
                    .debuggable(true)
                    .build());
        }
    }
}
