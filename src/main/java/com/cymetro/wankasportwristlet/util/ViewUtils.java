/*
 * Wraps findViewById on a View or an Activity with an unchecked generic cast, so callers get the
 * view type they name without writing the cast themselves.
 */
package com.cymetro.wankasportwristlet.util;

import android.app.Activity;
import android.view.View;

/**
 * View工具类
 */
public class ViewUtils {

    /**
     * 从View中获取子View，请同时传入需要的泛型和参数，如：<br/>
     * {@code ViewUtils.<TextView>findView(activity.findViewById(R.id.time_ll),R.id.time_tv)}
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View self, int id) {
        // Because of erasure, the cast isn't checked here. A wrong T shows up as
        // ClassCastException where the result is assigned, and an id that isn't found gives null.
        return (T) self.findViewById(id);
    }

    /**
     * 从Activity中获取子View.请同时传入需要的泛型和参数，如：<br/>
     * {@code ViewUtils.<TextView>findView(activity,R.id.time_tv)}
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity self, int id) {
        return (T) self.findViewById(id);
    }

}
