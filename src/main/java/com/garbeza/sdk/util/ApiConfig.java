/*
 * Static holder for the server base URL and for the map of parameters added to every request.
 */
package com.garbeza.sdk.util;

import java.util.HashMap;
import java.util.Map;

public class ApiConfig {

    /**
     * SDK服务器地址，可由系统属性 yxb.api 指定
     */
    public static String getBaseUrl() {
        // The property is read on every call, so changing it affects later requests.
        return System.getProperty("yxb.api", "https://sdk.example/api/");
    }

    private static Map<String, String> commonParams = new HashMap<>();

    public static void setCommonParams(Map<String, String> params) {
        // Stores the given map itself, so later changes to it affect every request.
        commonParams = params;
    }

    public static Map<String, String> getCommonParams() {
        return commonParams;
    }
}
