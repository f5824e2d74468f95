/*
 * Guest login that sends no parameters of its own, relying on the device id among the common
 * parameters to identify the player.
 */
package com.garbeza.sdk.request;

import android.content.Context;

import com.garbeza.sdk.YXBListener;

import java.util.Collections;

/**
 * 游客登录：按设备id
 */
public class VisitorLoginRequest extends LoginRequest {

    public VisitorLoginRequest(Context context, YXBListener.ILoginListener listener, boolean fromLoginPage) {
        super(context, listener, fromLoginPage);
    }

    public void send() {
        post("visitor_login", Collections.emptyMap());
    }
}
