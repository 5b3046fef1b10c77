/*
 * Checks runtime permissions against their current grant state and requests the missing ones.
 */
package com.cymetro.common.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {


    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> permissionList = new ArrayList<>();
        // Only permissions not yet granted are requested; if all are granted, no request is made
        // and no result callback arrives for requestCode.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(perm);
            }
        }
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), requestCode);
        }
    }


    public static boolean lacksPermissions(Activity activity, String[] permissions) {
        boolean lacksPermission = false;
        // Stops at the first missing permission; an empty array returns false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                lacksPermission = true;
                break;
            }
        }
        return lacksPermission;
    }
}
