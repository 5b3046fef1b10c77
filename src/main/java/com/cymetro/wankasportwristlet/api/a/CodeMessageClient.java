/*
 * Wraps the plain HTTP client for services that answer with a JSON object holding an integer code
 * and a message string. Code 0 means success, and the message text becomes the result. Any other
 * code, or a body that isn't such an object, ends in an HttpException.
 */
package com.cymetro.wankasportwristlet.api.a;

import com.cymetro.wankasportwristlet.api.base.HttpClient;
import com.cymetro.wankasportwristlet.api.base.HttpClient.HttpMethod;
import com.cymetro.wankasportwristlet.api.base.HttpException;
import com.cymetro.wankasportwristlet.api.base.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeMessageClient extends HttpClient {
    @Override
    public String request(HttpMethod method, String url, RequestParams params) throws HttpException {
        String response = super.request(method, url, params);
        JSONObject responseJson;
        try {
            responseJson = new JSONObject(response);
            // A missing or mistyped code or message field also lands in the JSONException catch,
            // because getInt and getString throw it too.
            int code = responseJson.getInt("code");
            String message = responseJson.getString("message");
            if (code != 0) {
                throw new HttpException(code, message);
            }
            return message;
        } catch (JSONException e) {
            throw new HttpException(e, 1234562);
        }
    }
}
