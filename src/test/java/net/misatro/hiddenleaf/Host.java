/*
 * Shared setup for every test. start() loads the settings, starts the Python server once per JVM,
 * resets the SDK singletons and binds the billing store. Tests then edit settings through config()
 * or game(), call save(), start MainActivity and poll with until() or settle(). Because start()
 * reloads stubs/settings.json each time, edits never carry over from one case into the next.
 */
package net.misatro.hiddenleaf;

import static org.robolectric.Shadows.shadowOf;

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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The host's part for tests and AppStart: runs stubs/server.py once, points the app at it,
 * registers the billing stand-in and starts each case with fresh SDK singletons and settings.
 */
final class Host {

    static final String PACKAGE = "net.misatro.hiddenleaf";
    /**
     * This is the file the server is given, so settings reach it only when save() writes this
     * path.
     */
    private static final Path SETTINGS = Path.of("target/test-settings.json");
    static JSONObject settings;

    static StandInBillingStore start() throws Exception {
        settings = new JSONObject(Files.readString(Path.of("stubs/settings.json")));
        save();
        // System properties outlive each case in the JVM, so only the first call starts the server
        // and later calls reuse its address.
        if (System.getProperty("yxb.api") == null) {
            Process server = new ProcessBuilder("python3", "stubs/server.py", "0", SETTINGS.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The first space-separated word of the server's first output line is taken as its
            // host and port.
            String address = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[0];
            System.setProperty("hiddenleaf.cfg", "http://" + address + "/hiddenleaf/login.php");
            System.setProperty("yxb.api", "http://" + address + "/sdk/");
        }
        // Each class must declare a static field named instance. Setting it to null, with a null
        // receiver because the field is static, drops the object the previous case used.
        for (Class<?> c : new Class<?>[]{SdkManager.class, LoginManager.class, AccountManager.class, PayManager.class}) {
            var field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        StandInBillingStore store = new StandInBillingStore(RuntimeEnvironment.getApplication());
        // Any bindService call for the billing bind action aimed at the Play Store package is
        // answered with this store object as its service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInBillingStore"), store);
        return store;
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
        Files.writeString(SETTINGS, settings.toString());
    }

    /** A POST to the SDK server stand-in (form given) or the GET of its state in memory (form null). */
    static JSONObject server(String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("yxb.api").replace("sdk/", endpoint)).openConnection();
        if (form != null) {
            // Enabling output makes HttpURLConnection send a POST with the form as its body,
            // encoded in the platform's default charset.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes());
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes()));
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** What the last callgame(...) handed the game, empty when none. */
    static JSONObject lastCall(MainActivity activity) throws Exception {
        String js = web(activity).getLastEvaluatedJavascript();
        // The script has the form callgame("..."). Cutting the nine-character prefix and the
        // closing bracket leaves a JavaScript string literal, which JSONTokener reads back into
        // JSON text. For example, callgame("{\"act\":\"screen\"}") gives {"act":"screen"}.
        return js == null ? new JSONObject()
                : new JSONObject((String) new JSONTokener(js.substring("callgame(".length(), js.length() - 1)).nextValue());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    static void until(Check condition) throws Exception {
        // The condition is tested before each idle, against a ten-second deadline, with 10 ms
        // pauses so other threads can deliver their answers.
        for (long end = System.currentTimeMillis() + 10_000; !condition.holds(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets answers that should not come have their time, then runs what was posted. */
    static void settle() throws Exception {
        // Used before asserting that something did not happen, where there is no condition to wait
        // for.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
