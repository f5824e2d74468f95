/*
 * Keeps the SDK's list of saved UserInfo accounts and the current user id in memory, and mirrors
 * them to shared preferences. init must run first: it stores the Context that persist needs, loads
 * the JSON account list, and restores the current id. If no current id is stored, init instead
 * moves a single account from the older preference keys into the list through saveAccount.
 * saveAccount, insertAccount and updateAccount all end in persist, so every change to the list is
 * written straight back.
 */
package com.garbeza.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garbeza.sdk.data.model.UserInfo;
import com.garbeza.sdk.util.JsonUtils;
import com.garbeza.sdk.util.SpUtils;
import com.garbeza.sdk.util.StringUtils;

import java.util.ArrayList;

/**
 * 账号管理类
 */
public class AccountManager {

    private static volatile AccountManager instance;
    private Context context;
    private String currentUserId;
    private ArrayList<UserInfo> accounts;

    private AccountManager() {
    }

    /**
     * Lazy double-checked singleton. The empty current id and the empty list are set inside the
     * lock, so the list is non-null before any other method can reach the instance.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                    instance.currentUserId = "";
                    instance.accounts = new ArrayList<>();
                }
            }
        }
        return instance;
    }

    /**
     * Removes only the first entry whose user id matches. userInfo.getUserId() must be non-null,
     * because equals is called on it.
     */
    private void removeAccount(UserInfo userInfo) {
        for (int i = 0; i < accounts.size(); i++) {
            if (userInfo.getUserId().equals(accounts.get(i).getUserId())) {
                accounts.remove(i);
                break;
            }
        }
    }

    /**
     * Replaces the whole in-memory list with the Gson result, so any entries added earlier are
     * dropped.
     */
    private void parseAccounts(String data) {
        Gson gson = new Gson();
        accounts = gson.fromJson(data, new TypeToken<ArrayList<UserInfo>>() {
        }.getType());
    }

    /**
     * Removes all the older keys in one editor and commits synchronously. init calls this only
     * after saveAccount has already persisted the migrated account. The removed keys include two
     * that init never reads.
     */
    private void clearLegacyPrefs() {
        SharedPreferences.Editor e = SpUtils.getEditor(context);
        e.remove("yxb_lastloginname");
        e.remove("yxb_lastuid");
        e.remove("yxb_token");
        e.remove("yxb_thirdnum");
        e.remove("yxb_third_0");
        e.remove("yxb_bind");
        e.remove("yxb_email");
        e.remove("yxb_status");
        e.commit();
    }

    private String toJson() {
        return JsonUtils.toJson(accounts);
    }

    /**
     * Returns null instead of throwing when the index is negative or not below the list size.
     */
    public UserInfo getAccount(int index) {
        if (index >= 0 && index < accounts.size()) {
            return accounts.get(index);
        }
        return null;
    }

    /**
     * Returns the first account with an equal user id. Returns null when the list is empty, when
     * userId is null or empty, or when there is no match.
     */
    public UserInfo findAccount(String userId) {
        UserInfo res = null;
        if (accounts.size() > 0 && !TextUtils.isEmpty(userId)) {
            for (UserInfo u : accounts) {
                if (userId.equals(u.getUserId())) {
                    res = u;
                    break;
                }
            }
        }

        return res;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * The Context is kept for every later persist call, so this must run before any save. A stored
     * current id is restored only in memory; nothing is written back here.
     */
    public void init(Context context) {
        this.context = context;
        String json = SpUtils.get(context, "yxb_userlist", "");
        if (!StringUtils.isEmpty(json)) {
            parseAccounts(json);
        }

        String curUserId = SpUtils.get(context, "yxb_curuser", "");
        if (!StringUtils.isEmpty(curUserId)) {
            setCurrentUserId(curUserId);
        } else {
            // 取出旧版本用户
            String uid = SpUtils.get(context, "yxb_lastuid", "");
            if (!StringUtils.isEmpty(uid)) {
                // 将旧账号数据备份到新列表
                UserInfo user = new UserInfo();
                user.setUserId(uid);
                // The older email, token and login name default to empty strings, and the bind and
                // status flags default to 0, when absent.
                user.setEmail(SpUtils.get(context, "yxb_email", ""));
                user.setToken(SpUtils.get(context, "yxb_token", ""));
                user.setLoginName(SpUtils.get(context, "yxb_lastloginname", ""));
                user.setFormalBind(SpUtils.get(context, "yxb_bind", 0));
                user.setStatus(SpUtils.get(context, "yxb_status", 0));
                saveAccount(user);

                // 清除旧版本帐户数据
                clearLegacyPrefs();
            }
        }
    }

    /**
     * Sets the current id before the lookup, so the persist triggered by the insert or update also
     * stores this user as current.
     */
    public void saveAccount(UserInfo userInfo) {
        setCurrentUserId(userInfo.getUserId());
        if (null == findAccount(userInfo.getUserId())) {
            insertAccount(userInfo, 0);
        } else {
            updateAccount(userInfo);
        }
    }

    /**
     * For an unknown id the index is not used and the account is appended at the end. For a known
     * id the old entry is removed and the new object goes in at index, which must be between 0 and
     * the list size after the removal.
     */
    public void insertAccount(UserInfo userInfo, int index) {
        UserInfo old = findAccount(userInfo.getUserId());
        if (old == null) {
            accounts.add(userInfo);
        } else {
            removeAccount(old);
            accounts.add(index, userInfo);
        }
        persist();
    }

    public UserInfo getCurrentAccount() {
        return findAccount(currentUserId);
    }

    /**
     * Locates the existing position, removes that entry, then calls insertAccount. With unique
     * ids, insertAccount then finds no match and appends the object to the end. Nothing happens,
     * and nothing is persisted, when the id is not in the list.
     */
    public void updateAccount(UserInfo userInfo) {
        int index = -1;
        for (int i = 0; i < accounts.size(); i++) {
            if (userInfo.getUserId().equals(accounts.get(i).getUserId())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            removeAccount(userInfo);
            insertAccount(userInfo, index);
        }
    }

    /**
     * Changes only memory; the new id reaches preferences at the next persist.
     */
    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    /**
     * Returns the live list itself, so changes made by callers alter this manager's state without
     * being persisted.
     */
    public ArrayList<UserInfo> getAccounts() {
        return accounts;
    }

    /**
     * An empty current id and an empty list are skipped rather than written, so the values stored
     * earlier stay in preferences when the list becomes empty. The version key is rewritten on
     * every call. commit writes synchronously on the calling thread.
     */
    public void persist() {
        SharedPreferences.Editor editor = SpUtils.getEditor(context);

        if (!StringUtils.isEmpty(currentUserId)) {
            editor.putString("yxb_curuser", currentUserId);
        }
        if (accounts.size() > 0) {
            editor.putString("yxb_userlist", toJson());
        }
        editor.putString("yxb_sdkver", "1.0.0");
        editor.commit();
    }
}
