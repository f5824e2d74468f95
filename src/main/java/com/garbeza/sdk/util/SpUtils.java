/*
 * Reads and edits the SDK's private preferences file. It opens the file by name on every call, so
 * callers need only a Context.
 */
package com.garbeza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的SharedPreferences，全部保存在一个文件
 */
public class SpUtils {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("yxb_sdk", Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static int get(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    /**
     * Callers must commit or apply the returned editor themselves; nothing here saves.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return sp(context).edit();
    }
}
