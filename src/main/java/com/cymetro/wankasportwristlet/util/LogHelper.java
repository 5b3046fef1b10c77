/*
 * Routes logging through two gates. pp logs at INFO when Log_I is set, and ww logs at DEBUG with
 * LogPrinter's third argument true when LOG_FILE_ALL is set. The other methods forward to one of
 * these two, so the flags decide which categories produce output; wXmpp adds a second flag on top.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Intent;
import android.util.Log;

import com.cymetro.common.obfuscate.KeepMember;
import com.cymetro.common.util.LogPrinter;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

/**
 * log 设置工具类
 */
@KeepMember
public class LogHelper {
    /**
     * The three flags are read from boolean resources through App.getInstance() when the class is
     * first used, and keep those values afterwards.
     */
    public static final boolean Log_I = App.getInstance().getResources().getBoolean(R.bool.log_i_rd72);
    public static final boolean LOG_FILE_ALL = App.getInstance().getResources().getBoolean(R.bool.log_file_all);
    public static final boolean LOG_FILE_XMPP = App.getInstance().getResources().getBoolean(R.bool.log_file_xmpp);

    /**
     * 不属于任何分类，开启LOG_FILE_ALL时记录到文件中
     */
    @KeepMember
    public static void ww(Object... args) {
        if (LOG_FILE_ALL) {
            // Differs from pp only in the DEBUG level and the true third argument.
            LogPrinter.print("", Log.DEBUG, true, 5, args);
        }
    }

    /**
     * 输出纯粹的调试信息，不写入文件
     */
    @KeepMember
    public static void pp(Object... args) {
        if (Log_I) {
            LogPrinter.print("", Log.INFO, false, 5, args);
        }
    }

    /**
     * 不属于任何分类，开启LOG_FILE_ALL时记录到文件中
     */
    @KeepMember
    public static void w(Object... args) {
        // The varargs array is passed on as the array itself, so ww sees the same arguments rather
        // than one nested array.
        ww(args);
    }

    /**
     * 输出纯粹的调试信息，不写入文件
     */
    @KeepMember
    public static void p(Object... args) {
        pp(args);
    }

    /**
     * 打印运行信号日志，一般用来跟踪代码运行过程
     */
    public static void life() {
        // With no arguments pp gets an empty array and still calls LogPrinter when Log_I is set.
        pp();
    }

    /**
     * 打印运行信号日志，一般用来跟踪代码运行过程，支持传入示例信息
     */
    public static void life(Object... args) {
        pp(args);
    }

    /**
     * 打印http请求时日志
     */
    public static void pHttp(Object... objs) {
        pp(objs);
    }

    /**
     * 打印gps无法获取日志
     */
    public static void wGps(Object... objs) {
        ww(objs);
    }

    /**
     * 打印用户反馈BUG
     */
    public static void wBug(Object... objs) {
        ww(objs);
    }

    /**
     * 打印速度过快记录
     */
    public static void wSpeed(Object... objs) {
        ww(objs);
    }

    /**
     * 打印上传运动数据
     */
    public static void wUpload(Object... objs) {
        ww(objs);
    }

    /**
     * 打印sensor数据
     */
    public static void wSensor(Object... objs) {
        ww(objs);
    }

    /**
     * 打印XMPP到文件，受LOG_FILE_XMPP控制
     */
    public static void wXmpp(Object... objs) {
        // Because ww also checks LOG_FILE_ALL, XMPP lines are written only when both flags are on.
        if (LOG_FILE_XMPP) {
            ww(objs);
        }
    }

    /**
     * 打印Activity的生命周期信息，当前为空实现
     */
    public static void pActivityLifecycle(Object... objs) {
    }

    /**
     * 格式化Intent内的所有参数到日志<br/>
     * 注意：因为日志是输出到安卓Log.i，所以请注意不要过于频繁调用此方法
     */
    public static void printIntent(Intent intent) {
        // formatIntent runs before pp checks Log_I, so the formatting cost is paid even when
        // logging is off.
        pp(LogPrinter.formatIntent(intent));
    }

}
