package com.cymetro.wankasportwristlet.api.b;

import android.database.Observable;

import com.cymetro.wankasportwristlet.util.AppSettings;
import com.tencent.b.b.d.a;
import com.tencent.b.b.h.b;

public class WeChatCallbackHub extends Observable<b> implements b {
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
    public void a(a event) {
        for (b iwxapiEventHandler : mObservers) {
            iwxapiEventHandler.a(event);
        }
    }

    @Override
    public void a(com.tencent.b.b.d.b event) {
        for (b iwxapiEventHandler : mObservers) {
            iwxapiEventHandler.a(event);
        }
    }
}
