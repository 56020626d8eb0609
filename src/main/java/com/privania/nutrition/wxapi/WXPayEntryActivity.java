/*
 * Receives the pay result that WeChat delivers by starting this activity, passes the intent to the
 * plugin's WeChat API, which calls back onResp with the response, and then closes. If the plugin
 * or its API is not yet set up, the intent is dropped unread.
 */
package com.privania.nutrition.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.privania.nutrition.wechatpay.WechatPayPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with its pay result.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatPayPlugin plugin = WechatPayPlugin.instance();
        if (plugin != null && plugin.api() != null) {
            plugin.api().handleIntent(getIntent(), this);
        }
        // Finishes in every case, since the activity sets no layout and only relays the result.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatPayPlugin.instance().handlePayResp(resp);
    }
}
