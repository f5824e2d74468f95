/*
 * Base for all SDK server calls. post merges the shared common parameters with the request's own,
 * sends them as a form to the base URL plus the api name through one shared OkHttp client, and
 * parses the JSON reply. Subclasses implement onSuccess and onFail and may override onError for
 * transport failures; every callback moves to the main thread through SdkManager.
 */
package com.garbeza.sdk.request;

import android.content.Context;

import com.garbeza.sdk.manager.SdkManager;
import com.garbeza.sdk.util.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求基类：公共参数与本请求的参数以表单POST到SDK服务器，
 * 回复 {"code": 0, "msg": "...", "data": {...}}，code 0 为成功；回调在主线程
 */
public abstract class BaseRequest {

    /**
     * One static client shares its connection pool and threads across every request.
     */
    private static final OkHttpClient client = new OkHttpClient();
    protected final Context context;

    protected BaseRequest(Context context) {
        this.context = context;
    }

    protected void post(String api, Map<String, String> params) {
        // The common map is copied, so request keys override common keys of the same name without
        // changing the shared map.
        Map<String, String> all = new HashMap<>(ApiConfig.getCommonParams());
        all.putAll(params);
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            // Form fields cannot hold null, so null values are sent as empty strings.
            form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        Request request = new Request.Builder().url(ApiConfig.getBaseUrl() + api).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SdkManager.getInstance().runOnMainThread(() -> onError(e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject data = json.optJSONObject("data");
                    String msg = json.optString("msg");
                    SdkManager.getInstance().runOnMainThread(() -> {
                        // A missing code counts as -1, which means failure; only an explicit 0
                        // reaches onSuccess.
                        if (json.optInt("code", -1) == 0) {
                            // An absent data object becomes an empty one, so onSuccess never
                            // receives null.
                            onSuccess(data == null ? new JSONObject() : data);
                        } else {
                            onFail(msg);
                        }
                    });
                } catch (JSONException e) {
                    // A body that cannot be parsed takes the network-failure path, so it reaches
                    // onError rather than onFail.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    protected abstract void onSuccess(JSONObject data);

    protected abstract void onFail(String msg);

    /**
     * 网络错误，默认按失败处理
     */
    protected void onError(String msg) {
        onFail(msg);
    }
}
