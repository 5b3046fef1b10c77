/*
 * Base of the notice handlers. Each instance carries a fixed code, handle runs parse then process,
 * and toMap indexes handlers by that code for dispatch.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageHandler<T> {

    public static Map<Integer, MessageHandler> toMap(MessageHandler... handlers) {
        Map<Integer, MessageHandler> map = new HashMap<Integer, MessageHandler>();
        // If two handlers share a code, the map keeps the last one passed.
        for (MessageHandler handler : handlers) {
            map.put(handler.getCode(), handler);
        }
        return map;
    }

    private int code;

    protected int getCode() {
        return code;
    }

    protected MessageHandler(int code) {
        this.code = code;
    }

    public void handle(JSONObject jObj) throws JSONException {
        // If parse throws JSONException, process is not called and the exception reaches the
        // caller.
        process(parse(jObj));
    }

    protected abstract T parse(JSONObject jObj) throws JSONException;
    protected abstract void process(T message);
}
