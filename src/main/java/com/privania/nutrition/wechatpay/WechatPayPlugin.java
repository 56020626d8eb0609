/*
 * Gives the web layer two WeChat calls: one reports whether WeChat is installed, and the other
 * builds a PayReq from the call options and sends it through the SDK. A successful pay does not
 * answer at once; it parks the call in pendingPay, and that call is settled only when
 * handlePayResp is later given the SDK response. Both methods share one IWXAPI that ensureApi
 * caches, keyed by the last registered app id. load stores the instance statically so code without
 * a plugin reference can hand responses back.
 */
package com.privania.nutrition.wechatpay;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {

    /**
     * Overwritten on each load, so it points at the most recently loaded plugin.
     */
    private static WechatPayPlugin instance;
    private IWXAPI api;
    private String lastAppId;
    /**
     * Holds a single call, so a second pay made before a response replaces the first one.
     */
    private PluginCall pendingPay;

    @Override
    public void load() {
        instance = this;
    }

    public static WechatPayPlugin instance() {
        return instance;
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        // Falls back to the last registered app id; with neither, ensureApi yields null on first
        // use and installed is false.
        String appId = call.getString("appId", lastAppId);
        IWXAPI wxApi = ensureApi(getContext(), appId);
        JSObject res = new JSObject();
        res.put("installed", wxApi != null && wxApi.isWXAppInstalled());
        call.resolve(res);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        String appId = call.getString("appId");
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String defaultPackage = "Sign=WXPay";
        String packageValue = call.getString("packageValue", defaultPackage);
        String sign = call.getString("sign");
        // All six of these options must be present, while packageValue may be left out.
        if (appId != null && partnerId != null && prepayId != null && nonceStr != null && timeStamp != null
                && sign != null) {
            IWXAPI wxApi = ensureApi(getContext(), appId);
            if (wxApi != null && wxApi.isWXAppInstalled()) {
                // The call is settled later from handlePayResp
                this.pendingPay = call;
                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = partnerId;
                req.prepayId = prepayId;
                req.nonceStr = nonceStr;
                req.timeStamp = timeStamp;
                // An empty packageValue is also replaced, so the request always carries
                // "Sign=WXPay" unless a non-empty value was given.
                req.packageValue = packageValue != null && !packageValue.isEmpty() ? packageValue : defaultPackage;
                req.sign = sign;
                // A false return means the request did not go out, so pendingPay is cleared first
                // and a later response cannot settle this rejected call.
                if (!wxApi.sendReq(req)) {
                    this.pendingPay = null;
                    call.reject("\u65e0\u6cd5\u62c9\u8d77\u5fae\u4fe1\u652f\u4ed8");
                }
                return;
            }
            call.reject("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1");
            return;
        }
        call.reject("\u5fae\u4fe1\u652f\u4ed8\u53c2\u6570\u4e0d\u5b8c\u6574");
    }

    public void handlePayResp(BaseResp resp) {
        PluginCall call = this.pendingPay;
        // Cleared before any check, so each response consumes the pending call at most once, even
        // when it rejects.
        this.pendingPay = null;
        if (call != null && !call.isReleased()) {
            if (resp == null) {
                call.reject("\u5fae\u4fe1\u652f\u4ed8\u65e0\u7ed3\u679c");
                return;
            }
            // A response of any other command type still rejects the pending pay call.
            if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
                call.reject("\u975e\u5fae\u4fe1\u652f\u4ed8\u56de\u8c03");
                return;
            }
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                JSObject res = new JSObject();
                res.put("code", 0);
                call.resolve(res);
                return;
            }
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // The second argument gives JavaScript a "cancel" code to tell a user cancel apart
                // from a failure.
                call.reject("\u5df2\u53d6\u6d88\u652f\u4ed8", "cancel");
                return;
            }
            call.reject(resp.errStr != null && !resp.errStr.isEmpty() ? resp.errStr
                    : "\u5fae\u4fe1\u652f\u4ed8\u5931\u8d25");
        }
    }

    // Recreates and registers the API when the app id changes; otherwise returns the cached one
    private IWXAPI ensureApi(Context context, String appId) {
        if (appId != null && !appId.isEmpty()) {
            // For example, ids "A" then "A" reuse the cached API, while "A" then "B" create and
            // register a new one for "B".
            if (api == null || !appId.equals(this.lastAppId)) {
                api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
                api.registerApp(appId);
                this.lastAppId = appId;
            }
            return api;
        }
        // A null or empty id returns whatever is cached, which is null before any registration.
        return api;
    }

    public IWXAPI api() {
        return api;
    }
}
