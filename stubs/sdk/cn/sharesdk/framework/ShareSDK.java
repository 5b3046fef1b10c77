// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), which no registry serves. Called members
// only: it hands out the platforms the app shares to (Facebook, Twitter, Sina Weibo).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;

public class ShareSDK {

    /**
     * @return the platform of that name, or null for a name this stand-in does not know
     */
    public static Platform getPlatform(Context context, String name) {
        if (Facebook.NAME.equals(name)) {
            return new Facebook(context);
        } else if (Twitter.NAME.equals(name)) {
            return new Twitter(context);
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(context);
        }
        return null;
    }
}
