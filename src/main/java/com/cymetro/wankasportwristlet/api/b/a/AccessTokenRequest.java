/*
 * Builds the GET that exchanges an OAuth authorization code for a WeChat access token, sending the
 * app id, app secret, code and the authorization_code grant type. It keeps the base execute, so
 * the caller gets the raw response body from the plain HttpClient with no code check.
 */
package com.cymetro.wankasportwristlet.api.b.a;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.api.base.ApiRequest;
import com.cymetro.wankasportwristlet.api.base.HttpClient.HttpMethod;
import com.cymetro.wankasportwristlet.api.base.RequestParams;

public class AccessTokenRequest extends ApiRequest {
    private String appId = AppConfig.wechatAppIdSecondary;
    private String appSecret = AppConfig.wechatAppSecret;
    private String grantType = "authorization_code";
    private String code;

    public AccessTokenRequest(final String code) {
        super(HttpMethod.GET, AppConfig.getWeChatApiUrl() + "/sns/oauth2/access_token");
        this.code = code;
    }

    @Override
    protected RequestParams buildParams() {
        return new RequestParams()
                .put("appid", appId)
                .put("secret", appSecret)
                .put("code", code)
                .put("grant_type", grantType);
    }
}
