/*
 * Callback interfaces the game implements to receive the outcome of SDK init, login and payment;
 * each outcome arrives through one of these methods.
 */
package com.garbeza.sdk;

import com.garbeza.sdk.data.model.UserInfo;

public class YXBListener {

    public interface IInitListener {
        void initSuccess(String msg);

        void initFail(String msg);
    }

    public interface ILoginListener {
        void loginSuccess(UserInfo userInfo);

        void loginFail(UserInfo userInfo);

        void loginError();
    }

    public interface IPayListener {
        void paySuccess(String msg);

        void payFail(String msg);
    }
}
