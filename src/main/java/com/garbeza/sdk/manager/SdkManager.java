/*
 * Serves as the SDK's main entry point and holds global state. init checks its arguments, sets the
 * common request parameters and sends InitRequest. On success it marks the SDK initialized and
 * loads AccountManager. login passes LoginManager an internal listener. On success that listener
 * records the user id, sets loggedIn, shows the floating widget when enabled, sets the AppsFlyer
 * customer user id, forwards the result to the caller, and starts payment setup on the first
 * success. pay and submitRoleInfo do nothing unless both initialized and loggedIn are true.
 * release clears both flags, so the next successful login starts payment setup again.
 */
package com.garbeza.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.GameInfo;
import com.garbeza.sdk.data.model.OrderInfo;
import com.garbeza.sdk.data.model.RoleInfo;
import com.garbeza.sdk.data.model.UserInfo;
import com.garbeza.sdk.floating.FloatingWidget;
import com.garbeza.sdk.request.InitRequest;
import com.garbeza.sdk.request.RoleInfoRequest;
import com.garbeza.sdk.util.ApiConfig;
import com.garbeza.sdk.util.AppUtils;
import com.garbeza.sdk.util.StringUtils;

import java.util.Map;

/**
 * SDK总管理类
 */
public class SdkManager {

    private static volatile SdkManager instance;
    public Activity activity;
    private String appId;
    private String appKey;
    private GameInfo gameInfo;
    private RoleInfo roleInfo;
    private Map<String, Object> extraParams;
    private FloatingWidget floatingWidget;
    private boolean initialized;
    private boolean loggedIn;
    private String userId;
    private YXBListener.ILoginListener loginListener;
    /**
     * Built on the main looper at construction, so posted work runs on the UI thread whichever
     * thread calls runOnMainThread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());  // 主线程Message处理器

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The caller's listener is kept here, and LoginManager gets the internal listener instead, so
     * this class sees every result before the caller does.
     */
    public void login(Context context, YXBListener.ILoginListener loginListener) {
        this.loginListener = loginListener;
        LoginManager.getInstance().login(context, internalLoginListener);
    }

    private final YXBListener.ILoginListener internalLoginListener = new YXBListener.ILoginListener() {
        @Override
        public void loginSuccess(UserInfo userInfo) {
            // A null user on success does nothing, and the caller's listener is not called.
            if (null != userInfo) {
                userId = userInfo.getUserId();
                // Captured before loggedIn is set, so only the first successful login after init
                // starts payment setup.
                boolean shouldInitPay = !loggedIn;
                loggedIn = true;
                if (isAssistOpen()) {
                    // The widget is created and shown only once; later logins reuse the existing
                    // one.
                    if (floatingWidget == null) {
                        floatingWidget = new FloatingWidget(activity);
                        floatingWidget.show();
                    }
                }
                AppsFlyerLib.getInstance().setCustomerUserId(userId);

                if (null != loginListener) {
                    loginListener.loginSuccess(userInfo);
                }

                // 首次登录成功时初始化支付
                if (shouldInitPay) {
                    // Runs on a new thread, and the game Activity stored by init is the context
                    // passed.
                    new Thread(() -> PayManager.getInstance().init(activity)).start();
                }
            }
        }

        @Override
        public void loginFail(UserInfo userInfo) {
            if (null != loginListener) {
                loginListener.loginFail(userInfo);
            }
        }

        @Override
        public void loginError() {
            if (null != loginListener) {
                loginListener.loginError();
            }
        }
    };

    public void pay(Context context, OrderInfo orderInfo, YXBListener.IPayListener payListener) {
        // Returns silently before init has succeeded or before the first successful login; the
        // listener is not called.
        if (!initialized || !loggedIn) {
            return;
        }
        PayManager.getInstance().pay(context, orderInfo, payListener);
    }

    /**
     * 提交角色信息
     *
     * @param roleInfo 角色信息
     */
    public void submitRoleInfo(Context context, RoleInfo roleInfo) {
        if (!initialized || !loggedIn || roleInfo == null) {
            return;
        }

        // Kept so getRoleInfo returns the last role submitted while logged in.
        this.roleInfo = roleInfo;
        RoleInfoRequest roleInfoRequest = new RoleInfoRequest(context);
        roleInfoRequest.submit(roleInfo.getRoleId(),
                roleInfo.getRoleName(),
                roleInfo.getZoneId(),
                roleInfo.getZoneName(),
                roleInfo.getRoleLevel(),
                roleInfo.getRoleVipLevel());
    }

