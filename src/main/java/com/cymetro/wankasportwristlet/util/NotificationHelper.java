/*
 * Alerts the user about incoming events, either with a system notification or with a ringtone plus
 * vibration, depending on process importance and the top activity. A lazily created singleton
 * holds the application context and the default notification ringtone. The static sound and
 * vibrate switches apply to every caller. notifyIfNeeded is the entry point that picks between
 * showNotification and playRingtone plus vibrate.
 */
package com.cymetro.wankasportwristlet.util;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 提醒辅助类
 */
public class NotificationHelper {
    /**
     * Static switches, so they apply to the shared instance and to any other instance. Both start
     * enabled.
     */
    private static boolean soundEnabled = true;
    private static boolean vibrateEnabled = true;
    public static NotificationHelper instance;
    private Ringtone ringtone = null;
    private Context context;
    private final int vibrateDuration = 1200;//毫秒
    private boolean vibrating = false;

    public NotificationHelper() {
        context = App.getInstance().getApplicationContext();
        // 首选声音
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationUri);
    }

    public static void setSoundEnabled(boolean soundEnabled) {
        NotificationHelper.soundEnabled = soundEnabled;
    }

    public static void setVibrateEnabled(boolean vibrateEnabled) {
        NotificationHelper.vibrateEnabled = vibrateEnabled;
    }

    /**
     * The check and the creation aren't synchronized, so two threads calling at the same time can
     * each build an instance.
     */
    public static NotificationHelper getInstance() {
        if (instance == null)
            instance = new NotificationHelper();
        return instance;
    }

    public void showNotification(String text, String title, Intent intent) {
        // The same request code is used as the notification id below. FLAG_UPDATE_CURRENT makes a
        // repeat call update the existing PendingIntent's extras instead of adding a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1193046,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 1: 声音, 2: 振动
        int flag = 0;
        // Bit 1 requests sound and bit 2 requests vibration, so with both enabled the flag is 3.
        if (soundEnabled)
            flag |= 1;
        if (vibrateEnabled)
            flag |= 2;
        NotificationHelper2.showNotification(context, R.drawable.ce_linkicon,
                title, null, text, pendingIntent, flag, 1193046);
    }

    public void playRingtone() {
        try {
            // Skips the call while the ringtone is already sounding, so repeated alerts don't
            // restart it.
            if (soundEnabled && !ringtone.isPlaying())
                ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void vibrate(int duration) {
        try {
            if (vibrateEnabled) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    // While a vibration is running, further calls are ignored. A daemon timer
                    // clears the flag after duration ms and then cancels itself.
                    if (!vibrating) {
                        vibrating = true;
                        vibrator.vibrate(duration);
                        final Timer timer = new Timer(true);
                        // 开启定时器
                        TimerTask task = new TimerTask() {
                            public void run() {
                                vibrating = false;
                                timer.cancel();
                            }
                        };
                        timer.schedule(task, duration);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 说明:本应用进程的importance为IMPORTANCE_BACKGROUND时返回true, 否则返回false
     */
    public boolean isAppInForeground() {
        // The process list is scanned for this package. If the list is null or a lookup fails, the
        // exception is caught and false is returned.
        try {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcess = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcess) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断activityname是否位于顶部
     */
    public boolean isTopActivity(String activityName) {
        // Compares the top task's top activity class name by prefix. Any failure, such as an empty
        // task list, leaves false.
        boolean isTop = false;
        try {
            ActivityManager am = (ActivityManager) App.getInstance()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> activityList = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo runningActivity = activityList.get(0);
            String activityClassName = runningActivity.topActivity
                    .getClassName();
            isTop = activityClassName.startsWith(activityName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTop;
    }


    public boolean isScreenOn() {
        boolean b = false;
        // Returns false if the power service lookup throws.
        try {
            PowerManager pm = (PowerManager) App.getInstance()
                    .getSystemService(Context.POWER_SERVICE);
            b = pm.isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public void notifyIfNeeded(String activityName, String text, String title, Intent intent) {
        try {
            // When the process importance is background, a notification is shown. Otherwise,
            // ringtone and vibration are used only if the named activity isn't on top. If it is on
            // top, nothing happens.
            if (isAppInForeground()) {
                showNotification(text, title, intent);
            } else if (!isTopActivity(activityName)) {
                playRingtone();
                vibrate(vibrateDuration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
