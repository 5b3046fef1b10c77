/*
 * Base for QQ health report calls: each instance is a POST to the given path, and execute sends
 * the buildParams result through a new QqHttpClient. The token, app id and openid come from
 * QqAuthHelper's client, and buildParams adds them with pf fixed to qzone. Subclasses call
 * super.buildParams and append their own fields.
 */
package com.cymetro.wankasportwristlet.api.qq.report;

import com.cymetro.wankasportwristlet.api.base.ApiRequest;
import com.cymetro.wankasportwristlet.api.base.HttpClient;
import com.cymetro.wankasportwristlet.api.base.HttpException;
import com.cymetro.wankasportwristlet.api.base.RequestParams;
import com.cymetro.wankasportwristlet.api.qq.QqAuthHelper;
import com.cymetro.wankasportwristlet.api.qq.QqHttpClient;

/**
 * QQ 健康数据上报请求
 */
public class QqReportRequest extends ApiRequest {
    /**
     * Field initializers run during construction, so a token obtained after this object is built
     * is not sent.
     */
    private String accessToken = QqAuthHelper.getClient().getAccessToken();//token	string	是	授权时获得
    private String consumerKey = QqAuthHelper.getClient().getAppId();//oauth_consumer_key	string	是	申请QQ登录成功后，分配给应用的appid
    private String openId = QqAuthHelper.getClient().getOpenId();

    public QqReportRequest(String path) {
        super(HttpClient.HttpMethod.POST, path);
    }


    @Override
    public String execute() throws HttpException {
        return new QqHttpClient().request(HttpClient.HttpMethod.POST, url, buildParams());
    }

    @Override
    protected RequestParams buildParams() {
        return new RequestParams()
                .put("access_token", accessToken)
                .put("oauth_consumer_key", consumerKey)
                .put("openid", openId)
                .put("pf", "qzone");
    }
}
