package com.cymetro.common.util;

import android.content.Context;

import com.cymetro.wankasportwristlet.App;

import java.io.File;

/**
 * Folders of the app's cache.
 */
public class FileUtils {

    /**
     * The named folder in the app's external cache (the internal cache when there is no external
     * storage), created when missing. For example "db", "error", "apk".
     */
    public static File getCacheFile(String name) {
        Context context = App.getInstance();
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
