package com.cymetro.common.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug logs by kind, one line per call, in the cache: kind 6 is the raw sleep dump
 * (db/sleep.txt, read back by SleepDataImporter), 8 the sleep analysis (db/processsleep.txt);
 * any other kind goes with a time stamp to log/kind-&lt;kind&gt;.txt (3 is the BLE transfer).
 */
public class Logger {

    public static void writeLog(String text, int kind) {
        File file;
        String line;
        if (kind == 6) {
            file = new File(FileUtils.getCacheFile("db"), "sleep.txt");
            line = text;
        } else if (kind == 8) {
            file = new File(FileUtils.getCacheFile("db"), "processsleep.txt");
            line = text;
        } else {
            file = new File(FileUtils.getCacheFile("log"), "kind-" + kind + ".txt");
            line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", DateUtils.LOCALE).format(new Date()) + " " + text;
        }
        LogPrinter.write(line + "\n", file);
    }
}
