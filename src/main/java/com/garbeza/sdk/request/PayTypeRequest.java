/*
 * Other payment methods: registers the order with the chosen pay type and opens the returned URL
 * in whatever app handles ACTION_VIEW for it.
 */
package com.garbeza.sdk.request;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.OrderInfo;
import com.garbeza.sdk.manager.AccountManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * 其他支付方式：向服务器取订单的支付页并打开
 */
public class PayTypeRequest extends PayRequest {

    private final OrderInfo orderInfo;

    public PayTypeRequest(Activity activity, OrderInfo orderInfo, YXBListener.IPayListener listener) {
        super(activity, listener);
        this.orderInfo = orderInfo;
    }

    public void send(String payType) {
        Map<String, String> params = orderInfo.toParams();
        params.put("user_id", AccountManager.getInstance().getCurrentUserId());
        params.put("pay_type", payType);
        post("pay_type", params);
    }

    @Override
    protected void onSuccess(JSONObject data) {
        // A missing url gives an empty string; the context is the activity passed to the
        // constructor.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))));
    }
}
