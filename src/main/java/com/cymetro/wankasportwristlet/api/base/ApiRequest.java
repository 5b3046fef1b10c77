/*
 * Base for API calls: subclasses fix the method and URL in the constructor and supply buildParams.
 * execute rebuilds the params on every call and sends them through a new plain HttpClient.
 */
package com.cymetro.wankasportwristlet.api.base;

import com.cymetro.wankasportwristlet.api.base.HttpClient.HttpMethod;

public abstract class ApiRequest extends ApiBase {
    protected HttpMethod method;
    protected String url;

    public ApiRequest(HttpMethod method, String url){
        this.method = method;
        this.url = url;
    }

    public String execute() throws HttpException {
        HttpClient client = new HttpClient();
        return client.request(method, url, buildParams());
    }

    protected abstract RequestParams buildParams();
}
