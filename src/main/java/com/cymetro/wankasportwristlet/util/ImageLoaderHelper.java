package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;

public class ImageLoaderHelper {
    /**
     * The three option sets differ only in the drawable given to the first three calls. All other
     * settings are identical.
     */
    public static c_2 avatarOptions = new c_2.a()
            .a(R.drawable.user2)
            .b(R.drawable.user2)
            .c(R.drawable.user2)
            .a(true)
            .b(true)
            .c(true)
            .a(new com.b.a.b.c.b(300, true, false, false))
            .a(com.b.a.b.a.d.EXACTLY_STRETCHED)
            .a(Bitmap.Config.RGB_565)
            .a();
    public static c_2 groupAvatarOptions = new c_2.a()
            .a(R.drawable.default_head_group)
            .b(R.drawable.default_head_group)
            .c(R.drawable.default_head_group)
            .a(true)
            .b(true)
            .c(true)
            .a(new com.b.a.b.c.b(300, true, false, false))
            .a(com.b.a.b.a.d.EXACTLY_STRETCHED)
            .a(Bitmap.Config.RGB_565)
            .a();
    public static c_2 defaultUserAvatarOptions = new c_2.a()
            .a(R.drawable.default_head_user)
            .b(R.drawable.default_head_user)
            .c(R.drawable.default_head_user)
            .a(true)
            .b(true)
            .c(true)
            .a(new com.b.a.b.c.b(300, true, false, false))
            .a(com.b.a.b.a.d.EXACTLY_STRETCHED)
            .a(Bitmap.Config.RGB_565)
            .a();

    public static void displayAvatar(String headPic, ImageView imageView) {
        // Unlike the other display methods, this passes no option set.
        d_2.a().a(AppConfig.iconsUrl + headPic, imageView);
    }

    public static void displayGroupAvatar(String headPic, ImageView imageView) {
        d_2.a().a(AppConfig.iconsUrl + headPic, imageView, groupAvatarOptions);
    }

    public static void displayImageAllowingFile(String imagePath, ImageView imageView) {
        if (imagePath == null || !imagePath.startsWith("file:///")) {
            imagePath = AppConfig.iconsUrl + imagePath;
        }
        d_2.a().a(imagePath, imageView, avatarOptions);
    }

    /**
     * With a 256 MB heap limit the memory cache gets 32 MB. The disk size 50*1024*1024 is
     * 52,428,800 bytes.
     */
    public static void initImageLoader(Context context) {
        com.b.a.c.c.a(false);
        com.b.a.c.c.b(false);
        // 内存缓存为最大内存的1/8, 磁盘缓存50MB
        e_2 config = new e_2.a(context)
                .a(defaultUserAvatarOptions)
                .a(new com.b.a.a.b.a.b(((int) (Runtime.getRuntime().maxMemory() / 8))))
                .a(new com.b.a.a.a.b.c())
                .a(50 * 1024 * 1024)
                .a();
        d_2.a().a(config);
        // Heap figures are logged in whole MB because integer division truncates.
        LogHelper.logDebug("内存信息：", Runtime.getRuntime().maxMemory() / 1024 / 1024, Runtime.getRuntime().totalMemory() / 1024 / 1024, Runtime.getRuntime().freeMemory() / 1024 / 1024);
    }
}
