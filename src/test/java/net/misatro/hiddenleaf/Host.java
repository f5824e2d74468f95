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

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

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
            writeSettings(defaults());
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
        writeSettings(defaults());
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

    /** The settings file's defaults, to change and hand to {@link #writeSettings}. */
    static JSONObject defaults() throws Exception {
        return new JSONObject(Files.readString(new File("stubs/settings.json").toPath()));
    }

    static JSONObject game(JSONObject settings) throws Exception {
        return settings.getJSONObject(PACKAGE);
    }

    static void writeSettings(JSONObject settings) throws Exception {
        Files.writeString(SETTINGS.toPath(), settings.toString());
    }

    /** The server stand-in's state in memory. */
    static JSONObject serverState() throws Exception {
        String url = System.getProperty("yxb.api").replace("/sdk/", "/state");
        try (Scanner scanner = new Scanner(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The object the last callgame(...) handed the game, or null. */
    static JSONObject lastCall(MainActivity activity) throws Exception {
        String js = web(activity).getLastEvaluatedJavascript();
        if (js == null) {
            return null;
        }
        String literal = js.substring("callgame(".length(), js.length() - 1);
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Lets answers that should not come have their time, then runs what was posted. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
