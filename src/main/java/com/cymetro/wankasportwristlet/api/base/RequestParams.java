/*
 * Collects parameters in an insertion-ordered map that put fills and toQueryString (also used by
 * toString) turns into the encoded string; get reads single values back.
 */
package com.cymetro.wankasportwristlet.api.base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP 请求参数，按加入顺序编码为 a=1&amp;b=2（UTF-8 URL 编码）。put 可链式调用；
 * 值为 null 或键为空的参数不发送（可选字段未赋值时即为 null）。
 */
public class RequestParams {

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    /**
     * A repeated key replaces its value but keeps its first position, so
     * put("a",1).put("b",2).put("a",3) gives a=3&b=2.
     */
    public RequestParams put(String key, Object value) {
        if (key != null && key.length() > 0 && value != null) {
            params.put(key, value);
        }
        return this;
    }

    public Object get(String key) {
        return params.get(key);
    }

    /**
     * Values go through String.valueOf, and a RequestParams with no parameters gives an empty
     * string.
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        return sb.toString();
    }

    /**
     * URLEncoder turns a space into + and a non-ASCII character into its UTF-8 bytes as %XX
     * escapes.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toQueryString();
    }
}
