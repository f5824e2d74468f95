/*
 * Runs the payment side of the SDK. pay picks one of three routes: a payment-type selection
 * screen, Google in-app billing through BillingHelper, or a server request keyed by a payment
 * code. init sets up billing asynchronously. Once setup succeeds, it registers a receiver for
 * purchase-update broadcasts and queries the inventory. Purchases coming from that query, from the
 * purchase flow or from a broadcast all go through processPurchase, which sends a verification
 * request. orderInfo, payListener and activity are shared across these calls, and failures reach
 * the listener stored by pay through notifyResult. release nulls billingHelper, and each billing
 * callback checks for that and then does nothing.
 */
package com.garbeza.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.hjq.toast.ToastUtils;
import com.garbeza.sdk.R;
import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.GameInfo;
import com.garbeza.sdk.data.model.OrderInfo;
import com.garbeza.sdk.pay.BillingHelper;
import com.garbeza.sdk.pay.IabBroadcastReceiver;
import com.garbeza.sdk.pay.Purchase;
import com.garbeza.sdk.request.GooglePayRequest;
import com.garbeza.sdk.request.GooglePayVerifyRequest;
import com.garbeza.sdk.request.PayTypeRequest;
import com.garbeza.sdk.util.LogUtils;
import com.garbeza.sdk.util.StringUtils;
import com.garbeza.sdk.view.YXBNextTypeActivity;

/**
 * 支付接口
 */
public class PayManager implements IabBroadcastReceiver.BroadcastListener {

    private static volatile PayManager instance;
    private Activity activity;
    private BillingHelper billingHelper;
    private IabBroadcastReceiver broadcastReceiver;
    /**
     * Set just before the receiver is registered. release reads it to decide whether to dispose
     * the helper.
     */
    public boolean receiverRegistered;
    private OrderInfo orderInfo;
    private YXBListener.IPayListener payListener;

    /**
     * Ignores callbacks that arrive after release or from a failed query. Otherwise each owned
     * in-app purchase is sent for verification.
     */
    BillingHelper.QueryInventoryListener queryInventoryListener = (result, inventory) -> {
        if (billingHelper == null) {
            return;
        }
        if (result.isFailure()) {
            return;
        }
        for (Purchase item : inventory.getPurchases("inapp")) {
            processPurchase(item);
        }
    };

    /**
     * A failed purchase flow is reported as payFail with the result message. A completed purchase
     * goes to verification.
     */
    BillingHelper.PurchaseFinishedListener purchaseListener = (result, info) -> {
        if (billingHelper == null) {
            return;
        }
        if (result.isFailure()) {
            notifyResult(false, result.getMessage());
        } else {
            processPurchase(info);
        }
    };

    /**
     * Only a failed consume is reported; a successful consume triggers no listener call.
     */
    BillingHelper.ConsumeFinishedListener consumeListener = (purchase, result) -> {
        if (billingHelper == null) {
            return;
        }
        if (result.isFailure()) {
            notifyResult(false, result.getMessage());
        }
    };

    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    /**
     * 谷歌支付（内购）接口
     *
     * @param orderInfo 订单信息
     */
    public void payGoogle(OrderInfo orderInfo) {
        // The order is stored even when billing is not set up, and in that case the method returns
        // without notifying the listener. On a normal launch the outcome arrives later through
        // purchaseListener.
        this.orderInfo = orderInfo;
        if (billingHelper == null) {
            return;
        }
        String errMsg = "";
        try {
            billingHelper.launchPurchaseFlow(activity, orderInfo.getGoogleGoodsId(),
                    10001, purchaseListener, orderInfo.getOrderId());
            return;
        } catch (BillingHelper.BillingException e) {
            // Each of the three caught exception types falls through to a single payFail carrying
            // its message.
            errMsg = e.getLocalizedMessage();
        } catch (IllegalStateException e) {
            errMsg = e.getLocalizedMessage();
        } catch (NullPointerException e) {
            errMsg = e.getLocalizedMessage();
        }
        notifyResult(false, errMsg);
    }

    /**
     * 消耗谷歌支付（内购）订单
     *
     * @param purchase 谷歌支付数据
     */
    public void consumePurchase(Purchase purchase) {
        if (billingHelper == null) {
            return;
        }
        // A BillingException here is swallowed, so the caller and the listener get no signal.
        try {
            billingHelper.consumeAsync(purchase, consumeListener);
        } catch (BillingHelper.BillingException e) {
        }
    }

