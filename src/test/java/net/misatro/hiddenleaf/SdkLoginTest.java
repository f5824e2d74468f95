package net.misatro.hiddenleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** MainActivity after SDK init has let the game load. */
    private MainActivity initialized(MainActivity activity) throws Exception {
        Host.until(() -> Host.web(activity).getLastLoadedUrl() != null);
        return activity;
    }

    private JSONObject login(MainActivity activity) throws Exception {
        activity.login("");
        Host.until(() -> Host.lastCall(activity).has("act"));
        return Host.lastCall(activity);
    }

    /** Saves accounts made on the server stand-in, as an earlier run of the SDK would have. */
    private List<UserInfo> savedAccounts(int count) throws Exception {
        List<UserInfo> accounts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject user = Host.post("visitor_login", "device_id=" + UUID.randomUUID());
            UserInfo info = new UserInfo();
            info.setUserId(user.getString("userId"));
            info.setLoginName(user.getString("loginName"));
            info.setToken(user.getString("token"));
            accounts.add(info);
        }
        app.getSharedPreferences("yxb_sdk", 0).edit()
                .putString("yxb_userlist", new com.google.gson.Gson().toJson(accounts))
                .putString("yxb_curuser", accounts.get(0).getUserId()).commit();
        return accounts;
    }

    @Test
    public void stateOneInitsTheSdkThenLoadsTheGame() throws Exception {
        MainActivity activity = initialized(Host.startMain());
        assertEquals(Host.config().getString("gameUrl"), Host.web(activity).getLastLoadedUrl());
        assertTrue(SdkManager.getInstance().isInitialized());
    }

    @Test
    public void refusedInitIsTriedThreeTimesThenShown() throws Exception {
        Host.settings.getJSONObject("apps").getJSONObject("1001").put("key", "another-key");
        Host.save();
        MainActivity activity = Host.startMain();
        Host.until(() -> "wrong app id or key".equals(ShadowToast.getTextOfLatestToast()));
        Host.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(Host.web(activity).getLastLoadedUrl());
    }

    @Test
    public void visitorLoginWithTheStoreClosedSavesTheAccount() throws Exception {
        JSONObject call = login(initialized(Host.startMain()));
        assertEquals("login", call.getString("act"));
        JSONArray data = call.getJSONArray("data");
        assertEquals(4, data.length());
        UserInfo saved = AccountManager.getInstance().getCurrentAccount();
        assertEquals(saved.getUserId(), data.getString(0));
        assertEquals(saved.getToken(), data.getString(2));
        assertTrue(app.getSharedPreferences("yxb_sdk", 0).getString("yxb_userlist", "").contains(saved.getUserId()));
    }

    @Test
    public void savedAccountLogsInByTokenAndARefusedTokenIsShown() throws Exception {
        UserInfo account = savedAccounts(1).get(0);
        MainActivity activity = initialized(Host.startMain());
        assertEquals(account.getUserId(), login(activity).getJSONArray("data").getString(0));

        AccountManager.getInstance().getCurrentAccount().setToken("stale");
        activity.login("");
        Host.until(() -> "login expired, please log in again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void initNeedsAnIdOrKeyAndLoginNeedsInit() throws Exception {
        String[] result = new String[1];
        SdkManager.getInstance().init(Robolectric.setupActivity(android.app.Activity.class), "", "", new YXBListener.IInitListener() {
            public void initSuccess(String msg) {
                result[0] = "success";
            }

            public void initFail(String msg) {
                result[0] = msg;
            }
        });
        assertEquals("context is null or appid / appkey is empty", result[0]);
        SdkManager.getInstance().login(app, new YXBListener.ILoginListener() {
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
        app.getSharedPreferences("yxb_sdk", 0).edit().putString("yxb_lastuid", "7").putString("yxb_token", "t7")
                .putString("yxb_lastloginname", "old").commit();
        AccountManager.getInstance().init(app);
        UserInfo extra = new UserInfo();
        extra.setUserId("8");
        AccountManager.getInstance().saveAccount(extra);

        Host.start();
        AccountManager accounts = AccountManager.getInstance();
        accounts.init(app);
        assertEquals(2, accounts.getAccounts().size());
        assertEquals("t7", accounts.findAccount("7").getToken());
        assertEquals("8", accounts.getCurrentAccount().getUserId());
        assertNull(app.getSharedPreferences("yxb_sdk", 0).getString("yxb_lastuid", null));
    }

    @Test
    public void storeOpenShowsTheLoginPageWhoseGuestLoginReachesTheGame() throws Exception {
        Host.game().put("storeStatus", 0);
        Host.save();
        MainActivity activity = initialized(Host.startMain());
        activity.login("");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(YXBMainActivity.class.getName(), page.getComponent().getClassName());
        YXBMainActivity loginPage = Robolectric.buildActivity(YXBMainActivity.class, page).setup().get();
        entries(loginPage).get(0).performClick();
        Host.until(() -> "login".equals(Host.lastCall(activity).optString("act")));
        assertTrue(loginPage.isFinishing());
    }

    @Test
    public void widgetSwitchesAccountsAndFollowsTheActivity() throws Exception {
        List<UserInfo> accounts = savedAccounts(2);
        Host.game().put("storeStatus", 0).put("assativeOpen", 1);
        Host.save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = initialized(controller.get());
        login(activity);
        Button widget = widget(activity);
        assertEquals(View.VISIBLE, widget.getVisibility());

        for (UserInfo choice : accounts) {
            widget.performClick();
            YXBMainActivity page = Robolectric.buildActivity(YXBMainActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            entries(page).stream().filter(b -> b.getText().equals(choice.getLoginName())).findFirst().get().performClick();
            Host.until(page::isFinishing);
            assertEquals(choice == accounts.get(0) ? "login" : "reload", Host.lastCall(activity).getString("act"));
        }

        controller.pause();
        assertEquals(View.GONE, widget.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, widget.getVisibility());
        controller.destroy();
        assertNull(widget.getParent());
    }

    private static List<Button> entries(YXBMainActivity page) {
        LinearLayout list = page.findViewById(com.garbeza.sdk.R.id.yxb_list);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            buttons.add((Button) list.getChildAt(i));
        }
        return buttons;
    }

    private static Button widget(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        return (Button) content.getChildAt(1);
    }
}
