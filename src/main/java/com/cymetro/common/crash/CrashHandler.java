/*
 * Catches uncaught exceptions for the whole process, writes a crash report to a text file in the
 * "error" cache folder, shows a toast and then kills the process. init stores the context and
 * installs this instance as the default handler, keeping the previous one. uncaughtException calls
 * handleException, which starts the toast thread and then goes through saveCrashLog and
 * getExtraInfo to the static writeCrashLog. App and Build details come from collectDeviceInfo once
 * and are cached in extraInfo, so init must run before any crash is logged.
 */
package com.cymetro.common.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.cymetro.common.util.DateUtils;
import com.cymetro.common.util.FileUtils;
import com.cymetro.common.util.LogPrinter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Timestamp for report file names, at one-second resolution; two reports in the same second
     * with the same app name and version get the same name.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", DateUtils.LOCALE);
    /**
     * Handler that was installed before init; used only when handleException returns false.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private Map<String, Object> extraInfo;
    /**
     * String resource for the crash toast; 0 or below selects the built-in English message.
     */
    private int toastResId;

    /**
     * Builds the report in this order: the comment line, pid and thread name/id, heap figures in
     * MB, one key=value line per info entry, then the stack traces. info must be non-null, and its
     * appName and versionName entries form the file name.
     */
    public static void writeCrashLog(String comment, Thread thread, Throwable ex, Map<String, Object> info) {
        ex.printStackTrace();
        StringBuffer sb = new StringBuffer(comment)
                .append('\n');
        {
            sb.append(String.format("Process=%s\nThread=%s/%s\n", Process.myPid(), thread.getName(), thread.getId()));

            // Byte counts are divided by 1024 twice, so 268435456 bytes prints as 256.00MB.
            sb.append(String.format("max=%.2fMB, total=%.2fMB, free=%.2fMB\n",
                    Runtime.getRuntime().maxMemory() / 1024f / 1024f,
                    Runtime.getRuntime().totalMemory() / 1024f / 1024f,
                    Runtime.getRuntime().freeMemory() / 1024f / 1024f));
        }
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        sb.append(getStackTraceText(ex));
        try {
            long timeStamp = System.currentTimeMillis();
            String time = fileNameFormat.format(new Date(timeStamp));
            // The name is <appName>.<versionName>-<timestamp>.txt; a missing entry prints as null,
            // because String.format renders null that way.
            String fileName = String.format("%s.%s-%s.txt",
                    info.get("appName"), info.get("versionName"), time);
            LogPrinter.write(sb.toString(),
                    new File(FileUtils.getCacheFile("error"), fileName)
            );
        } catch (Exception e) {
            // A failed write is only logged, so the crash path still goes on to the toast and the
            // process kill.
            Log.e("AbnormalHandler", "an error occured while writing file...", e);
        }
    }


    /**
     * Prints the throwable, then follows getCause and prints each cause again as its own full
     * trace, so nested causes appear more than once.
     */
    private static String getStackTraceText(Throwable ex) {
        StringWriter stackTraceStringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTraceStringWriter);
        while (ex != null) {
            ex.printStackTrace(printWriter);
            ex = ex.getCause();
        }
        printWriter.close();
        return stackTraceStringWriter.toString();
    }


    public static Map<String, Object> collectDeviceInfo(Context ctx) {
        Map<String, Object> infos = new HashMap<String, Object>();
        try {
            PackageManager pm = ctx.getPackageManager();
            // If the package lookup fails, the app entries are left out and only Build fields are
            // collected.
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                ApplicationInfo appInfo = pi.applicationInfo;
                CharSequence appLabel = appInfo != null ? appInfo.loadLabel(ctx.getPackageManager()).toString() : "";
                infos.put("appName", appLabel);
                infos.put("versionName", pi.versionName);
                infos.put("versionCode", pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AbnormalHandler", "an error occured when collect package info", e);
        }
        // 使用反射来收集设备信息.在Build类中包含各种设备信息,
        // 例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
        Field[] fields = Build.class.getDeclaredFields();
        // Each Build field is read with a null receiver. Array values such as ABI lists become
        // readable strings through deepToString, and a field that cannot be read is logged and
        // skipped without stopping the loop.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Object[]) {
                    value = Arrays.deepToString((Object[]) value);
                }
                infos.put(field.getName(), value);
                Log.d("AbnormalHandler", field.getName() + " : " + value);
            } catch (Exception e) {
                Log.e("AbnormalHandler", "an error occured when collect crash info", e);
            }
        }
        return infos;
    }

    public void init(Context ctx) {
        this.context = ctx;
        // 获取系统默认的 UncaughtException 处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该 CrashHandler 为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(thread, ex) && defaultHandler != null) {
            // 让 Android 系统处理默认异常
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("AbnormalHandler", "error : ", e);
            }
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Thread thread, Throwable ex) {
        if (ex == null) {
            return false;
        }
        // 使用 Toast 来显示崩溃提示
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context,
                        toastResId > 0 ? context.getString(toastResId) : "sorry, Application crashed, Will exit.",
                        Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();

        // ex.toString(), the class name plus the message, becomes the first line of the report.
        saveCrashLog(ex.toString(), thread, ex);
        return true;
    }

    public void saveCrashLog(String comment, Thread thread, Throwable ex) {
        writeCrashLog(comment, thread, ex, getExtraInfo());
    }

    /**
     * Collected on the first crash and reused after that; it reads context, so init must have been
     * called first.
     */
    private Map<String, Object> getExtraInfo() {
        if (extraInfo == null) {
            extraInfo = collectDeviceInfo(context);
        }
        return extraInfo;
    }

    /**
     * Returns this so the call can be chained before init, as CrashReporter does.
     */
    public CrashHandler setToastResId(int toastResId) {
        this.toastResId = toastResId;
        return this;
    }
}
