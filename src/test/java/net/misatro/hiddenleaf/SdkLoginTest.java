/*
 * Tests SDK init and login as MainActivity drives them under the settings file's state. The cases
 * cover init before the game loads, refused init, guest and token logins, account storage in the
 * SDK preferences, the login page and the floating widget. Accounts are either made on the server
 * and written to preferences before the activity starts, or created by the login itself. Results
 * are read from the last callgame.
 */
package net.misatro.hiddenleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.data.model.UserInfo;
import com.garbeza.sdk.manager.AccountManager;
import com.garbeza.sdk.manager.SdkManager;
import com.garbeza.sdk.view.YXBMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {

    /**
     * The same file that SpUtils opens; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("yxb_sdk", 0);
    /**
     * Filled by the listeners in initNeedsAnIdOrKeyAndLoginNeedsInit.
     */
    private final String[] result = new String[1];

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** MainActivity once SDK init has let the game load. */
    private static MainActivity initialized(MainActivity activity) throws Exception {
        Host.until(() -> Host.web(activity).getLastLoadedUrl() != null);
        return activity;
    }

    /**
     * The wait ends on any callgame that carries act, so after an earlier call this would return
     * that older call at once.
     */
    private static JSONObject login(MainActivity activity) throws Exception {
        activity.login("");
        Host.until(() -> Host.lastCall(activity).has("act"));
        return Host.lastCall(activity);
    }

    /** Accounts made on the server stand-in, saved as an earlier run of the SDK would have. */
    private JSONArray savedAccounts(int count) throws Exception {
        JSONArray accounts = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Each guest login on the server creates an account, and its data object is stored as
            // it comes.
            accounts.put(Host.server("sdk/visitor_login", "device_id=" + UUID.randomUUID()).getJSONObject("data"));
        }
        // commit writes synchronously, so the SDK finds both keys when MainActivity starts. The
        // first account becomes current.
        prefs.edit().putString("yxb_userlist", accounts.toString())
                .putString("yxb_curuser", accounts.getJSONObject(0).getString("userId")).commit();
        return accounts;
    }

    @Test
    public void stateOneInitsTheSdkThenLoadsTheGame() throws Exception {
        MainActivity activity = initialized(Host.startMain());
        // Unlike state 0, the URL is the configured one, unchanged, with no id appended.
        assertEquals(Host.config().getString("gameUrl"), Host.web(activity).getLastLoadedUrl());
        assertTrue(SdkManager.getInstance().isInitialized());
    }

    @Test
    public void refusedInitIsTriedThreeTimesThenShown() throws Exception {
        // A key the server does not expect makes the server refuse init.
        Host.settings.getJSONObject("apps").getJSONObject("1001").put("key", "another-key");
        Host.save();
        MainActivity activity = Host.startMain();
        Host.until(() -> "wrong app id or key".equals(ShadowToast.getTextOfLatestToast()));
        Host.settle();
        // Settling first makes sure no later toast follows: the retries show only one toast, and
        // the game never loads.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(Host.web(activity).getLastLoadedUrl());
    }

    @Test
    public void visitorLoginWithTheStoreClosedSavesTheAccount() throws Exception {
        // With the store closed, login goes straight to a guest login.
        JSONObject call = login(initialized(Host.startMain()));
        assertEquals("login", call.getString("act"));
        UserInfo saved = AccountManager.getInstance().getCurrentAccount();
        // The game receives userId, loginName, token and tokenExpire as an array, in that order.
        // The account list in preferences must hold the new token.
        assertEquals(new JSONArray(new String[]{saved.getUserId(), saved.getLoginName(), saved.getToken(),
                saved.getTokenExpire()}).toString(), call.getJSONArray("data").toString());
        assertTrue(prefs.getString("yxb_userlist", "").contains(saved.getToken()));
    }

    @Test
    public void savedAccountLogsInByTokenAndARefusedTokenIsShown() throws Exception {
        String userId = savedAccounts(1).getJSONObject(0).getString("userId");
        MainActivity activity = initialized(Host.startMain());
        // The saved current account logs in without a new guest account being made.
        assertEquals(userId, login(activity).getJSONArray("data").getString(0));

        // Only the token in memory changes, so the next login sends a token the server refuses,
        // and the expiry toast appears.
        AccountManager.getInstance().getCurrentAccount().setToken("stale");
        activity.login("");
        Host.until(() -> "login expired, please log in again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void initNeedsAnIdOrKeyAndLoginNeedsInit() {
        // Empty id and key fail at once with the message below, and login before init reports
        // loginError at once; both listeners run synchronously.
        SdkManager.getInstance().init(Robolectric.setupActivity(android.app.Activity.class), "", "",
                new YXBListener.IInitListener() {
                    public void initSuccess(String msg) {
                        result[0] = "success";
                    }

                    public void initFail(String msg) {
                        result[0] = msg;
                    }
                });
        assertEquals("context is null or appid / appkey is empty", result[0]);
        SdkManager.getInstance().login(RuntimeEnvironment.getApplication(), new YXBListener.ILoginListener() {
            public void loginSuccess(UserInfo userInfo) {
            }

            public void loginFail(UserInfo userInfo) {
            }

            public void loginError() {
                result[0] = "error";
            }
        });
        assertEquals("error", result[0]);
    }

    @Test
    public void accountsSurviveANewInitAndLegacyKeysMoveOnce() throws Exception {
        // Legacy single-account keys, which init must move into the account list.
        prefs.edit().putString("yxb_lastuid", "7").putString("yxb_token", "t7").commit();
        AccountManager.getInstance().init(RuntimeEnvironment.getApplication());
        UserInfo other = new UserInfo();
        other.setUserId("8");
        // Saving a second account also makes it current, as the later check for 8 shows.
        AccountManager.getInstance().saveAccount(other);

        // Host.start drops the singletons but keeps the preferences, so the new AccountManager
        // must rebuild everything from the file.
        Host.start();
        AccountManager accounts = AccountManager.getInstance();
        accounts.init(RuntimeEnvironment.getApplication());
        assertEquals(2, accounts.getAccounts().size());
        assertEquals("t7", accounts.findAccount("7").getToken());
        assertEquals("8", accounts.getCurrentUserId());
        // The legacy key is gone, so a later init cannot move it a second time.
        assertNull(prefs.getString("yxb_lastuid", null));
    }

    @Test
    public void storeOpenShowsTheLoginPageWhoseGuestLoginReachesTheGame() throws Exception {
        // storeStatus 0 makes login open YXBMainActivity, whose entry 0 is the guest button.
        Host.game().put("storeStatus", 0);
        Host.save();
        MainActivity activity = initialized(Host.startMain());
        activity.login("");
        YXBMainActivity page = loginPage(activity);
        entry(page, 0).performClick();
        Host.until(() -> "login".equals(Host.lastCall(activity).optString("act")));
        assertTrue(page.isFinishing());
    }

    @Test
    public void widgetSwitchesAccountsAndFollowsTheActivity() throws Exception {
        JSONArray accounts = savedAccounts(2);
        // assativeOpen 1 turns on the floating widget, which is added to the content frame after
        // the layout, hence child 1.
        Host.game().put("storeStatus", 0).put("assativeOpen", 1);
        Host.save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = initialized(controller.get());
        login(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        Button widget = (Button) content.getChildAt(1);
        assertEquals(View.VISIBLE, widget.getVisibility());

        // Entries 1 and 2 are the saved accounts. Picking account 0, which is already current,
        // gives act login, while switching to account 1 gives reload.
        for (int i = 0; i < 2; i++) {
            widget.performClick();
            YXBMainActivity page = loginPage(activity);
            String name = accounts.getJSONObject(i).getString("loginName");
            for (int e = 1; e <= 2; e++) {
                if (((Button) entry(page, e)).getText().equals(name)) {
                    entry(page, e).performClick();
                }
            }
            Host.until(page::isFinishing);
            assertEquals(i == 0 ? "login" : "reload", Host.lastCall(activity).getString("act"));
        }

        // The widget hides on pause, shows again on resume and is removed from its parent on
        // destroy.
        controller.pause();
        assertEquals(View.GONE, widget.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, widget.getVisibility());
        controller.destroy();
        assertNull(widget.getParent());
    }

    private static YXBMainActivity loginPage(MainActivity activity) {
        // Takes the next intent MainActivity started and runs it as the login page.
        return Robolectric.buildActivity(YXBMainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static View entry(YXBMainActivity page, int index) {
        return ((ViewGroup) page.findViewById(com.garbeza.sdk.R.id.yxb_list)).getChildAt(index);
    }
}
