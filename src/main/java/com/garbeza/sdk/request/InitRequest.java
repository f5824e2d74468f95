/*
 * Init call: sends the app key, stores the returned GameInfo in SdkManager, then reports success
 * with the device id as the message, or reports the server's msg on failure.
 */
package com.garbeza.sdk.request;

import android.app.Activity;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.GameInfo;
import com.garbeza.sdk.manager.SdkManager;
import com.garbeza.sdk.util.ApiConfig;
import com.garbeza.sdk.util.JsonUtils;

import org.json.JSONObject;

import java.util.Collections;

public class InitRequest extends BaseRequest {

    private final YXBListener.IInitListener listener;

    public InitRequest(Activity activity, YXBListener.IInitListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void send() {
        post("init", Collections.singletonMap("app_key", SdkManager.getInstance().getAppKey()));
    }

    @Override
    protected void onSuccess(JSONObject data) {
        SdkManager.getInstance().setGameInfo(JsonUtils.fromJson(data.toString(), GameInfo.class));
        // Reads the device id from the shared common parameters; if none were set, the default
        // empty map gives null.
        listener.initSuccess(ApiConfig.getCommonParams().get("device_id"));
    }

    @Override
    protected void onFail(String msg) {
        listener.initFail(msg);
    }
}
