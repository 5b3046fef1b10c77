/*
 * Writes bitmaps to image files in an "img" folder of the external cache. createImageFile picks a
 * random 16-letter name, adds the given extensions and creates the folder. compressBitmap first
 * shrinks the bitmap to fit a bounding box, then for non-PNG formats lowers quality until the
 * output fits a byte budget. compressToPath ties the two together and returns the file path.
 */
package com.cymetro.wankasportwristlet.util;

import android.graphics.Bitmap;

import com.cymetro.wankasportwristlet.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    public static File createImageFile(String... extensions) {
        StringBuilder extBuilder = new StringBuilder();
        // Each extension gets its own dot, so ("jpg") gives ".jpg" and ("tmp","jpg") gives
        // ".tmp.jpg"; no extensions give a bare name.
        for (String extension : extensions) {
            extBuilder.append('.');
            extBuilder.append(extension);
        }
        File imgFile = new File(App.getInstance().getExternalCacheDir(), "img/" + randomFileName() + extBuilder.toString());
        if (!imgFile.getParentFile().exists() && !imgFile.getParentFile().mkdirs()) {
            throw new RuntimeException("创建图片目录失败");
        }
        return imgFile;
    }

    public static String randomFileName() {
        StringBuilder fname = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            fname.append((char) MathUtils.randomInt('A', 'Z'));
        }
        return fname.toString();
    }

    public static String compressToPath(Bitmap bitmap) {
        // Targets 102400 bytes (50*2*1024) and a 1000 by 1000 box.
        return compressBitmap(bitmap, createImageFile("jpg"),
                Bitmap.CompressFormat.JPEG, 50 * 2 * 1024, 1000, 1000).getAbsolutePath();
    }

    public static File compressBitmap(Bitmap bitmap, File outFile, Bitmap.CompressFormat format,
                                      int targetSize, float width, float height) {
        //对bitmap大小进行预处理
        if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
            // Taking the smaller ratio keeps the aspect ratio and fits both limits. A 2000x1500
            // bitmap in a 1000x1000 box gives ratios 0.667 and 0.5, so it becomes 1000x750.
            float sfW = height / bitmap.getHeight();
            float sfH = width / bitmap.getWidth();
            float scaleFactor = Math.min(sfW, sfH);
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scaleFactor),
                    (int) (bitmap.getHeight() * scaleFactor), false);
        }

        //进行格式压缩
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            if (format == Bitmap.CompressFormat.PNG) {
                // PNG is written once at quality 100, and targetSize is not applied.
                bitmap.compress(format, 100, out);
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int quality = 100;
                // Quality steps down 100, 98, 96 and so on. If even quality 2 exceeds targetSize,
                // the loop ends with quality 0 and the buffer still holds the quality-2 output,
                // which is written anyway.
                for (; quality > 0; quality -= 2) {
                    bos.reset();
                    bitmap.compress(format, quality, bos);
                    if (bos.size() <= targetSize) {
                        break;
                    }
                }
                System.out.println("q= " + quality);
                out.write(bos.toByteArray());
            }
        } catch (FileNotFoundException e) {
            // Open and write failures are rethrown unchecked, so callers get an exception instead
            // of a path.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // outFile is returned only when opening and writing it succeeded.
        return outFile;
    }
}
