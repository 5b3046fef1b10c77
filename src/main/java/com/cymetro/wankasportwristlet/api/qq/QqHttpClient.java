/*
 * Wraps the plain HTTP client for QQ endpoints that reply with a JSON object of an integer ret and
 * a msg string. ret 0 returns msg. Any other ret, or unparseable JSON, throws QQException, so its
 * code_qq message lookup applies.
 */
package com.cymetro.wankasportwristlet.api.qq;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.api.base.HttpClient;
import com.cymetro.wankasportwristlet.api.base.HttpClient.HttpMethod;
import com.cymetro.wankasportwristlet.api.base.HttpException;
import com.cymetro.wankasportwristlet.api.base.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class QqHttpClient extends HttpClient {
    @Override
    public String request(HttpMethod method, String url, RequestParams params) throws HttpException {
        String response = super.request(method, url, params);
        JSONObject responseJson;
        try {
            responseJson = new JSONObject(response);
            int ret = responseJson.getInt("ret");
            String msg = responseJson.getString("msg");
            if (ret == 0) {
                return msg;
            } else {
                // ret -23 also posts message 10001 to the main-thread handler before the exception
                // is thrown.
                if (ret == -23) {
                    App.getMainHandler().sendEmptyMessage(10001);
                }
                throw new QQException(ret, msg);
            }
        } catch (JSONException e) {
            throw new QQException(e, 1234562);
        }
    }
}
