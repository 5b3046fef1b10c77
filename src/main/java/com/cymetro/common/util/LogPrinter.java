package com.cymetro.common.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Prints log lines tagged with the calling class and line, and writes log text to files.
 */
public class LogPrinter {

    /**
     * Joins args with spaces (arrays as their contents) and logs them at level. An empty tag is
     * replaced by "Class:line" of frame stackDepth (1-based) of Android's Thread.getStackTrace(),
     * which starts with two VM frames and then this method. With toFile the line is also appended
     * to today's file in the "log" cache folder.
     */
    public static void print(String tag, int level, boolean toFile, int stackDepth, Object... args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                String text = Arrays.deepToString(new Object[] {arg});
                sb.append(text, 1, text.length() - 1);
            }
        }
        if (tag == null || tag.length() == 0) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int index = Math.min(Math.max(stackDepth - 3, 0), stack.length - 1);
            StackTraceElement caller = stack[index];
            String cls = caller.getClassName();
            tag = cls.substring(cls.lastIndexOf('.') + 1) + ":" + caller.getLineNumber();
        }
        String msg = sb.toString();
        Log.println(level, tag, msg);
        if (toFile) {
            Date now = new Date();
            String day = new SimpleDateFormat("yyyy-MM-dd", DateUtils.LOCALE).format(now);
            String time = new SimpleDateFormat("HH:mm:ss.SSS", DateUtils.LOCALE).format(now);
            write(time + " " + tag + " " + msg + "\n", new File(FileUtils.getCacheFile("log"), "log-" + day + ".txt"));
        }
    }

    /** Action, data and extras of the intent on one line. */
    public static String formatIntent(Intent intent) {
        if (intent == null) {
            return "Intent{null}";
        }
        StringBuilder sb = new StringBuilder("Intent{action=").append(intent.getAction());
        if (intent.getData() != null) {
            sb.append(", data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(", ").append(key).append('=').append(extras.get(key));
            }
        }
        return sb.append('}').toString();
    }

    /** Appends text to file, creating its folder first. */
    public static void write(String text, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(text);
        } catch (IOException e) {
            Log.e("LogPrinter", "write " + file, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
