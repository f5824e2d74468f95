/*
 * Hosts a browser game in a full-screen WebView and bridges it to YXBSDK for login, payment and
 * tracking. onCreate shows the launch overlay and sets up the WebView, then fetches a JSON config
 * array with OkHttp. Depending on the config's server-state field, the game URL is loaded at once
 * or only after YXBSDK init succeeds. Page script calls the activity's bridge methods through the
 * object g2c, and the activity answers by evaluating callgame(...) with a JSON string of act and
 * data. The flags firstOpen, finishOpen and serverState are shared by the page callbacks, the
 * retry link and the bridge methods to decide when overlays hide and when retry tips show.
 */
package net.misatro.hiddenleaf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.toast.ToastUtils;
import com.garbeza.sdk.YXBListener;
import com.garbeza.sdk.YXBSDK;
import com.garbeza.sdk.YXBTrackUtil;
import com.garbeza.sdk.data.model.OrderInfo;
import com.garbeza.sdk.data.model.RoleInfo;
import com.garbeza.sdk.data.model.UserInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.misatro.hiddenleaf.manager.AndroidBug5497Workaround;
import net.misatro.hiddenleaf.manager.ScreenManager;
import net.misatro.hiddenleaf.utils.SPUtil;
import net.misatro.hiddenleaf.utils.StringUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * The progress bar, image and text together form the launch overlay that finishStartGame
     * hides.
     */
    private ProgressBar progressBar;
    private ImageView imageView;
    private TextView textView;

    /**
     * Time of the last back press that showed the exit toast; a second press within 1000 ms
     * finishes the activity.
     */
    private long preBackPressedTime;

    /**
     * True until the first onPageStarted, and set back to true by the retry link, so the next page
     * start always shows the retry tips.
     */
    private boolean firstOpen = true;
    /**
     * Guards addScreenManager so only one ScreenManager is created, on the first onPageFinished.
     */
    private boolean finishOpen = false;

    /**
     * Filled from the config response on an OkHttp thread; gameServer is passed to loadUrl, and
     * gameId and gameKey are passed to YXBSDK.init.
     */
    private String gameServer;
    private String gameId;
    private String gameKey;
    /**
     * A value of 0 loads the game at once; any other value runs init first. The value 1 also
     * suppresses retry tips on later page starts and keeps the overlay up until the page calls
     * login.
     */
    private int serverState;

    /**
     * Account from the latest login callback, reset to null on each login call so the first
     * success reports login.
     */
    private UserInfo user;
    /**
     * Set on the first initSuccess so that repeated success callbacks load the game only once.
     */
    private boolean initSuccess =  false;
    private int initTimes = 0;

    /**
     * Created in addScreenManager and unregistered in onDestroy; it stays null until a page
     * finishes loading.
     */
    private ScreenManager screenManager;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, so the window is configured
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressbar);
        imageView = findViewById(R.id.iamgeview);
        textView = findViewById(R.id.textview);
        AndroidBug5497Workaround.assistActivity(this);

        // preStartGame runs before getGameCfg so the WebView clients and bridge are in place
        // before any response calls startGame or init.
        preStartGame();
        getGameCfg();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // YXBSDK receives each lifecycle event of this activity; onPause and onDestroy forward
        // theirs the same way.
        YXBSDK.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        YXBSDK.getInstance().onPause();
    }

    @Override
    public void onBackPressed() {
        // Example: presses at 0 ms and 700 ms finish the activity, while a second press at 1500 ms
        // only shows the toast again and restarts the window.
        if (System.currentTimeMillis() - preBackPressedTime > 1000) {
            ToastUtils.show(R.string.click_agin_to_exit);
            preBackPressedTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (screenManager != null) {
            screenManager.unregisterListener();
        }

        YXBSDK.getInstance().onDestroy();

        // The WebView is detached from its parent before destroy, and the field is nulled so
        // startGame does nothing afterwards.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // YXBSDK returns true when it consumed the result; only other results reach the default
        // handling.
        if (!YXBSDK.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the package name read back through PackageManager, or an empty string if the lookup
     * throws.
     */
    private String getPackageName(Context context) {
        String pkName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            pkName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkName;
    }

    /**
    * 从服务器获取参数
    *
    * */
    private void getGameCfg() {
        // The base address can be overridden by the hiddenleaf.cfg system property; the package
        // name is appended unencoded as the package parameter.
        String targetUrl =  System.getProperty("hiddenleaf.cfg", "https://game.example/hiddenleaf/login.php") + "?package=" + getPackageName(this);
        Request.Builder builder = new Request.Builder()
                .url(targetUrl)
                .method("GET", null);
        // A new client is built for each call, and the request is enqueued, so both callbacks run
        // on an OkHttp background thread.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.show(getString(R.string.network_error) + ":" + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read as a JSON array of state, message, game URL, server state,
                    // game id and game key; a non-zero state shows element 1 as the error text.
                    String body = Objects.requireNonNull(response.body()).string();
                    JSONArray dArray = new JSONArray(body);
                    // An empty array or a JSON parse error leaves the game unloaded.
                    if (dArray.length() > 0) {
                        int state = dArray.optInt(0);
                        if (state != 0) {
                            ToastUtils.show(dArray.optString(1, getString(R.string.network_error)));
                        } else {
                            gameServer = dArray.optString(2);
                            serverState = dArray.optInt(3);
                            gameId = dArray.optString(4);
                            gameKey = dArray.optString(5);
                            if (serverState == 0) {
                                // The separator is always an ampersand: game?x=1 becomes
                                // game?x=1&u=42 when SPUtil returns 42. The init path adds no user
                                // id.
                                gameServer = gameServer + "&u=" + SPUtil.getUserId(MainActivity.this);
                                // loadUrl and SDK init are moved off the OkHttp thread onto the UI
                                // thread.
                                runOnUiThread(() -> {
                                    startGame();
                                });
                            } else {
                                runOnUiThread(() -> {
                                    init();
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    ToastUtils.show(e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
    * 初始化YXB SDK
    */
    private void init() {
        // A config response or init retry that arrives after the activity is destroyed stops here.
        if (isDestroyed()) {
            return;
        }
        YXBSDK.getInstance().init(this, gameId, gameKey, new YXBListener.IInitListener() {
            @Override
            public void initSuccess(String deviceId) {
                if (!initSuccess) {
                    initSuccess = true;
                    startGame();
                }
            }

            @Override
            public void initFail(String s) {
                // Retries at once. The first and second failures call init again; the third shows
                // the SDK's message and stops, leaving the game unloaded.
                initTimes++;
                if (initTimes < 3) {
                    init();
                } else {
                    ToastUtils.show(s);
                }
            }
        });
    }

    /**
    * 启动游戏准备
    * 显示launch，隐藏重连提示
    * 初始化WebView运行环境
    */
    private void preStartGame() {
        // Puts the overlay back in its loading state: progress bar and launch image shown, retry
        // text hidden.
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        initRuntime();
    }

    private void initRuntime() {
        // Exposes this activity's @JavascriptInterface methods to page script as the object g2c.
        webView.addJavascriptInterface(this, "g2c");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The first page start always shows the retry link; later starts show it unless
                // serverState is 1.
                if (firstOpen) {
                    firstOpen = false;
                    showRetryTips();
                } else {
                    if (serverState != 1) {
                        showRetryTips();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // ScreenManager starts only after the first finished page, so screen events reach
                // a page that can receive callgame.
                if (!finishOpen) {
                    finishOpen = true;
                    addScreenManager();
                }

                // When serverState is 1, the overlay stays until the page calls login.
                if(serverState != 1) {
                    finishStartGame();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // JavaScript alerts appear as a native dialog; returning true tells the WebView
                // the JsResult is handled here, and both OK and cancel resolve it.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only values from 1 to 100 update the bar; 0 is ignored.
                if (newProgress > 0 && newProgress <= 100) {
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // Script, DOM storage, database and cache are enabled for the game page; zoom is off, and
        // wide viewport with overview mode fits the page to the screen width.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setMixedContentMode exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    private void finishStartGame() {
        // Posted to the UI thread because login calls this from the JavaScript bridge thread.
        runOnUiThread(() -> {
            textView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        });
    }

    /**
    * 启动网络游戏
    */
    private void startGame() {
        if (webView != null) {
            webView.loadUrl(gameServer);
        }
    }

    /**
    * 显示可点击的重新加载提示
    */
    private void showRetryTips() {
        // The clickable span covers characters 49 to 58 of retry_load, so that string must be at
        // least 58 characters long or setSpan throws.
        SpannableString ss = new SpannableString(getString(R.string.retry_load));
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Sets firstOpen after reload so the following page start shows the tips again.
                webView.reload();
                firstOpen = true;
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn red without an underline.
                ds.setColor(getResources().getColor(R.color.red));
                ds.setUnderlineText(false);
            }
        }, 49, 58, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(ss);
        // LinkMovementMethod lets the span receive clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setVisibility(View.VISIBLE);
    }

    private void addScreenManager() {
        screenManager = new ScreenManager(this);
        // Each screen state change reaches the page with act screen and data on, off or present.
        screenManager.begin(new ScreenManager.IScreenStateListener() {
            @Override
            public void onScreenOn() {
                callGame("screen", "on");
            }

            @Override
            public void onScreenOff() {
                callGame("screen", "off");
            }

            @Override
            public void onUserPresent() {
                callGame("screen", "present");
            }
        });
    }

    /**
    * 登录平台账号
    */
    @JavascriptInterface
    public void login(String s) {
        // When serverState is 1, this call from the page is what hides the launch overlay.
        if (serverState == 1) {
            finishStartGame();
        }
        user = null;
        YXBSDK.getInstance().login(this, new YXBListener.ILoginListener() {
            @Override
            public void loginSuccess(UserInfo userInfo) {
                // The data order sent to the page is userId, loginName, token, tokenExpire.
                String[] data = new String[]{userInfo.getUserId(), userInfo.getLoginName(), userInfo.getToken(), userInfo.getTokenExpire()};
                if (user == null) {
                    user = userInfo;
                    callGame("login", data);
                } else {
                    // A later success with the same user id is ignored; a different user id
                    // replaces user and asks the page to reload with empty data.
                    if (!user.getUserId().equals(userInfo.getUserId())) {
                        user = userInfo;
                        callGame("reload", "");
                    }
                }
            }

            @Override
            public void loginFail(UserInfo userInfo) {
                // A failure without user info falls back to the network error text.
                ToastUtils.show(userInfo != null ? userInfo.getErrorMessage() : getString(R.string.network_error));
            }

            @Override
            public void loginError() {
                ToastUtils.show(getString(R.string.network_error));
            }
        });
    }

    /**
    * 拉取支付界面
    */
    @JavascriptInterface
    public void pay(String s) {
        if (!StringUtil.isEmpty(s)) {
            try {
                // Indexes 0 to 2 and 5 pass through as strings, 3 is the goods key, 4 is the
                // amount as a float and 6 is the currency, defaulting to RUB. Malformed JSON is
                // logged and no payment starts.
                JSONArray jsonArray = new JSONArray(s);
                OrderInfo orderInfo = new OrderInfo(
                    jsonArray.optString(0),
                    jsonArray.optString(1),
                    jsonArray.optString(2),
                    jsonArray.optString(3),// goodsKey
                    getGoodsId(jsonArray.optString(3)),// goodsId
                    (float)jsonArray.optDouble(4),
                    jsonArray.optString(5),
                    jsonArray.optString(6, "RUB")// 货币类型
                );

                // No result listener is registered here.
                YXBSDK.getInstance().pay(this, orderInfo, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String getGoodsId(String goodsKey) {
        // Only the text after the last underscore is kept. gem_pack_60 gives
        // net.misatro.hiddenleaf.60, a key without underscores is used whole, and an empty key
        // yields the package name followed by a dot.
        String[] gks = goodsKey.split("_");
        return getPackageName() + "." + gks[gks.length - 1];
    }

    @JavascriptInterface
    public void payok(String s) {
        if(!StringUtil.isEmpty(s)) {
            try {
                JSONArray jsonArray = new JSONArray(s);
                // trackPurchase receives the array elements in reverse order: index 2, then 1,
                // then 0.
                YXBTrackUtil.trackPurchase(this,
                        jsonArray.optString(2),
                        jsonArray.optString(1),
                        jsonArray.optString(0)
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void data(String s) {
        if (!StringUtil.isEmpty(s)) {
            try {
                JSONArray jsonArray = new JSONArray(s);
                // Index 0 is the operation, and a missing or zero value records nothing. Any other
                // op first tracks the role from indexes 1 to 6; then op 1 adds signup, and ops 2
                // and 3 add login and level-up using index 4.
                int op = jsonArray.optInt(0, 0);
                if (op != 0) {
                    RoleInfo roleInfo = new RoleInfo(
                            jsonArray.optString(1),
                            jsonArray.optString(2),
                            jsonArray.optString(3),
                            jsonArray.optString(4),
                            jsonArray.optString(5),
                            jsonArray.optString(6, "0")
                    );

                    YXBTrackUtil.trackRole(this, roleInfo);
                }

                if (op == 1) {
                    YXBTrackUtil.trackSignup(this);
                } else if (op == 2) {
                    YXBTrackUtil.trackLogin(this, jsonArray.optString(4));
                } else if (op == 3) {
                    YXBTrackUtil.trackLevelup(this, jsonArray.optString(4));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void track(String s) {
        if(!StringUtil.isEmpty(s)) {
            // The whole string is the event name, sent with an empty parameter map.
            YXBTrackUtil.trackEvent(this, s, new HashMap<>());
        }
    }

    @JavascriptInterface
    public void openurl(String s) {
        if (!StringUtil.isEmpty(s)) {
            // The string is parsed as a URI and opened with ACTION_VIEW, so the system picks the
            // handling app.
            startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(s))
            );
        }
    }

    /**
    * 调用javascript接口回调
    */
    private void callGame(String action, String data) {
        // Builds an object with act and data, then escapes it with StringUtil.toJsString before
        // doCallGame wraps it in double quotes.
        Map<String, Object> map = new HashMap<>();
        map.put("act", action);
        map.put("data", data);
        String value = new JSONObject(map).toString();
        doCallGame( StringUtil.toJsString(value));
    }

    /**
     * The same envelope with data given as a String array, as used for login.
     */
    private void callGame(String action, String[] data) {
        Map<String, Object> map = new HashMap<>();
        map.put("act", action);
        map.put("data", data);
        String value = new JSONObject(map).toString();
        doCallGame( StringUtil.toJsString(value));
    }

    private void doCallGame(String value) {
        // evaluateJavascript is posted to the UI thread because callers include bridge and
        // listener threads. The page must define a global callgame function, and its result is
        // discarded.
        runOnUiThread(() -> {
            String js = "callgame(\"" + value + "\")";
            webView.evaluateJavascript(js, s -> {});
        });
    }
}
