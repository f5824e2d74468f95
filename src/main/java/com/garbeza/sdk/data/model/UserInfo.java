/*
 * Account record parsed from the login reply and saved by AccountManager. When login fails,
 * LoginRequest builds an empty one that carries only the error message.
 */
package com.garbeza.sdk.data.model;

/**
 * 账号信息，由Gson保存
 */
public class UserInfo {

    private String userId;
    private String loginName;
    private String token;
    /**
     * tokenExpire has no setter, so only deserialization fills it.
     */
    private String tokenExpire;
    private String email;
    private int formalBind;
    private int status;
    private int tpOpen;
    /**
     * LoginRequest.onFail fills this from the reply's msg, and it is the only field set on the
     * object passed to loginFail.
     */
    private String errorMessage;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenExpire() {
        return tokenExpire;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFormalBind(int formalBind) {
        this.formalBind = formalBind;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTpOpen() {
        return tpOpen;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
