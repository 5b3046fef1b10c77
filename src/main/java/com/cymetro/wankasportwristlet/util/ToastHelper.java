/*
 * Shows short toasts through the application context. One overload set creates a new toast each
 * time. The other reuses a single static Toast, so rapid calls change the text of the toast on
 * screen instead of queuing new ones.
 */
package com.cymetro.wankasportwristlet.util;

import android.widget.Toast;

import com.cymetro.wankasportwristlet.App;

public class ToastHelper {
    public static void showToast(String toastStr) {
        Toast.makeText(App.getInstance(), toastStr, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int toastRes) {
        showToast(App.getInstance().getResources().getString(toastRes));
    }

    /**
     * Created on first showReplacingToast and kept for the life of the process.
     */
    private static Toast toast;

    public static void showReplacingToast(String toastStr) {
        if (toast == null) {
            toast = Toast.makeText(App.getInstance(), toastStr, Toast.LENGTH_SHORT);
        }
        toast.setText(toastStr);
        toast.show();
    }

    public static void showReplacingToast(int toastRes) {
        showReplacingToast(App.getInstance().getResources().getString(toastRes));
    }
}
