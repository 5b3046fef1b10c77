/*
 * Asks the WeChat service for a user's subscription state by GET, with the union id as the only
 * parameter. The base execute returns the raw response body.
 */
package com.cymetro.wankasportwristlet.api.b.a;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.api.base.ApiRequest;
import com.cymetro.wankasportwristlet.api.base.HttpClient.HttpMethod;
import com.cymetro.wankasportwristlet.api.base.RequestParams;

public class SubscribeStateRequest extends ApiRequest {
    private String unionId;

    public SubscribeStateRequest(String unionId) {
        super(HttpMethod.GET, AppConfig.getWeChatServiceUrl() + "/wx/subscribeState");
        this.unionId = unionId;
    }

    @Override
    protected RequestParams buildParams() {
        return new RequestParams().put("unionid", unionId);
    }
}