    public void init(Context context, String _appId, String _appKey,
                     YXBListener.IInitListener initListener) {
        // A repeated call reports success with an empty message and sends no new request.
        if (initialized) {
            if (null != initListener) {
                initListener.initSuccess("");
            }
            return;
        }
        // Fails only when context is null or both id and key are empty; one non-empty value is
        // enough.
        if (context == null || (StringUtils.isEmpty(_appId) && StringUtils.isEmpty(_appKey))) {
            if (null != initListener) {
                initListener.initFail("context is null or appid / appkey is empty");
            }
        } else {
            // The context must be an Activity, because it is cast here.
            activity = (Activity) context;
            appId = _appId;
            appKey = _appKey;

            ApiConfig.setCommonParams(AppUtils.getCommonParams(context));

            InitRequest initializer = new InitRequest(activity, new YXBListener.IInitListener() {
                @Override
                public void initSuccess(String msg) {
                    // The flag is set, and accounts are loaded from preferences, before the
                    // caller's success callback runs. That callback always receives an empty
                    // message rather than the server's.
                    initialized = true;
                    AccountManager.getInstance().init(activity);
                    if (null != initListener) {
                        initListener.initSuccess("");
                    }
                }

                @Override
                public void initFail(String msg) {
                    if (null != initListener) {
                        initListener.initFail(msg);
                    }
                }
            });
            initializer.send();
        }
    }

    /**
     * App启动接口
     */
    public void onAppStart() {
    }

    /**
     * 退出SDK时调用
     */
    public void release() {
        // LoginManager release and the widget teardown happen only when initialized. Clearing
        // loggedIn means the next successful login triggers payment setup again.
        if (initialized) {
            LoginManager.getInstance().release();
            if (floatingWidget != null) {
                floatingWidget.destroy();
                floatingWidget = null;
            }
            initialized = false;
            loggedIn = false;
        }
        // Runs even when the SDK was never initialized.
        PayManager.getInstance().release();
        // The memory cache is cleared only when the image loader was set up, avoiding a call on an
        // uninitialized instance.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    /**
     * 主Activity的onPause
     */
    public void onPause() {
        // Hides the widget while the main Activity is paused; onResume shows it again under the
        // same checks.
        if (!initialized || null == activity) return;

        if (floatingWidget != null) {
            floatingWidget.hide();
        }
    }

    /**
     * 主Activity的onResume
     */
    public void onResume() {
        if (!initialized || null == activity) return;
        if (floatingWidget != null) {
            floatingWidget.show();
        }
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public void runOnMainThread(Runnable action) {
        // mainHandler is assigned at construction and never reassigned here, so in practice the
        // post branch is taken.
        if (null != mainHandler) {
            mainHandler.post(action);
        } else if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * 获取初始化传入的App Key
     *
     * @return App Key
     */
    public String getAppKey() {
        return appKey;
    }

    public void setExtraParams(Map<String, Object> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * 获取额外信息
     *
     * @return 额外信息
     */
    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    /**
     * Any status other than 2 counts as open. For example, 0 and 1 both return true.
     */
    public boolean isStoreOpen() {
        if (null == gameInfo) {
            return false;
        }
        int storeStatus = gameInfo.getStoreStatus();
        if (2 == storeStatus) {
            return false;
        } else {
            return true;
        }
    }

    //是否开启悬浮窗
    public boolean isAssistOpen() {
        if (null == gameInfo) {
            return false;
        }
        //小助手开关
        int assist = gameInfo.getAssativeOpen();
        int storeStatus = gameInfo.getStoreStatus();
        // Both conditions must hold: with assist 1 and store status 2 the result is false.
        if (1 == assist && 2 != storeStatus) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates to PayManager, which returns false once billing has been released.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return PayManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * For example, store status 1 with a support mail set returns true. Status 2, or an empty
     * mail, returns false.
     */
    public boolean needsExtraVerify() {
        //没有游戏信息，参数默认为true
        if (null == gameInfo) {
            return true;
        }

        //商店状态不为2且配置了客服邮箱时返回true
        if (2 != gameInfo.getStoreStatus() &&
                !StringUtils.isEmpty(gameInfo.getSupportMail())) {
            return true;
        } else {
            return false;
        }
    }

}
