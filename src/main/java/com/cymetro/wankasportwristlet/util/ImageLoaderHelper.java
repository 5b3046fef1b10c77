/*
 * Configures Universal Image Loader and shows avatars loaded from AppConfig.iconsUrl.
 * initImageLoader must run before any display call, because every display method uses the shared
 * ImageLoader singleton that it sets up. The three option sets differ only in their placeholder
 * drawable. Each caches in memory and on disk, stretches exactly, decodes as RGB_565 and fades in
 * over 300 ms only for images fetched from the network. displayAvatar passes no options, so it
 * falls back to the configuration default, defaultUserAvatarOptions.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;

public class ImageLoaderHelper {
    public static DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.user2)
            .showImageForEmptyUri(R.drawable.user2)
            .showImageOnFail(R.drawable.user2)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300, true, false, false))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    public static DisplayImageOptions groupAvatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_head_group)
            .showImageForEmptyUri(R.drawable.default_head_group)
            .showImageOnFail(R.drawable.default_head_group)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300, true, false, false))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    public static DisplayImageOptions defaultUserAvatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_head_user)
            .showImageForEmptyUri(R.drawable.default_head_user)
            .showImageOnFail(R.drawable.default_head_user)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300, true, false, false))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * headPic is appended to the base URL as given. A null value becomes the text "null".
     */
    public static void displayAvatar(String headPic, ImageView imageView) {
        ImageLoader.getInstance().displayImage(AppConfig.iconsUrl + headPic, imageView);
    }

    public static void displayGroupAvatar(String headPic, ImageView imageView) {
        ImageLoader.getInstance().displayImage(AppConfig.iconsUrl + headPic, imageView, groupAvatarOptions);
    }

    public static void displayImageAllowingFile(String imagePath, ImageView imageView) {
        if (imagePath == null || !imagePath.startsWith("file:///")) {
            imagePath = AppConfig.iconsUrl + imagePath;
        }
        ImageLoader.getInstance().displayImage(imagePath, imageView, avatarOptions);
    }

    public static void initImageLoader(Context context) {
        L.writeDebugLogs(false);
        L.writeLogs(false);
        // 内存缓存为最大内存的1/8, 磁盘缓存50MB
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultUserAvatarOptions)
                .memoryCache(new LruMemoryCache(((int) (Runtime.getRuntime().maxMemory() / 8))))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);
        // Logs the max, total and free heap sizes in MB.
        LogHelper.pp("内存信息：", Runtime.getRuntime().maxMemory() / 1024 / 1024, Runtime.getRuntime().totalMemory() / 1024 / 1024, Runtime.getRuntime().freeMemory() / 1024 / 1024);
    }
}
