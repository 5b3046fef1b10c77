/*
 * Each call builds the target File anew and hands the text to LogPrinter.write, which does the
 * writing.
 */
package com.cymetro.wankasportwristlet.util;

import com.cymetro.common.util.FileUtils;
import com.cymetro.common.util.LogPrinter;

import java.io.File;

/**
 * 调试用的步长计算日志：原样追加到缓存目录 log/step_length.txt（调用方自带换行）。
 */
public class FileLogger {

    public static void write(String text) {
        LogPrinter.write(text, new File(FileUtils.getCacheFile("log"), "step_length.txt"));
    }
}
