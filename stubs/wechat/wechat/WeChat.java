package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * Stand-in for the WeChat app on the phone, which can't be had: the WeChat SDK hands the app's requests to it (an
 * intent to com.tencent.mm's entry activity with the request's bundle), and it answers the way WeChat calls an app
 * back: an intent to the app's .wxapi.WXEntryActivity with the response's bundle and the SDK's checksum. WeChat's
 * sign-in is not rebuilt: the owner's WeChat account on this phone allows the app at once, and the auth request is
 * answered with a code for that account (account.nonce.appId), which WeChat's open API (the backend replacement)
 * exchanges once. The app sends WeChat no other request by intent.
 */
public class WeChat {

    public static final String PACKAGE = "com.tencent.mm";

    /** The owner's WeChat account. */
    private final String account = UUID.randomUUID().toString().replace("-", "");

    /** Puts WeChat on the phone, as the SDK's isWXAppInstalled looks for it. */
    public void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Takes a request the SDK sent to WeChat and starts the app's WXEntryActivity with the answer; false for an
     * intent that is not WeChat's.
     */
    public boolean answer(Application app, Intent request) {
        if (request.getComponent() == null || !PACKAGE.equals(request.getComponent().getPackageName())) {
            return false;
        }
        Bundle extras = request.getExtras();
        String appPackage = extras.getString("_mmessage_appPackage");
        String appId = Uri.parse(extras.getString("_mmessage_content")).getQueryParameter("appid");
        SendAuth.Req req = new SendAuth.Req(extras);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = req.transaction;
        resp.state = req.state;
        resp.code = account + "." + UUID.randomUUID().toString().replace("-", "") + "." + appId;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=" + appId;
        int sdkVersion = extras.getInt("_mmessage_sdkVersion");
        app.startActivity(new Intent().setClassName(appPackage, appPackage + ".wxapi.WXEntryActivity")
                .putExtras(answer)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, PACKAGE))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
