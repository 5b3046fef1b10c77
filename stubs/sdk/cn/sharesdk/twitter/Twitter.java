// Stand-in for ShareSDK (cn.sharesdk.twitter.Twitter), which no registry serves: the Twitter platform, shared
// to through its app (com.twitter.android). Called members only.
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
    public static final String NAME = "Twitter";

    public static class ShareParams extends Platform.ShareParams {
    }

    public Twitter(Context context) {
        super(context);
    }

    @Override
    protected String getAppPackage() {
        return "com.twitter.android";
    }
}
