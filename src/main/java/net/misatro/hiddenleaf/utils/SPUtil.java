/*
 * Keeps a per-install player id in the app's own preferences file, separate from the SDK's file.
 */
package net.misatro.hiddenleaf.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SPUtil {

    /**
     * 未接入SDK时的玩家id：本次安装首次生成后保存
     */
    public static String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("hiddenleaf", Context.MODE_PRIVATE);
        String userId = sp.getString("user_id", null);
        if (userId == null) {
            // A random UUID minus its four hyphens leaves 32 hex characters. The value is returned
            // at once, while apply writes it later.
            userId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("user_id", userId).apply();
        }
        return userId;
    }
}
