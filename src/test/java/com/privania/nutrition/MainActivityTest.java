/*
 * Robolectric tests that drive the WechatPay plugin through the Capacitor bridge the way the web
 * page would. Each test posts a JSON message to the androidBridge JavaScript interface and reads
 * back the last JavaScript the bridge evaluated in the WebView as the answer. Every test starts a
 * fresh MainActivity. WeChatApp mimics WeChat by installing a fake package and answering a pay
 * request, which starts WXPayEntryActivity. A pay call stays open until that answer arrives, so
 * send returns null for it and a later answer() reads the settled result.
 */
package com.privania.nutrition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.privania.nutrition.wechatpay.WechatPayPlugin;
import com.privania.nutrition.wxapi.WXPayEntryActivity;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Single quotes keep the JSON readable here; send turns every quote into a double quote before
     * posting.
     */
    private static final String PAY = "{'appId':'wx1','partnerId':'p','prepayId':'pre','nonceStr':'n','timeStamp':'1','sign':'s'}";
    private final Application app = RuntimeEnvironment.getApplication();
    private Bridge bridge;

    @Before
    public void start() {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    // Returns the JavaScript that answers, null while the call waits
    private String send(String method, String options) throws InterruptedException {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                ("{'type':'message','callbackId':'1','pluginId':'WechatPay','methodName':'" + method
                        + "','options':" + options + "}").replace('\'', '"'));
        // Queuing a countdown on the bridge after the posted message, and waiting for it, means
        // the plugin call has been handled before the main looper is drained.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await();
        return answer();
    }

    private String answer() {
        // The bridge's reply reaches the WebView through the main looper, so the looper is idled
        // before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    private String pay(int errCode, String errStr) throws Exception {
        send("pay", PAY);
        // WeChatApp.answer consumes the started pay intent and returns the intent for
        // WXPayEntryActivity, which hands the result to the plugin.
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChatApp.answer(app, errCode, errStr)).setup();
        return answer();
    }

    @Test
    public void startLoadsTheAppAndRegistersWechatPay() {
        assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertSame(WechatPayPlugin.instance(), bridge.getPlugin("WechatPay").getInstance());
    }

    @Test
    public void isInstalledNeedsWeChatAndAnAppId() throws Exception {
        WeChatApp.install(app);
        // With WeChat installed, the answer is still false without an appId and only true once one
        // is given.
        assertTrue(send("isInstalled", "{}").contains("\"installed\":false"));
        assertTrue(send("isInstalled", "{'appId':'wx1'}").contains("\"installed\":true"));
        // Removing the package makes the check fail again.
        shadowOf(app.getPackageManager()).deletePackage("com.tencent.mm");
        assertTrue(send("isInstalled", "{}").contains("\"installed\":false"));
    }

    @Test
    public void paySendsThePayReqAndWaits() throws Exception {
        WeChatApp.install(app);
        // Null means the pay call is still pending. The PayReq is rebuilt from the extras of the
        // activity the plugin started.
        assertNull(send("pay", PAY));
        PayReq req = new PayReq();
        req.fromBundle(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("pre", req.prepayId);
        // PAY has no package field, so the plugin fills this value in itself.
        assertEquals("Sign=WXPay", req.packageValue);
    }

    @Test
    public void payRejectsMissingFieldsAndMissingWeChat() throws Exception {
        // Nothing is installed in this test, so missing fields are reported first. With all fields
        // present, the call fails with a different message.
        assertTrue(send("pay", "{'appId':'wx1'}").contains("\u5fae\u4fe1\u652f\u4ed8\u53c2\u6570\u4e0d\u5b8c\u6574"));
        assertTrue(send("pay", PAY).contains("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1"));
    }

    @Test
    public void payResultSettlesThePayCall() throws Exception {
        WeChatApp.install(app);
        // Each pay opens a new call. An errCode of 0 resolves with code 0, and -2 gives a cancel
        // code. For -1, errStr is passed through as the message, or a fixed message is used when
        // errStr is null.
        assertTrue(pay(0, null).contains("\"success\":true,\"data\":{\"code\":0}"));
        assertTrue(pay(-2, null).contains("\"code\":\"cancel\""));
        assertTrue(pay(-1, "declined").contains("\"message\":\"declined\""));
        assertTrue(pay(-1, null).contains("\u5fae\u4fe1\u652f\u4ed8\u5931\u8d25"));
    }

    @Test
    public void onlyAPayResponseSettlesThePayCallAndOnlyOnce() throws Exception {
        WeChatApp.install(app);
        send("pay", PAY);
        // A login response rather than a pay response still settles the pending call with an
        // error.
        WechatPayPlugin.instance().handlePayResp(new SendAuth.Resp());
        assertTrue(answer().contains("\u975e\u5fae\u4fe1\u652f\u4ed8\u56de\u8c03"));
        // No call is left open, so this PayResp produces no new script and the earlier error is
        // still the last one evaluated.
        WechatPayPlugin.instance().handlePayResp(new PayResp());
        assertTrue(answer().contains("\u975e\u5fae\u4fe1\u652f\u4ed8\u56de\u8c03"));
    }
}
