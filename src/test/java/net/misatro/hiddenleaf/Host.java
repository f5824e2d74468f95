package net.misatro.hiddenleaf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingStore;
import com.garbeza.sdk.manager.AccountManager;
import com.garbeza.sdk.manager.LoginManager;
import com.garbeza.sdk.manager.PayManager;
import com.garbeza.sdk.manager.SdkManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The host's part for tests and AppStart: runs stubs/server.py once, points the app at it,
 * registers the billing stand-in and starts each case with fresh SDK singletons.
 */
final class Host {

    static final String PACKAGE = "net.misatro.hiddenleaf";
    private static final File SETTINGS = new File("target/test-settings.json");

    /** Fresh singletons and default settings; returns the billing stand-in, registered. */
    static StandInBillingStore start() throws Exception {
        if (System.getProperty("yxb.api") == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process server = new ProcessBuilder("python3", "stubs/server.py", "" + port, SETTINGS.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            until(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            System.setProperty("hiddenleaf.cfg", "http://127.0.0.1:" + port + "/hiddenleaf/login.php");
            System.setProperty("yxb.api", "http://127.0.0.1:" + port + "/sdk/");
        }
        settings = defaults();
        save();
        for (Class<?> c : new Class<?>[]{SdkManager.class, LoginManager.class, AccountManager.class, PayManager.class}) {
            var field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        var initTimes = MainActivity.class.getDeclaredField("initTimes");
        initTimes.setAccessible(true);
        initTimes.set(null, 0);

        Application app = RuntimeEnvironment.getApplication();
        StandInBillingStore store = new StandInBillingStore(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInBillingStore"), store);
        return store;
    }

    static JSONObject settings;

    static JSONObject defaults() throws Exception {
        return new JSONObject(Files.readString(new File("stubs/settings.json").toPath()));
    }

    /** This package's answer from the config server, to change before {@link #save}. */
    static JSONObject config() throws Exception {
        return settings.getJSONObject("packages").getJSONObject(PACKAGE);
    }

    /** The game info the SDK server's init gives, to change before {@link #save}. */
    static JSONObject game() throws Exception {
        return settings.getJSONObject("apps").getJSONObject("1001").getJSONObject("game");
    }

    static void save() throws Exception {
        Files.writeString(SETTINGS.toPath(), settings.toString());
    }

    /** A form POST to the SDK server stand-in; returns its "data". */
    static JSONObject post(String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("yxb.api") + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c.getInputStream())).getJSONObject("data");
    }

    private static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The server stand-in's state in memory. */
    static JSONObject serverState() throws Exception {
        String url = System.getProperty("yxb.api").replace("/sdk/", "/state");
        return new JSONObject(read(new URL(url).openStream()));
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The object the last callgame(...) handed the game, empty when none. */
    static JSONObject lastCall(MainActivity activity) {
        String js = web(activity).getLastEvaluatedJavascript();
        if (js == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject((String) new JSONTokener(js.substring("callgame(".length(), js.length() - 1)).nextValue());
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    static void until(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Lets answers that should not come have their time, then runs what was posted. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
