/*
 * Drives one app start by hand. Host starts the server and MainActivity, and the run waits for
 * either a loaded game URL or a toast. It then replays the page events and prints the visible
 * state.
 */
package net.misatro.hiddenleaf;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its host here: {@code mvn -q test -Dtest=AppStart}.
 * Not a test: it runs stubs/server.py with stubs/settings.json, builds MainActivity, plays the
 * page's start and finish as a WebView would, and prints what the app loaded and showed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity activity = Host.startMain();
        ShadowWebView web = Host.web(activity);
        // Either outcome ends the wait. Host.until fails after ten seconds if neither comes.
        Host.until(() -> web.getLastLoadedUrl() != null || ShadowToast.getTextOfLatestToast() != null);
        System.out.println("loaded: " + web.getLastLoadedUrl());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (web.getLastLoadedUrl() != null) {
            WebView view = activity.findViewById(R.id.webview);
            // Robolectric's WebView loads nothing, so the test calls the WebViewClient's start and
            // finish callbacks directly with the last URL, in the order a real load would.
            web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
            web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
            // Runs the work those callbacks posted to the main thread before the views are read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        System.out.println("retry tip: " + activity.<android.widget.TextView>findViewById(R.id.textview).getText()
                + (activity.findViewById(R.id.textview).getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        System.out.println("launch picture: "
                + (activity.findViewById(R.id.iamgeview).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
