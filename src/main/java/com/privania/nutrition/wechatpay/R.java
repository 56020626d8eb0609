package com.privania.nutrition.wechatpay;

public final class R {
    private R() {
    }
}
