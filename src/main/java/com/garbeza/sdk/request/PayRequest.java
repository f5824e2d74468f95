/*
 * Base for payment requests; it holds an optional pay listener and turns any server or network
 * failure into payFail when a listener is set.
 */
package com.garbeza.sdk.request;

import android.content.Context;

import com.garbeza.sdk.YXBListener;

/**
 * 支付类请求：失败时通知支付回调（若有）
 */
public abstract class PayRequest extends BaseRequest {

    protected final YXBListener.IPayListener listener;

    protected PayRequest(Context context, YXBListener.IPayListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onFail(String msg) {
        if (listener != null) {
            listener.payFail(msg);
        }
    }
}
