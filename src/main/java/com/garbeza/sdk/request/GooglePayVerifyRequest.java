/*
 * Sends a completed store purchase's raw data and signature to the server. Once the server accepts
 * it, the purchase is consumed and the game's listener gets the order_id from the reply.
 */
package com.garbeza.sdk.request;

import android.app.Activity;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.manager.PayManager;
import com.garbeza.sdk.pay.Purchase;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器校验谷歌订单，通过后消耗
 */
public class GooglePayVerifyRequest extends PayRequest {

    private final Purchase purchase;

    public GooglePayVerifyRequest(Activity activity, Purchase purchase, YXBListener.IPayListener listener) {
        super(activity, listener);
        this.purchase = purchase;
    }

    public void send() {
        Map<String, String> params = new HashMap<>();
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        post("google_verify", params);
    }

    @Override
    protected void onSuccess(JSONObject data) {
        // Consumption starts before paySuccess and runs even when no listener was given.
        PayManager.getInstance().consumePurchase(purchase);
        if (listener != null) {
            listener.paySuccess(data.optString("order_id"));
        }
    }
}
