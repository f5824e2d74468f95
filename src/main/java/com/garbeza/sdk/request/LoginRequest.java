/*
 * Shared handling for every login variant: a successful reply is parsed into UserInfo and saved as
 * the account before the game's loginSuccess runs. When the login page started the request, the
 * dialog closes afterwards. Server rejections and transport errors reach different listener
 * methods.
 */
package com.garbeza.sdk.request;

import android.content.Context;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.UserInfo;
import com.garbeza.sdk.manager.AccountManager;
import com.garbeza.sdk.manager.LoginManager;
import com.garbeza.sdk.util.JsonUtils;

import org.json.JSONObject;

/**
 * 登录请求：成功时保存账号；由登录页发起时成功后关闭登录页
 */
public abstract class LoginRequest extends BaseRequest {

    private final YXBListener.ILoginListener listener;
    private final boolean fromLoginPage;

    protected LoginRequest(Context context, YXBListener.ILoginListener listener, boolean fromLoginPage) {
        super(context);
        this.listener = listener;
        this.fromLoginPage = fromLoginPage;
    }

    @Override
    protected void onSuccess(JSONObject data) {
        UserInfo userInfo = JsonUtils.fromJson(data.toString(), UserInfo.class);
        AccountManager.getInstance().saveAccount(userInfo);
        listener.loginSuccess(userInfo);
        if (fromLoginPage) {
            LoginManager.getInstance().closeDialog(context);
        }
    }

    @Override
    protected void onFail(String msg) {
        // A new UserInfo carries only the server msg, so loginFail always gets a non-null object.
        UserInfo userInfo = new UserInfo();
        userInfo.setErrorMessage(msg);
        listener.loginFail(userInfo);
    }

    @Override
    protected void onError(String msg) {
        // Overrides the default, so network and parse failures call loginError instead of
        // loginFail.
        listener.loginError();
    }
}
