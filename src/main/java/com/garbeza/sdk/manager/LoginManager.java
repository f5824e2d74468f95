/*
 * Decides how an SDK login proceeds once the caller asks to log in. Calls with a null context or
 * listener are ignored. If SdkManager is not yet initialized, the listener gets loginError.
 * Otherwise the listener is kept, and the login takes one of three paths. With a current account
 * in AccountManager it sends an automatic login request. With no current account it opens
 * YXBMainActivity when the store is open, or else sends a visitor login request.
 */
package com.garbeza.sdk.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.request.AutoLoginRequest;
import com.garbeza.sdk.request.VisitorLoginRequest;
import com.garbeza.sdk.view.YXBMainActivity;

public class LoginManager {

    private static volatile LoginManager instance;
    private YXBListener.ILoginListener loginListener;
    private final Dialog dialog = null;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public YXBListener.ILoginListener getLoginListener() {
        return loginListener;
    }

    /**
     * A non-null context must be an Activity, because it is cast before finish is called.
     */
    public void closeDialog(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (null != context) {
            ((Activity) context).finish();
        }
    }

    /**
     * Results reach the listener through the request objects or the opened activity. Only the
     * activity path leaves it to getLoginListener for other code to fetch.
     */
    public void login(final Context context, YXBListener.ILoginListener loginListener) {
        if (loginListener == null || context == null) {
            return;
        }

        if (!SdkManager.getInstance().isInitialized()) {
            if (null != loginListener) {
                loginListener.loginError();
            }
            return;
        }

        // Stored only after the initialization check, so a rejected call keeps the previous
        // listener.
        this.loginListener = loginListener;

        //当前是否已有登录账号
        if (AccountManager.getInstance().getCurrentAccount() != null) {
            // 自动登录
            AutoLoginRequest loginRequest = new AutoLoginRequest(context, loginListener, false);
            loginRequest.send();
        } else {
            // isStoreOpen is false when no game info is loaded or when the store status is 2, so
            // in those cases the visitor login is sent.
            if (SdkManager.getInstance().isStoreOpen()) {
                Intent intent = new Intent(context, YXBMainActivity.class);
                context.startActivity(intent);
            } else {
                VisitorLoginRequest loginVisitorRequest = new VisitorLoginRequest(context, loginListener, false);
                loginVisitorRequest.send();
            }
        }
    }

    public void release() {
    }

}
