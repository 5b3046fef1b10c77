package com.cymetro.wankasportwristlet.api.qq;

import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class QqAuthHelper {
    private static com.tencent.tauth.c qqClient;
    public synchronized static com.tencent.tauth.c getClient(){
        if(qqClient == null){
            qqClient = com.tencent.tauth.c.a("YOUR_QQ_APP_ID", App.getInstance());
            applyTokenJson(qqClient, AppSettings.getInstance().getQqHealthLoginInfo());
        }
        return qqClient;
    }

    public static void applyTokenJson(com.tencent.tauth.c client, String tokenJson) {
        if (!TextUtils.isEmpty(tokenJson)) {
            try {
                JSONObject jsonObject = new JSONObject(tokenJson);
                String accessToken = jsonObject.getString("access_token");
                String expiresIn = jsonObject.getString("expires_in");
                String openId = jsonObject.getString("openid");
                client.a(accessToken, expiresIn);
                client.a(openId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
