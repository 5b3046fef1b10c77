// Stand-in for ShareSDK (cn.sharesdk.facebook.Facebook), which no registry serves: the Facebook platform, shared
// to through its app (com.facebook.katana). Called members only.
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {
    public static final String NAME = "Facebook";

    public Facebook(Context context) {
        super(context);
    }

    @Override
    protected String getAppPackage() {
        return "com.facebook.katana";
    }
}
