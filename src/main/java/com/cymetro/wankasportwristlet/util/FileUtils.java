/*
 * File helpers. copyFile checks the source, creates the target's parent through ensureParentDir,
 * then streams the bytes across. readFileBytes reads a whole file in one call. closeQuietly and
 * cancelOrClose release resources and print any IOException instead of throwing it. Failures
 * inside the streams come back as false or an empty array, while a missing source or an
 * uncreatable parent directory throws.
 */
package com.cymetro.wankasportwristlet.util;

import android.app.Dialog;
import android.os.AsyncTask;

import com.cymetro.common.util.MyAsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件操作
 */
public class FileUtils {
    /**
     * 确保file的父目录存在
     *
     * @return 如果file的父目录存在则返回true，否则尝试创建file的父目录，创建成功则返回true，失败则返回false
     */
    public static boolean ensureParentDir(File file) {
        // Short-circuits, so mkdirs is only tried when the parent is absent.
        return file.getParentFile().exists() || file.getParentFile().mkdirs();
    }

    /**
     * 复制文件
     *
     * @return 是否复制成功
     */
    public static boolean copyFile(File fromFile, File toFile){

        // A failed precondition throws instead of returning false; only I/O errors during the copy
        // return false.
        if (!fromFile.exists()) {
            throw new RuntimeException("inFile不存在：" + fromFile.getAbsolutePath());
        }
        if (!ensureParentDir(toFile)) {
            throw new RuntimeException("创建outFile的父目录失败：" + toFile.getAbsolutePath());
        }
        boolean b = true;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fromFile));
            out = new BufferedOutputStream(new FileOutputStream(toFile));
            // Copies 1024 bytes at a time, and write uses read as the length so the last partial
            // chunk isn't padded.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            b = false;
        } catch (IOException e) {
            e.printStackTrace();
            b = false;
        } finally {
            // Both streams are closed even after a failure; a stream that was never opened is null
            // and is skipped by closeQuietly.
            closeQuietly(in);
            closeQuietly(out);
        }
        return b;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] readFileBytes(File file) {
        byte[] bytes = new byte[0];
        if (file != null) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                // The array is sized from available() and filled by a single read. If that read
                // returns fewer bytes, the result is replaced by an empty array, the same value
                // returned for a null file or an error.
                int length = bis.available();
                int read;
                bytes = new byte[length];
                read = bis.read(bytes);
                if (length != read) {
                    bytes = new byte[0];
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bytes = new byte[0];
            } catch (IOException e) {
                e.printStackTrace();
                bytes = new byte[0];
            } finally {
                FileUtils.closeQuietly(bis);
            }
        }
        return bytes;
    }

    /**
     * 关闭或取消对象
     * <ul>
     * <li>如果是MyAsyncTask则使用cancel</li>
     * <li>如果是Closeable则使用close</li>
     * <li>如果是Dialog则使用dismiss</li>
     * <li>如果是AsyncTask则使用cancel</li>
     * <li>否则忽略</li>
     * </ul>
     */
    public static void cancelOrClose(Object... args) {
        // Null entries are skipped. Each object is handled by the first matching type in the order
        // MyAsyncTask, Closeable, Dialog, AsyncTask, and anything else is ignored. An IOException
        // from close is printed and the loop moves on to the next argument.
        for (Object arg : args) {
            if (arg != null) {
                if (arg instanceof MyAsyncTask) {
                    ((MyAsyncTask) arg).cancel(true);
                } else if (arg instanceof Closeable) {
                    try {
                        ((Closeable) arg).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (arg instanceof Dialog) {
                    ((Dialog) arg).dismiss();
                } else if (arg instanceof AsyncTask) {
                    ((AsyncTask) arg).cancel(true);
                }
            }
        }
    }

}
