/*
 * Reports the current user's role to the server. Success is ignored, and failures, including
 * network errors through the default onError, are only logged.
 */
package com.garbeza.sdk.request;

import android.content.Context;
import android.util.Log;

import com.garbeza.sdk.manager.AccountManager;
import com.garbeza.sdk.util.LogUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交当前用户的角色信息
 */
public class RoleInfoRequest extends BaseRequest {

    public RoleInfoRequest(Context context) {
        super(context);
    }

    /**
     * The parameter order puts zone name before role level, unlike the RoleInfo constructor.
     */
    public void submit(String roleId, String roleName, String zoneId, String zoneName,
                       String roleLevel, String roleVipLevel) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", AccountManager.getInstance().getCurrentUserId());
        params.put("role_id", roleId);
        params.put("role_name", roleName);
        params.put("zone_id", zoneId);
        params.put("zone_name", zoneName);
        params.put("role_level", roleLevel);
        params.put("role_vip_level", roleVipLevel);
        post("role", params);
    }

    /**
     * Nothing to do on success; the reply's data is discarded.
     */
    @Override
    protected void onSuccess(JSONObject data) {
    }

    @Override
    protected void onFail(String msg) {
        Log.w(LogUtils.TAG, "role info: " + msg);
    }
}
