/*
 * First step of a Google payment: registers the order with the SDK server, and only on success
 * hands the same OrderInfo to PayManager to start the store purchase. A server rejection goes to
 * payFail through PayRequest.
 */
package com.garbeza.sdk.request;

import android.app.Activity;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.OrderInfo;
import com.garbeza.sdk.manager.AccountManager;
import com.garbeza.sdk.manager.PayManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * 在SDK服务器登记订单，然后发起谷歌内购
 */
public class GooglePayRequest extends PayRequest {

    private final OrderInfo orderInfo;

    public GooglePayRequest(Activity activity, OrderInfo orderInfo, YXBListener.IPayListener listener) {
        super(activity, listener);
        this.orderInfo = orderInfo;
    }

    public void send() {
        Map<String, String> params = orderInfo.toParams();
        // user_id is added to the fresh map from toParams to identify the current account.
        params.put("user_id", AccountManager.getInstance().getCurrentUserId());
        post("google_order", params);
    }

    @Override
    protected void onSuccess(JSONObject data) {
        PayManager.getInstance().payGoogle(orderInfo);
    }
}
