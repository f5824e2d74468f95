/*
 * Immutable store purchase that keeps the raw JSON and signature to send to the server, plus the
 * token, parsed once at construction, for consumption.
 */
package com.garbeza.sdk.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌内购订单：保留原始数据与签名供服务器校验
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // Throws JSONException on invalid JSON; a missing purchaseToken gives an empty string
        // rather than null.
        this.token = new JSONObject(originalJson).optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getToken() {
        return token;
    }
}
