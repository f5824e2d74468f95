/*
 * Keeps test purchases in memory, keyed by token, and serves them through the billing calls until
 * they are consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for Google Play's billing service, a host we lack. It answers unpaid: "inapp"
 * billing is supported, nothing is owned, and its buy intent by itself returns nothing. Only a
 * test's own call to {@link #buy} records a purchase; consuming an unknown token fails.
 * Purchase data is signed with a SHA-256 digest of its text, which the server stand-in checks.
 */
public class StandInBillingStore extends IInAppBillingService.Stub {

    private final Context context;
    /** purchase token -> {purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StandInBillingStore(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every type but "inapp", "subs" included, gives 3 here, whereas Play answers 0 for
        // subscriptions where they are supported.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Type and continuation token are ignored. All owned purchases come back in one page, with no
     * item list or continuation token in the bundle, unlike Play.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * A test's payment: records the purchase and returns the Intent the store's screen would give.
     */
    public synchronized Intent buy(String productId, String payload) throws JSONException, NoSuchAlgorithmException {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", context.getPackageName())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", payload)
                .put("purchaseToken", token)
                .toString();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        owned.put(token, new String[]{data, signature});
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
