/*
 * Shows a short toast for a string or a string resource and prints any exception instead of
 * throwing it.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, String str, int flag) {
        try {
            // Both branches show a LENGTH_SHORT toast, so flag doesn't change the result.
            if (flag == 1) {
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showToast(Context context, int stringId, int flag) {
        try {
            if (flag == 1) {
                Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
