/*
 * Reports whether Android logging at DEBUG level is enabled for the SDK's tag.
 */
package com.garbeza.sdk.util;

import android.util.Log;

public class LogUtils {

    public static final String TAG = "YXBSDK";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
