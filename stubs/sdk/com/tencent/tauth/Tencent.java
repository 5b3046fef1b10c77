// Stand-in for the QQ Connect SDK (open_sdk, com.tencent.tauth.Tencent), which no registry serves.
// Called members only. It keeps the session (access token, expiry, open id) as the SDK does, so a
// token saved from an earlier login is applied and checked for expiry. Logging in needs the QQ app
// and the SDK's web login, which are not here: login reports an error to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class Tencent {
    /** The error code login reports: the SDK's login is not available. */
    public static final int ERROR_LOGIN_UNAVAILABLE = -6;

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
        return reportLoginUnavailable(listener);
    }

    public int login(Fragment fragment, String scope, IUiListener listener) {
        return reportLoginUnavailable(listener);
    }

    private int reportLoginUnavailable(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_LOGIN_UNAVAILABLE, "QQ login is not available", null));
        }
        return ERROR_LOGIN_UNAVAILABLE;
    }
}
