/*
 * Public entry point the game calls, kept as one eagerly created instance that forwards every call
 * to SdkManager, where the real state lives. The game also forwards its activity's resume, pause,
 * destroy and onActivityResult calls here so the SDK can react to them.
 */
package com.garbeza.sdk;

import android.content.Context;
import android.content.Intent;

import com.garbeza.sdk.data.model.OrderInfo;
import com.garbeza.sdk.manager.SdkManager;

/**
 * SDK对外接口
 */
public class YXBSDK {

    /**
     * Created at class load, so getInstance never returns null and needs no locking.
     */
    private static final YXBSDK instance = new YXBSDK();

    public static YXBSDK getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appKey, YXBListener.IInitListener initListener) {
        SdkManager.getInstance().init(context, appId, appKey, initListener);
    }

    public void login(Context context, YXBListener.ILoginListener loginListener) {
        SdkManager.getInstance().login(context, loginListener);
    }

    public void pay(Context context, OrderInfo orderInfo, YXBListener.IPayListener payListener) {
        SdkManager.getInstance().pay(context, orderInfo, payListener);
    }

    public void onResume() {
        SdkManager.getInstance().onResume();
    }

    public void onPause() {
        SdkManager.getInstance().onPause();
    }

    public void onDestroy() {
        // onDestroy maps to release on the manager, not to a method of the same name.
        SdkManager.getInstance().release();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the manager's boolean back unchanged.
        return SdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
