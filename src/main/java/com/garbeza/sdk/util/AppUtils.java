/*
 * Builds the common request parameters: app id, package name, app version and a device id. The
 * device id is generated once and stored in preferences, so the same id is sent on every launch.
 */
package com.garbeza.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garbeza.sdk.manager.SdkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppUtils {

    /**
     * 每个请求都带的参数：app id、包名、版本与设备id（首次生成后保存）
     */
    public static Map<String, String> getCommonParams(Context context) {
        String deviceId = SpUtils.get(context, "yxb_device_id", "");
        // On first run the stored value is empty, so a random UUID is created and committed before
        // it is used.
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SpUtils.getEditor(context).putString("yxb_device_id", deviceId).commit();
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", SdkManager.getInstance().getAppId());
        params.put("package", context.getPackageName());
        params.put("device_id", deviceId);
        try {
            params.put("version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version rather than a missing key.
            params.put("version", "");
        }
        return params;
    }
}
