/*
 * Wraps the Play Store's in-app billing service: startSetup binds to it and checks billing
 * support, then queryInventoryAsync, launchPurchaseFlow and consumeAsync call the bound interface.
 * Query and consume each start a new thread and deliver their listeners on the main looper; the
 * setup and purchase listeners run on the thread that produces their result. A purchase spans two
 * calls: launchPurchaseFlow stores the request code and listener, and handleActivityResult, fed
 * from the host's onActivityResult, completes it once. The service field is the shared state:
 * checkSetup rejects calls while it is null, and dispose clears it.
 */
package com.garbeza.sdk.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.garbeza.sdk.util.LogUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * 谷歌应用内结算服务（第3版）的封装。查询与消耗在子线程进行，回调在主线程。
 * 签名由SDK服务器校验，不在本地校验。
 */
public class BillingHelper {

    /**
     * Billing API version sent on every service call; setup fails unless the store supports it for
     * inapp items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Store response codes; RESULT_OK is also the default when the purchase result intent has no
     * RESPONSE_CODE extra.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Also used locally for RemoteException, JSON parse failures and a null result intent, not
     * only for errors the store reports.
     */
    private static final int RESULT_ERROR = 6;

    public static class BillingException extends Exception {
        BillingException(String message) {
            super(message);
        }
    }

    /**
     * Pairs a response code with a message; isSuccess is true only for code 0.
     */
    public static class Result {
        private final int response;
        private final String message;

        Result(int response, String message) {
            this.response = response;
            // The code is appended to the text; for example new Result(3, "Billing setup") gives
            // "Billing setup (response: 3)".
            this.message = message + " (response: " + response + ")";
        }

        public boolean isSuccess() {
            return response == RESULT_OK;
        }

        public boolean isFailure() {
            return !isSuccess();
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Holds the owned inapp purchases from one query; any other type gets a new empty list, while
     * the inapp case returns the internal list itself.
     */
    public static class Inventory {
        private final List<Purchase> purchases = new ArrayList<>();

        public List<Purchase> getPurchases(String type) {
            return ITEM_TYPE_INAPP.equals(type) ? purchases : new ArrayList<>();
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(Result result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(Result result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(Result result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, Result result);
    }

    private final Context context;
    /**
     * Main-looper handler that moves worker-thread results to the UI thread before the listeners
     * run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * requestCode and purchaseListener hold the single pending purchase between launchPurchaseFlow
     * and handleActivityResult; a second launch before the result arrives replaces both.
     */
    private int requestCode;
    private PurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey 商店公钥；签名由服务器校验，此处不用
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    private void logDebug(String msg) {
        if (debug) {
            Log.d(LogUtils.TAG, msg);
        }
    }

    /**
     * Guards every service call; it throws before setup finishes, after a failed setup, after a
     * disconnect and after dispose, because each of these leaves service null.
     */
    private void checkSetup() throws BillingException {
        if (service == null) {
            throw new BillingException("Billing helper is not set up");
        }
    }

    public void startSetup(OnSetupFinishedListener listener) {
        // The connection is kept in a field so dispose can unbind it.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable, so a null interface reports code 3 without calling the
                // service.
                int response = RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = RESULT_ERROR;
                }
                // Any answer other than OK drops the interface, so later calls fail in checkSetup
                // instead of using a service that lacks support.
                if (response != RESULT_OK) {
                    service = null;
                }
                logDebug("billing setup: " + response);
                listener.onSetupFinished(new Result(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, calls fail checkSetup until setup runs again, but the
                // connection stays stored for dispose.
                service = null;
            }
        };
        // Explicit intent aimed at the Play Store package; Android requires an explicit package
        // when binding service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // If binding is refused, the listener is told before startSetup returns, and no connection
        // is kept for dispose to unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new Result(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void queryInventoryAsync(QueryInventoryListener listener) throws BillingException {
        checkSetup();
        // Copies the field so the worker thread uses the interface checked above, even if dispose
        // or a disconnect clears service in the meantime.
        IInAppBillingService billing = service;
        new Thread(() -> {
            Inventory inventory = new Inventory();
            int response;
            try {
                // A null continuation token requests the first page of owned purchases.
                Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                response = owned.getInt("RESPONSE_CODE");
                if (response == RESULT_OK) {
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The data and signature lists run in parallel: entry i of each belongs to the
                    // same purchase.
                    for (int i = 0; i < data.size(); i++) {
                        inventory.purchases.add(new Purchase(data.get(i), signatures.get(i)));
                    }
                }
            } catch (RemoteException | JSONException e) {
                // Purchases parsed before the failure stay in the inventory, but the result
                // reports an error.
                response = RESULT_ERROR;
            }
            Result result = new Result(response, "Query inventory");
            // Both values are effectively final, so the posted lambda can capture them for the
            // main thread.
            handler.post(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) throws BillingException {
        checkSetup();
        try {
            // The payload goes to the store together with the purchase request.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buy.getInt("RESPONSE_CODE");
            // A refusal is reported at once with a null purchase, and nothing pending is stored,
            // so a later activity result with this code is ignored.
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new Result(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // These are saved only once a buy intent exists, so handleActivityResult can match the
            // returned request code.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // The store UI reports back to the host activity's onActivityResult, which must pass
            // the result to handleActivityResult to finish the purchase.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onPurchaseFinished(new Result(RESULT_ERROR, "Unable to buy " + sku), null);
        }
    }

    /**
     * @return 是否为本类发起的购买结果
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or that arrive with nothing pending, are left for the
        // caller to handle.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Clearing the listener before the callback makes each purchase complete once; a repeated
        // result with the same code returns false.
        purchaseListener = null;
        // A missing intent counts as an error, while a missing RESPONSE_CODE extra counts as OK;
        // for example RESULT_OK with no extra gives 0, and the purchase is then parsed.
        int response = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled activity always reports user-canceled, overriding any code in the
            // intent.
            response = RESULT_USER_CANCELED;
        }
        Purchase purchase = null;
        // A Purchase is built only when both the activity and the store report OK; every other
        // path passes null.
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                response = RESULT_ERROR;
            }
        }
        logDebug("purchase result: " + response);
        listener.onPurchaseFinished(new Result(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) throws BillingException {
        checkSetup();
        IInAppBillingService billing = service;
        new Thread(() -> {
            int response;
            try {
                // Consumption uses the purchase token parsed from the purchase JSON.
                response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            } catch (RemoteException e) {
                response = RESULT_ERROR;
            }
            Result result = new Result(response, "Consume");
            handler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /**
     * Can be called more than once; only a call made while a connection is stored unbinds.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
    }
}
