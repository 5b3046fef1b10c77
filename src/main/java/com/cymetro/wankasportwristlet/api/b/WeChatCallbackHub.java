/*
 * Process-wide fan-out point for WeChat SDK callbacks. The single instance implements the SDK's
 * event-handler interface and forwards each request and response to every handler registered
 * through the inherited Observable methods. It also reads and writes the WeChat union id, which is
 * kept in AppSettings rather than in this object.
 */
package com.cymetro.wankasportwristlet.api.b;

import android.database.Observable;

import com.cymetro.wankasportwristlet.util.AppSettings;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WeChatCallbackHub extends Observable<IWXAPIEventHandler> implements IWXAPIEventHandler {
    /**
     * volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile WeChatCallbackHub instance;

    private WeChatCallbackHub(){}
    public static WeChatCallbackHub getInstance() {
        if (instance == null) {
            synchronized (WeChatCallbackHub.class) {
                if (instance == null) {
                    instance = new WeChatCallbackHub();
                }
            }
        }
        return instance;
    }

    public static String getUnionId() {
        return AppSettings.getInstance().getWeChatUnionId();
    }

    public static void setUnionId(String unionId) {
        AppSettings.getInstance().setWeChatUnionId(unionId);
    }

    @Override
    public void onReq(BaseReq event) {
        for (IWXAPIEventHandler iwxapiEventHandler : mObservers) {
            iwxapiEventHandler.onReq(event);
        }
    }

    @Override
    public void onResp(BaseResp event) {
        for (IWXAPIEventHandler iwxapiEventHandler : mObservers) {
            iwxapiEventHandler.onResp(event);
        }
    }
}
