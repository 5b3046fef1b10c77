/*
 * Reports runtime state of this app: whether a given service class shows up in ActivityManager's
 * running-service list, and whether any component of the app's package is listed in the secure
 * setting of enabled notification listeners.
 */
package com.cymetro.wankasportwristlet.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;

import java.util.List;

public class ServiceUtils {

    /** 判断指定的服务是否启动*/
    public static boolean isServiceRunning(Context context, String className){
        boolean isRunning = false;
        // Null context or class name means not running.
        if (context == null || className == null) {
            return isRunning;
        }

        ActivityManager activityManager =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null )
        {
            return isRunning;
        }

        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList)
        {
            // Compares trimmed full class names, so className must be fully qualified, e.g.
            // "com.example.SyncService".
            if (className.trim().equals(runningServiceInfo.service.getClassName().trim()))
            {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }


    public static boolean isNotificationListenerEnabled() {
        boolean result = false;
        final String packageName = App.getInstance().getPackageName();
        // The setting holds colon-separated flattened component names such as "pkg/.Listener";
        // entries that don't parse are skipped, and a package match on any entry is enough.
        final String flat = Settings.Secure.getString(App.getInstance().getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            int i = 0;
            while (true) {
                if (i >= names.length) {
                    break;
                }
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null && TextUtils.equals(packageName, cn.getPackageName())) {
                    result = true;
                    break;
                }
                i++;
            }
        }
        return result;
    }
}
