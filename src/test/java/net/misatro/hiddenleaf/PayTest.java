/*
 * Tests SDK payments through the billing store Host registers and the server's order records. The
 * cases cover Google Play purchases that succeed, fail or are found later, billing set up again
 * after a release, the payment type page, and an empty payment list. Each case logs in as a guest
 * first. It then reads the outcome from the listener, the store's owned purchases and the server's
 * state.
 */
package net.misatro.hiddenleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingStore;
import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.YXBSDK;
import com.garbeza.sdk.data.model.OrderInfo;
import com.garbeza.sdk.manager.PayManager;
import com.garbeza.sdk.view.YXBNextTypeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The store product bought in these cases; a purchase of any other product must fail
     * verification.
     */
    private static final String PRODUCT = Host.PACKAGE + ".60";
    /**
     * A fresh order id for each case; one case replaces it to start a second order.
     */
    private String orderId = UUID.randomUUID().toString();
    /**
     * Holds the listener's last outcome: paid followed by the message, or failed.
     */
    private final String[] result = new String[1];
    private final YXBListener.IPayListener listener = new YXBListener.IPayListener() {
        public void paySuccess(String msg) {
            result[0] = "paid " + msg;
        }

        public void payFail(String msg) {
            result[0] = "failed";
        }
    };
    private StandInBillingStore store;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        store = Host.start();
    }

    /** Logged in as a guest, with billing set up. */
    private void loggedIn() throws Exception {
        Host.save();
        activity = Host.startMain();
        Host.until(() -> Host.web(activity).getLastLoadedUrl() != null);
        activity.login("");
        // Billing is ready once PayManager has registered its receiver.
        Host.until(() -> PayManager.getInstance().receiverRegistered);
    }

    private String orderJson() throws Exception {
        // The bridge's order array holds id, role, zone, product, price, name and currency, in
        // this order.
        return new JSONArray().put(orderId).put("role1").put("zone1").put("gem_60").put(0.99).put("60 gems").put("USD").toString();
    }

    private JSONObject order() throws Exception {
        // Null when the server has no record of the order.
        return Host.server("state", null).getJSONObject("orders").optJSONObject(orderId);
    }

    private boolean owned() throws Exception {
        // A non-empty purchase list means a purchase is still owned and has not been consumed.
        return !store.getPurchases(3, Host.PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
    }

    /** The game's pay up to the store's screen: the order is registered and the buy intent started. */
    private ShadowActivity.IntentForResult buyIntent(YXBListener.IPayListener payListener) throws Exception {
        if (payListener == null) {
            activity.pay(orderJson());
        } else {
            YXBSDK.getInstance().pay(activity, new OrderInfo(orderId, "", "", "gem_60", PRODUCT, 1f, "", "USD"), payListener);
        }
        // Both routes end in startActivityForResult, so the wait also covers registering the
        // order.
        Host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void googlePlayPurchaseIsVerifiedAndConsumed() throws Exception {
        loggedIn();
        // The buy intent must use request code 10001, and the order must be registered unpaid with
        // nothing owned yet.
        assertEquals(10001, buyIntent(null).requestCode);
        assertFalse(order().getBoolean("paid"));
        assertFalse(owned());

        // Returning the store's purchase data with RESULT_OK must mark the order paid on the
        // server and consume the purchase.
        activity.onActivityResult(10001, Activity.RESULT_OK, store.buy(PRODUCT, orderId));
        Host.until(() -> order().getBoolean("paid") && !owned());
    }

    @Test
    public void cancelledOrRefusedPurchasesFailAndConsumeNothing() throws Exception {
        loggedIn();
        buyIntent(listener);
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        // A cancelled result fails within onActivityResult itself, so no wait is needed.
        assertEquals("failed", result[0]);

        result[0] = null;
        buyIntent(listener);
        // A purchase of another product under the same order fails. settle lets any late call land
        // before the test checks that the order stays unpaid and the purchase stays owned.
        activity.onActivityResult(10001, Activity.RESULT_OK, store.buy(Host.PACKAGE + ".other", orderId));
        Host.until(() -> "failed".equals(result[0]));
        Host.settle();
        assertFalse(order().getBoolean("paid"));
        assertTrue(owned());
    }

    @Test
    public void ownedPurchasesAreVerifiedAtSetupAndOnUpdates() throws Exception {
        loggedIn();
        buyIntent(listener);
        // Buying straight from the store, with no activity result, leaves the purchase for the
        // update broadcast to find and verify.
        store.buy(PRODUCT, orderId);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.until(() -> ("paid " + orderId).equals(result[0]) && !owned());

        orderId = UUID.randomUUID().toString();
        buyIntent(listener);
        store.buy(PRODUCT, orderId);
        // Releasing billing and setting it up again must pick up the second order's owned purchase
        // during setup.
        PayManager.getInstance().release();
        PayManager.getInstance().init(activity);
        Host.until(() -> ("paid " + orderId).equals(result[0]) && !owned());
    }

    @Test
    public void billingIsSetUpAgainAfterReleaseAndANewStart() throws Exception {
        loggedIn();
        // onDestroy tears billing down. The second loggedIn starts a new MainActivity, whose setup
        // must make buying work again.
        YXBSDK.getInstance().onDestroy();
        PayManager.getInstance().receiverRegistered = false; // so that loggedIn() waits for the new setup
        loggedIn();
        assertEquals(10001, buyIntent(null).requestCode);
    }

    @Test
    public void payTypePageOpensTheServersPaymentPage() throws Exception {
        // With the type page open and codes 18 and 5 listed, paying opens YXBNextTypeActivity with
        // two buttons. Clicking the second button picks code 5, whose page opens with the order
        // id.
        Host.game().put("tpOpen", 1).put("fuQianList", new JSONArray("[18, 5]"));
        loggedIn();
        activity.pay(orderJson());
        Intent page = shadowOf(activity).getNextStartedActivity();
        YXBNextTypeActivity types = Robolectric.buildActivity(YXBNextTypeActivity.class, page).setup().get();
        android.view.ViewGroup list = types.findViewById(com.garbeza.sdk.R.id.yxb_list);
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(url, url.endsWith("/pay/5?order=" + orderId));
    }

    @Test
    public void emptyPayListShowsItsToastAndSendsNothing() throws Exception {
        Host.game().put("fuQianList", new JSONArray());
        loggedIn();
        activity.pay(orderJson());
        // Nothing is awaited here, so settle gives any stray request time to arrive before the
        // server is checked for the order.
        Host.settle();
        assertEquals(activity.getString(R.string.yxb_txt_product_id_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, order());
    }
}
