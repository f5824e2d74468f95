/*
 * Sends role data to the SDK server through SdkManager, and logs signup, login, level-up and
 * purchase as AppsFlyer in-app events with the library's standard event and parameter names. Every
 * event helper builds a fresh map and ends in trackEvent, so only one call site reaches
 * AppsFlyerLib.
 */
package com.garbeza.sdk;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.garbeza.sdk.data.model.RoleInfo;
import com.garbeza.sdk.manager.SdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 角色数据上报与AppsFlyer事件统计
 */
public class YXBTrackUtil {

    /**
     * Unlike the other methods, this logs no AppsFlyer event; it hands the role to the manager for
     * submission to the server.
     */
    public static void trackRole(Context context, RoleInfo roleInfo) {
        SdkManager.getInstance().submitRoleInfo(context, roleInfo);
    }

    public static void trackSignup(Context context) {
        // Registration carries no parameters, so an empty map is sent with the event.
        trackEvent(context, AFInAppEventType.COMPLETE_REGISTRATION, new HashMap<>());
    }

    public static void trackLogin(Context context, String level) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.LEVEL, level);
        trackEvent(context, AFInAppEventType.LOGIN, values);
    }

    public static void trackLevelup(Context context, String level) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.LEVEL, level);
        trackEvent(context, AFInAppEventType.LEVEL_ACHIEVED, values);
    }

    public static void trackPurchase(Context context, String revenue, String currency, String orderId) {
        Map<String, Object> values = new HashMap<>();
        // Revenue goes in as the caller's string, not parsed into a number; currency and order id
        // are also passed through as given.
        values.put(AFInAppEventParameterName.REVENUE, revenue);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.ORDER_ID, orderId);
        trackEvent(context, AFInAppEventType.PURCHASE, values);
    }

    public static void trackEvent(Context context, String name, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(context, name, values);
    }
}