    /**
     * 初始化谷歌支付（内购）
     *
     * @param context 上下文
     */
    public void init(final Context context) {
        // context must be an Activity. It is also the Activity used by later requests and by
        // release to unregister the receiver.
        activity = (Activity) context;
        billingHelper = new BillingHelper(context, "");
        billingHelper.enableDebugLogging(LogUtils.isDebug());
        // The callback runs when setup finishes. The receiver and the inventory query only happen
        // if setup succeeded and release has not nulled the helper in the meantime.
        billingHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                return;
            }
            if (billingHelper == null) {
                return;
            }
            receiverRegistered = true;
            broadcastReceiver = new IabBroadcastReceiver(instance);
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            context.registerReceiver(broadcastReceiver, broadcastFilter);
            try {
                // Querying right after setup lets purchases that are still owned be verified
                // through queryInventoryListener.
                billingHelper.queryInventoryAsync(queryInventoryListener);
            } catch (BillingHelper.BillingException e) {
            }
        });
    }

    /**
     * 按支付方式发起支付，18 为谷歌支付
     *
     * @param payType 支付方式
     */
    public void payWithType(int payType) {
        // Any other code is sent as a string to PayTypeRequest.
        if (payType == 18) {
            startGooglePay();
        } else {
            startPaymentByCode(payType);
        }
    }

    public void pay(Context context, OrderInfo orderInfo,
                    YXBListener.IPayListener payListener) {
        this.orderInfo = orderInfo;
        this.payListener = payListener;

        // getGameInfo must return non-null game info here, or reading the list throws.
        GameInfo gameInfo = SdkManager.getInstance().getGameInfo();
        int[] fuQianList = gameInfo.getFuQianList();
        if (fuQianList == null || fuQianList.length == 0) {
            // An empty or missing list shows a toast and returns without calling the pay listener.
            ToastUtils.show(R.string.yxb_txt_product_id_is_empty);
            return;
        }

        // 开启 tpOpen 且支付方式多于一种时，进入支付方式选择页
        if ((1 == gameInfo.getTpOpen() || 1 == AccountManager.getInstance().getCurrentAccount().getTpOpen())
                && fuQianList.length > 1) {
            // When the game-level flag is not 1, the current account is consulted and must exist.
            // For example, list {18, 5} with tpOpen 1 opens the selection screen, while list {18}
            // goes straight to Google payment whatever tpOpen is.
            startNextTypeActivity();
        }

        // 直接使用第一种支付方式
        else {
            int defaultPaymentCode = fuQianList[0];
            // 18 为谷歌支付
            if (defaultPaymentCode == 18) {
                startGooglePay();
            } else {
                startPaymentByCode(defaultPaymentCode);
            }
        }
    }

    /**
     * 订单结果回调
     *
     * @param success 是否支付成功
     */
    private void notifyResult(boolean success, String msg) {
        // With no listener stored, the result is dropped.
        if (payListener != null) {
            if (success) {
                payListener.paySuccess(msg);
            } else {
                payListener.payFail(msg);
            }
        }
    }

    /**
     * 按支付code启动支付流程
     */
    private void startPaymentByCode(int paymentCode) {
        // The code is sent as its decimal string; for example, 5 becomes "5".
        new PayTypeRequest(activity, orderInfo, payListener)
                .send("" + paymentCode);
    }

    /**
     * 处理内购订单
     */
    private void processPurchase(Purchase purchase) {
        // Purchases with an empty token are skipped without any listener call.
        if (!TextUtils.isEmpty(purchase.getToken())) {
            GooglePayVerifyRequest verifyRequest = new GooglePayVerifyRequest(activity, purchase, getPayListener());
            verifyRequest.send();
        }
    }

    /**
     * 启动谷歌支付流程
     */
    private void startGooglePay() {
        // Returns silently, with no listener call, when pay has not stored an order or the order
        // has no Google goods id.
        if (orderInfo == null) return;

        if (StringUtils.isEmpty(orderInfo.getGoogleGoodsId())) {
            return;
        }
        GooglePayRequest request = new GooglePayRequest(activity, orderInfo, getPayListener());
        request.send();
    }

    /**
     * 启动“次类型”流程
     */
    private void startNextTypeActivity() {
        Intent intent = new Intent(activity, YXBNextTypeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Triggered by the purchase-update broadcast. It reruns the same inventory query, so new
     * purchases reach verification through queryInventoryListener.
     */
    @Override
    public void onBroadcastReceived() {
        if (billingHelper != null) {
            try {
                billingHelper.queryInventoryAsync(queryInventoryListener);
            } catch (BillingHelper.BillingException e) {
            }
        }
    }


    /**
     * Returns false once the helper is released. Otherwise it returns whatever the helper reports
     * about handling this result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper == null) {
            return false;
        }
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The receiver is unregistered through the stored Activity, and the helper is disposed only if
     * setup had reached registration. Nulling the helper makes the billing callbacks that arrive
     * later return early.
     */
    public void release() {
        if (billingHelper != null) {
            if (broadcastReceiver != null) {
                activity.unregisterReceiver(broadcastReceiver);
            }
            if (receiverRegistered) {
                billingHelper.dispose();
            }
            billingHelper = null;
        }
    }

    /**
     * Returns the same value as the field: the stored listener, or null.
     */
    public YXBListener.IPayListener getPayListener() {
        if (payListener != null) {
            return payListener;
        }
        return null;
    }

}
