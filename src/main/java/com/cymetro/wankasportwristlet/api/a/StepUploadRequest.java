/*
 * Uploads a step count with its timestamp and WeChat union id by GET to the WeChat service's step
 * endpoint. It overrides execute to send through CodeMessageClient. The result is therefore the
 * message field of a code-0 reply rather than the raw body.
 */
package com.cymetro.wankasportwristlet.api.a;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.api.base.ApiRequest;
import com.cymetro.wankasportwristlet.api.base.HttpClient.HttpMethod;
import com.cymetro.wankasportwristlet.api.base.HttpException;
import com.cymetro.wankasportwristlet.api.base.RequestParams;

public class StepUploadRequest extends ApiRequest {
    private int timestamp;

    private int step;
    private String unionId;

    public StepUploadRequest(final int timestamp, final int step, final String unionId) {
        super(HttpMethod.GET, AppConfig.getWeChatServiceUrl() + "/wx/step");
        this.timestamp = timestamp;
        this.step = step;
        this.unionId = unionId;
    }

    @Override
    public String execute() throws HttpException {
        try {
            CodeMessageClient client = new CodeMessageClient();
            return client.request(method, url, buildParams());
        } catch (HttpException e) {
            // Code 3 first posts message 10002 to the main-thread handler; every error is then
            // rethrown unchanged to the caller.
            if (e.getCode() == 3) {
                App.getMainHandler().sendEmptyMessage(10002);
                throw e;
            } else {
                throw e;
            }
        }
    }

    @Override
    protected RequestParams buildParams() {
        return new RequestParams().put("timestamp", timestamp).put("step", step).put("unionid", unionId);
    }
}
