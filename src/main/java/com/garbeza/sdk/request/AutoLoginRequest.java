/*
 * Login that reuses the stored account's user id and token instead of credentials; success and
 * failure handling come from LoginRequest.
 */
package com.garbeza.sdk.request;

import android.content.Context;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.UserInfo;
import com.garbeza.sdk.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动登录：当前账号的用户id与token
 */
public class AutoLoginRequest extends LoginRequest {

    public AutoLoginRequest(Context context, YXBListener.ILoginListener listener, boolean fromLoginPage) {
        super(context, listener, fromLoginPage);
    }

    public void send() {
        // Requires a saved current account, because its fields are read directly.
        UserInfo account = AccountManager.getInstance().getCurrentAccount();
        Map<String, String> params = new HashMap<>();
        params.put("user_id", account.getUserId());
        params.put("token", account.getToken());
        post("auto_login", params);
    }
}
