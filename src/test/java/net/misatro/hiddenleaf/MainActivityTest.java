/*
 * Runs MainActivity against the local server with serverState set to 0. The cases check the game
 * URL, config errors, the launch views, screen broadcasts, the JavaScript bridge, early closing
 * and string escaping. Each case starts a fresh activity and waits through Host.until, because
 * answers arrive on other threads.
 */
package net.misatro.hiddenleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.JsResult;
import android.widget.TextView;

import com.garbeza.sdk.manager.SdkManager;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import net.misatro.hiddenleaf.utils.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The expected base game URL for state 0; the loaded URL appends &u= and the player id.
     */
    private static final String GAME_URL = "https://game.example/hiddenleaf/index.html?v=1";

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Every case here runs with state 0, while SdkLoginTest runs with the state that
        // initializes the SDK first.
        Host.config().put("serverState", 0);
        Host.save();
    }

    private MainActivity started() throws Exception {
        MainActivity activity = Host.startMain();
        Host.until(() -> Host.web(activity).getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void stateZeroLoadsTheGameWithAnIdKeptAcrossStarts() throws Exception {
        String url = Host.web(started()).getLastLoadedUrl();
        // \Q and \E quote the URL's dots and question mark. The id must be at least eight word
        // characters, and a second start must load the very same URL, so the id is kept between
        // starts.
        assertTrue(url, url.matches("\\Q" + GAME_URL + "&u=\\E\\w{8,}"));
        assertEquals(url, Host.web(started()).getLastLoadedUrl());
    }

    @Test
    public void configErrorsAreShown() throws Exception {
        Host.settings.getJSONObject("packages").remove(Host.PACKAGE);
        Host.save();
        Host.startMain();
        // With the package removed, the config server's refusal shows as a toast that names the
        // package.
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unknown package: " + Host.PACKAGE, ShadowToast.getTextOfLatestToast());

        String cfg = System.getProperty("hiddenleaf.cfg");
        // Nothing is expected to listen on port 1, so the config request fails and a network error
        // toast follows. The earlier toast keeps getTextOfLatestToast non-null inside this
        // condition.
        System.setProperty("hiddenleaf.cfg", "http://127.0.0.1:1/hiddenleaf/login.php");
        try {
            MainActivity activity = Host.startMain();
            Host.until(() -> ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.network_error)));
        } finally {
            // Restored so later cases in the same JVM still reach the server.
            System.setProperty("hiddenleaf.cfg", cfg);
        }
    }

    @Test
    public void pageStartShowsTheRetryTipAndPageFinishHidesTheLaunchViews() throws Exception {
        MainActivity activity = started();
        ShadowWebView web = Host.web(activity);
        web.getWebViewClient().onPageStarted(activity.findViewById(R.id.webview), GAME_URL, null);
        TextView tip = activity.findViewById(R.id.textview);
        assertEquals(View.VISIBLE, tip.getVisibility());
        Spanned text = (Spanned) tip.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The tip holds a clickable span over the words Reload it, and clicking that span reloads
        // the WebView once.
        assertEquals("Reload it", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(tip);
        assertEquals(1, web.getReloadInvocations());

        web.getWebViewClient().onPageFinished(activity.findViewById(R.id.webview), GAME_URL);
        // Hiding may be posted to the main thread, so the test waits for it instead of checking at
        // once.
        Host.until(() -> tip.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.iamgeview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void screenBroadcastsReachTheGame() throws Exception {
        MainActivity activity = started();
        Host.web(activity).getWebViewClient().onPageFinished(activity.findViewById(R.id.webview), GAME_URL);
        String[][] cases = {{Intent.ACTION_SCREEN_OFF, "off"}, {Intent.ACTION_SCREEN_ON, "on"}, {Intent.ACTION_USER_PRESENT, "present"}};
        // Each action must become a callgame with act screen and the matching data. Waiting on the
        // data value tells the calls apart, since lastCall sees only the newest script.
        for (String[] c : cases) {
            activity.sendBroadcast(new Intent(c[0]));
            Host.until(() -> c[1].equals(Host.lastCall(activity).optString("data")));
            assertEquals("screen", Host.lastCall(activity).getString("act"));
        }
    }

    @Test
    public void bridgeOpensUrlsAlertsAndExitsOnDoubleBack() throws Exception {
        MainActivity activity = started();
        activity.openurl("https://game.example/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game.example/help", view.getDataString());

        JsResult result = new JsResult(null) {
        };
        // A JavaScript alert shows a dialog with its message, and cancelling that dialog must also
        // cancel the JsResult.
        Host.web(activity).getWebChromeClient().onJsAlert(null, GAME_URL, "Saved!", result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.cancel();
        Host.until(() -> shadowOf(result).wasCancelled());

        // The first back press only shows the exit hint toast; the second one finishes the
        // activity.
        activity.onBackPressed();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.click_agin_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingBeforeTheConfigAnswersStartsNothing() throws Exception {
        for (int state = 0; state < 2; state++) {
            Host.config().put("serverState", state);
            Host.save();
            // For states 0 and 1, the activity is destroyed before the config answer can arrive.
            // Two settles give the answer time to come, and the SDK must still not be initialized.
            Robolectric.buildActivity(MainActivity.class).create().destroy();
            Host.settle();
            Host.settle();
            assertFalse(SdkManager.getInstance().isInitialized());
        }
    }

    @Test
    public void jsStringCarriesQuotesBackslashesAndLineBreaksIntact() throws Exception {
        // The text holds quotes, backslashes and a real U+2028 character. The \n inside it is a
        // backslash followed by a letter, not a newline.
        String text = "{\"a\":\"say \\\"hi\\\"\\n\"}\u2028<\\/x>";
        String literal = "\"" + StringUtil.toJsString(text) + "\"";
        // Read as a JSON string, the quoted result must give back the exact text, and the literal
        // must carry no raw newline or U+2028.
        assertEquals(text, new JSONTokener(literal).nextValue());
        assertFalse(literal.contains("\n") || literal.contains("\u2028"));
    }
}
