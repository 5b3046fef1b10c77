/*
 * Keeps one lazily created Tencent SDK client for the app and restores a saved login into it.
 * getClient is synchronized, so the client is built, and the token JSON from AppSettings applied,
 * at most once.
 */
package com.cymetro.wankasportwristlet.api.qq;

import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class QqAuthHelper {
    private static Tencent qqClient;
    public synchronized static Tencent getClient(){
        if(qqClient == null){
            qqClient = Tencent.createInstance("YOUR_QQ_APP_ID", App.getInstance());
            applyTokenJson(qqClient, AppSettings.getInstance().getQqHealthLoginInfo());
        }
        return qqClient;
    }

    public static void applyTokenJson(Tencent client, String tokenJson) {
        if (!TextUtils.isEmpty(tokenJson)) {
            try {
                // All three keys are read before either setter runs, so a missing key throws
                // JSONException, which is printed, and leaves the client unchanged.
                JSONObject jsonObject = new JSONObject(tokenJson);
                String accessToken = jsonObject.getString("access_token");
                String expiresIn = jsonObject.getString("expires_in");
                String openId = jsonObject.getString("openid");
                client.setAccessToken(accessToken, expiresIn);
                client.setOpenId(openId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
