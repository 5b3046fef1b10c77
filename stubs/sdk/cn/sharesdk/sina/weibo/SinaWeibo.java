// Stand-in for ShareSDK (cn.sharesdk.sina.weibo.SinaWeibo), which no registry serves: the SinaWeibo platform, shared
// to through its app (com.sina.weibo). Called members only.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public static class ShareParams extends Platform.ShareParams {
    }

    public SinaWeibo(Context context) {
        super(context);
    }

    @Override
    protected String getAppPackage() {
        return "com.sina.weibo";
    }
}
