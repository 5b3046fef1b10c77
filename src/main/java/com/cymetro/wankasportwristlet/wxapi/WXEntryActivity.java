/*
 * Receives WeChat SDK callback intents, hands each one to the single WeChatCallbackHub instance,
 * then closes at once. The API object is created in onCreate with the secondary app id and reused
 * by onNewIntent. onNewIntent first replaces the activity's intent so that getIntent returns the
 * latest callback.
 */
package com.cymetro.wankasportwristlet.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.api.b.WeChatCallbackHub;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat 回调入口（SDK 约定为 包名.wxapi.WXEntryActivity）：把 WeChat 返回的请求与响应交给
 * WeChatCallbackHub，再由它分发给登记的页面（如 WeChatFragment），然后关闭。
 */
public class WXEntryActivity extends Activity {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wechatAppIdSecondary, false);
        wxApi.handleIntent(getIntent(), WeChatCallbackHub.getInstance());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, WeChatCallbackHub.getInstance());
        finish();
    }
}
