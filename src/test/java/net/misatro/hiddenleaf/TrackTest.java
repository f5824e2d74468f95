/*
 * Runs the main activity under Robolectric with AppsFlyer's internal event call shadowed, so each
 * event the app logs is recorded as a string and never sent. One test feeds role data through
 * activity.data and checks both the role the server keeps for the current user and the events
 * logged. The other checks that payok and track pass their events on and that empty arguments log
 * nothing. The shadow's list is static, so setUp clears it before each test.
 */
package net.misatro.hiddenleaf;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garbeza.sdk.manager.AccountManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Robolectric applies shadows only to classes it instruments, so com.appsflyer must be listed here
 * for the AppsFlyer shadow to take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackTest.AppsFlyerEvents.class, instrumentedPackages = "com.appsflyer")
public class TrackTest {

    /** Records what reaches the AppsFlyer library's logEvent (its class in 6.12.2), so nothing is sent. */
    @Implements(className = "com.appsflyer.internal.AFa1eSDK", isInAndroidSdk = false)
    public static class AppsFlyerEvents {
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected void logEvent(Context context, String name, Map<String, Object> values) {
            // TreeMap sorts the keys, so the recorded text is stable, e.g.
            // af_purchase{af_currency=USD, af_order_id=ord-1, af_revenue=0.99}.
            events.add(name + new TreeMap<>(values));
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        AppsFlyerEvents.events.clear();
    }

    @Test
    public void roleDataReachesTheServerWithItsEvent() throws Exception {
        MainActivity activity = Host.startMain();
        Host.until(() -> Host.web(activity).getLastLoadedUrl() != null);
        activity.login("");
        Host.until(() -> Host.lastCall(activity).has("act"));
        String user = AccountManager.getInstance().getCurrentUserId();
        // Each op sends a role with level 10+op, so op 1 gives "11" and op 3 gives "13". As the
        // assertions show, op 1 logs af_complete_registration, op 2 af_login at 12 and op 3
        // af_level_achieved at 13, while op 0 logs nothing and leaves the stored role at r3.
        for (int op : new int[]{1, 2, 3, 0}) {
            String roleId = "r" + op;
            activity.data(new JSONArray().put(op).put(roleId).put("Hero").put("z1").put("" + (10 + op)).put("Zone 1").toString());
            // Op 0 is not awaited, because its role id r0 never replaces r3 on the server.
            Host.until(() -> op == 0 || roleId.equals(role(user).optString("role_id")));
        }
        Host.settle();
        assertEquals("{\"role_id\":\"r3\",\"role_name\":\"Hero\",\"zone_id\":\"z1\",\"zone_name\":\"Zone 1\","
                + "\"role_level\":\"13\",\"role_vip_level\":\"0\"}", role(user).toString());
        assertEquals(List.of("af_complete_registration{}", "af_login{af_level=12}", "af_level_achieved{af_level=13}"),
                AppsFlyerEvents.events);
    }

    private static JSONObject role(String user) throws Exception {
        JSONObject role = Host.server("state", null).getJSONObject("roles").optJSONObject(user);
        // A user with no role yet gives an empty object, so the polling in the loop reads ""
        // instead of failing.
        return role == null ? new JSONObject() : role;
    }

    @Test
    public void payokAndTrackHandTheirEventsOn() throws Exception {
        MainActivity activity = Host.startMain();
        activity.payok("[\"ord-1\",\"USD\",\"0.99\"]");
        activity.track("tutorial_done");
        activity.payok("");
        activity.track("");
        assertEquals(List.of("af_purchase{af_currency=USD, af_order_id=ord-1, af_revenue=0.99}", "tutorial_done{}"),
                AppsFlyerEvents.events);
    }
}
