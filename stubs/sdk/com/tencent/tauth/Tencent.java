// Stand-in for the QQ Connect SDK (open_sdk, com.tencent.tauth.Tencent), which no registry serves.
// Called members only. It keeps the session (access token, expiry, open id) as the SDK does, so a
// token saved from an earlier login is applied and checked for expiry. QQ's sign-in is not rebuilt:
// login completes at once for the QQ account of this phone, with the response QQ's login gives
// (openid, access_token, expires_in). The token carries what QQ's open API checks it by: the app
// id, the open id and the end of its life (seconds), then a random part: appId.openId.expiry.nonce.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    /** The life of a token QQ's login gives, in seconds (90 days). */
    public static final long TOKEN_LIFE = 90L * 24 * 3600;

    /** The QQ account signed in on this phone, as the app's open id: one per process. */
    private static final String ACCOUNT = UUID.randomUUID().toString().replace("-", "").toUpperCase();

    private final String appId;
    private String accessToken;
    private String openId;
    /** Expiry of the access token, System.currentTimeMillis() based; 0 when none is set. */
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    /**
     * @param expiresIn the token's life in seconds, as the login response gives it
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn.trim());
        } catch (RuntimeException e) {
            seconds = 0;
        }
        this.expiresAt = System.currentTimeMillis() + seconds * 1000L;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && accessToken.length() > 0 && openId != null && openId.length() > 0
                && System.currentTimeMillis() < expiresAt;
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAt = 0;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        return login(listener);
    }

    public int login(Fragment fragment, String scope, IUiListener listener) {
        return login(listener);
    }

    /** Answers the listener on the main thread, as the SDK does once QQ's login screen returns. */
    private int login(final IUiListener listener) {
        long expiry = System.currentTimeMillis() / 1000 + TOKEN_LIFE;
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0).put("openid", ACCOUNT).put("expires_in", TOKEN_LIFE).put("access_token",
                    appId + "." + ACCOUNT + "." + expiry + "." + UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }
}
