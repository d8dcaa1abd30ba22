/*
 * Hosts a remote web page in a landscape BrowserView and lets that page talk to the app. onCreate
 * wires the view, then loadPreferences loads remoteUrl and reads account fields from shared
 * preferences. Those fields are shared with JsBridge, which the page calls as FlashGameAPP.
 * PageClient records each started page in pageUrl, and fromRemotePage uses it to hand account
 * values only to pages whose scheme, host and port match remoteUrl. Track events from the page
 * become GET requests sent through OkHttp. Keyboard height and back presses are pushed into the
 * page as JavaScript calls.
 */
package app.flash.small.game.ui.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.flash.small.game.BrowserView;
import app.flash.small.game.R;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import util.AppInfoUtils;
import util.Logger;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class RemoteWebActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Default page address. loadPreferences may replace it before anything loads, and
     * fromRemotePage compares against whatever value it holds at call time.
     */
    public String remoteUrl = "https://soft.gamesite.example/webrtc-wap/0_0_2"; // 正式地址
    public final String logTag = RemoteWebActivity.this.getClass().getSimpleName();
    /**
     * Preference file read by loadPreferences. Every key read from it carries a flutter. prefix.
     */
    public final String prefsName = "FlutterSharedPreferences";
    public BrowserView browserView;

    /**
     * Account fields are set by loadPreferences with empty-string defaults. They stay null until
     * onCreate has run it.
     */
    public String token;
    public String userId;
    public String uuId;
    public String pcUuId;
    public String deviceName;
    public String screenResolution;
    /**
     * A value of 0 means unset, and buildTrackUrl sends 1 in its place.
     */
    public int accountType;
    /**
     * PageClient writes this on the UI thread, while JsBridge methods read it on the thread the
     * WebView uses for bridge calls, hence volatile.
     */
    public volatile String pageUrl; // 当前页面地址，JsBridge 据此判断来源

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // 让键盘通过 pan 的方式顶开页面
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_remote_web);

        // initBrowserView must run first, because loadPreferences calls browserView.loadUrl and
        // the bridge must be attached before the page loads.
        initBrowserView();
        loadPreferences();
        setupKeyboardListener();
        registerBackCallback();
    }

    @Override
    public void onClick(View v) {}

    // 销毁时释放 browserView
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (browserView != null) {
            browserView.onDestroy();
        }
    }

    //////////////////////////////////////////////// web页面与App相通 /////////////////////////////////////////////
    public class JsBridge {
        /**
         * Every getter below except getDeviceName returns null unless fromRemotePage accepts the
         * current page.
         */
        @JavascriptInterface
        public String getToken() {
            return fromRemotePage() ? token : null;
        }
        @JavascriptInterface
        public String getUserId() {
            return fromRemotePage() ? userId : null;
        }
        @JavascriptInterface
        public String getUUID() {
            return fromRemotePage() ? uuId : null;
        }
        @JavascriptInterface
        public String getLinkedZcid() {
            return fromRemotePage() ? pcUuId : null;
        }
        @JavascriptInterface
        public String getDeviceName() {
            return deviceName;
        }
        @JavascriptInterface
        public void exitRemote() {
            // Closes the activity from page script, and onDestroy then releases browserView.
            finish();
        }
        @JavascriptInterface
        public void addTrackEvent(String data) {
            sendTrackEvent(data);
        }
        @JavascriptInterface
        public void toggleOrientation() {
            // Flips between the two orientations based on the current configuration. Any other
            // value, such as undefined, leaves the requested orientation unchanged.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 切换到横屏
                Logger.log("", "-------------------切换到横屏-------------------");
                RemoteWebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 切换到竖屏
                Logger.log("", "-------------------切换到竖屏-------------------");
                RemoteWebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    // 账号信息只交给与 remoteUrl 同源的页面
    public final boolean fromRemotePage() {
        // String.valueOf turns a null pageUrl into the text null, which parses with no scheme or
        // host, so the check returns false instead of throwing.
        Uri page = Uri.parse(String.valueOf(pageUrl));
        Uri remote = Uri.parse(remoteUrl);
        // getPort is -1 when no port is written. The same host with an explicit :443 gives 443
        // against -1 and is rejected.
        return TextUtils.equals(page.getScheme(), remote.getScheme()) && TextUtils.equals(page.getHost(), remote.getHost())
                && page.getPort() == remote.getPort();
    }

    // 处理埋点事件
    public final void sendTrackEvent(String data) {
        Logger.log("", "data ========埋点事件========>" + data);
        String eventName = "";
        JsonObject dataJson = null;
        // JSON that is not an object, such as an array, leaves eventName empty and dataJson null,
        // and the event is still sent.
        JsonElement jsonElement = JsonParser.parseString(data);
        if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // 获取事件key
            eventName = jsonObject.get("event").toString().replace("\"", "");
            // 获取事件value
            dataJson = jsonObject.getAsJsonObject("data");
        }

        Logger.log("", "eventName ========埋点事件========>" + eventName);
        Logger.log("", "dataJson ========埋点事件========>" + dataJson);

        // 上报埋点
        String url = buildTrackUrl(eventName, dataJson);

        OkHttpClient okHttpClient = new OkHttpClient();
        // The headers carry the account fields from loadPreferences. OkHttp's addHeader does not
        // accept null values, so these fields must already be set.
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("uid", userId)
                .addHeader("zcid", uuId)
                .addHeader("device", android.os.Build.MODEL)
                .addHeader("product", "APP")
                .addHeader("os", "Android")
                .addHeader("Cookie", "fctoken="+token+";domain=gamesite.example;path=/")
                .addHeader("fctoken", token)
                .build();

        Logger.log(logTag, "埋点地址 =======>" + url);

        Call call = okHttpClient.newCall(request);
        // enqueue runs the request on OkHttp's own threads. Both callbacks only log, so a failed
        // upload is never retried.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Logger.log(logTag, "--------------------埋点添加成功-------------------");
                }
                // Closing the response releases its body and connection whether or not the request
                // succeeded.
                response.close();
            }
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(logTag, "埋点添加失败 ==================>" + e.getMessage());
            }
        });

    }

    // 构建埋点url
    public final String buildTrackUrl(String eventName, JsonObject dataJson) {
        JsonObject params = new JsonObject();
        // 账号类型，未设置时为 1
        params.addProperty("account_type", accountType == 0 ? 1 : accountType);
        params.addProperty("uid", userId);
        params.addProperty("model", deviceName);
        params.addProperty("screen", screenResolution);
        params.addProperty("remote_url", remoteUrl);
        params.add("data_content", dataJson);

        AppInfoUtils appInfo  = AppInfoUtils.INSTANCE;

        // Only the event name and the JSON data are URI-encoded, and the other values are appended
        // as they are. time is in seconds, so 1700000000123 ms becomes 1700000000.
        String url = "https://tongji.gamesite.example/hm4.gif?uid=" + userId + "&zcid=" + uuId + "&um=" + uuId
                + "&product=APP" + "&platform=Android" + "&osversion=Android" + appInfo.getOsVersion() + "&channel=90001"
                + "&version=" + appInfo.getAppVersion() + "&event=" + Uri.encode(eventName) + "&data=" + Uri.encode(new Gson().toJson(params))
                + "&time=" + (int) (System.currentTimeMillis() / 1000);

        return url;
    }

    //////////////////////////////////////////////// 配置相关方法 /////////////////////////////////////////////
    // 从 SharedPreferences 中读取需要的值
    public final void loadPreferences() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // When isLongClick is true, a fixed local-network address replaces the default before the
        // page loads.
        boolean isLongClick = sharedPreferences.getBoolean("flutter.isLongClick", false);
        if (isLongClick) {
            remoteUrl = "http://192.168.12.12:8090";
        }
        Logger.log(logTag, "远程web地址 ====================>" + remoteUrl);
        // pageUrl is set before loading starts, so bridge calls made before onPageStarted are
        // still checked against the remote origin.
        pageUrl = remoteUrl;
        browserView.loadUrl(remoteUrl);

        token = sharedPreferences.getString("flutter.tokenKey", "");
        userId = sharedPreferences.getString("flutter.userId", "");
        uuId = sharedPreferences.getString("flutter.uuId", "");
        pcUuId = sharedPreferences.getString("flutter.pcUuId", "");
        deviceName = sharedPreferences.getString("flutter.deviceName", "");
        screenResolution = sharedPreferences.getString("flutter.screenResolution", "");
        // The value is stored as a long, and the cast keeps its low 32 bits.
        accountType = (int)sharedPreferences.getLong("flutter.accountType", 0);

        // The token is masked in the log, and only its presence is shown.
        Logger.log(logTag, "token ====================>" + (TextUtils.isEmpty(token) ? "" : "******"));
        Logger.log(logTag, "userId ====================>" + userId);
        Logger.log(logTag, "uuId ====================>" + uuId);
        Logger.log(logTag, "pcUuId ====================>" + pcUuId);
        Logger.log(logTag, "deviceName ====================>" + deviceName);
        Logger.log(logTag, "screenResolution ====================>" + screenResolution);
        Logger.log(logTag, "accountType ====================>" + accountType);
    }

    /////////////////////////////////////////// 页面处理相关方法 ///////////////////////////////////////////////
    public final void initBrowserView() {
        browserView = findViewById(R.id.wv_browser_view);
        // PageClient keeps pageUrl current, and fromRemotePage depends on it.
        browserView.setBrowserViewClient(new PageClient());
        browserView.setBrowserChromeClient(new ChromeClient(browserView));
        // The same bridge object serves every page the view loads, so the origin is checked on
        // each call instead of here.
        browserView.addJavascriptInterface(new JsBridge(), "FlashGameAPP");

        // Lets page media start without a user tap.
        browserView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // 启用硬件加速
        browserView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 设置输入焦点
        browserView.setFocusableInTouchMode(true);
        browserView.requestFocus();
    }

    public class PageClient extends BrowserView.BrowserViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for each navigation, so the origin checked by the bridge follows redirects and
            // link clicks.
            pageUrl = url;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
        @Override
        public void onPageFinished(WebView view, String url) {}
    }

    public class ChromeClient extends BrowserView.BrowserChromeClient {
        public ChromeClient(BrowserView browserView) {
            super(browserView);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {}

    }

    // 监听软键盘显示
    public void setupKeyboardListener() {
        // The root view's height is compared with the visible window frame on each layout pass.
        final View rootView = findViewById(android.R.id.content).getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new android.graphics.Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getHeight();
                        int visibleHeight = r.height();
                        // For example, a root height of 1080 with 700 visible gives 380, which is
                        // over 150, so the keyboard counts as shown. A gap of 100 sends 0.
                        int keyboardHeight = screenHeight - visibleHeight;

                        Logger.log(logTag, "screenHeight ===================>" + screenHeight);
                        Logger.log(logTag, "visibleHeight ===================>" + visibleHeight);
                        Logger.log(logTag, "keyboardHeight ===================>" + keyboardHeight);

                        // This runs on every global layout, so the page receives repeated calls
                        // with the same value, and window.onKeyboardStateChanged must exist on the
                        // page.
                        if (keyboardHeight > 150) { // 键盘弹出
                            Logger.log(logTag, "-----------------------软键盘显示-----------------------");
                            String js = "javascript:window.onKeyboardStateChanged(" + keyboardHeight + ");";
                            browserView.loadUrl(js);
                        } else { // 键盘隐藏
                            Logger.log(logTag, "-----------------------软键盘隐藏-----------------------");
                            String js = "javascript:window.onKeyboardStateChanged(0);";
                            browserView.loadUrl(js);
                        }
                    }
                }
        );
    }

    // 返回键交给网页处理
    public final void registerBackCallback(){
        // The callback is enabled and tied to this activity's lifecycle. It takes every back
        // press, so back never closes the activity by itself, and the page has to call exitRemote
        // to leave.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                browserView.loadUrl("javascript:window.onBack();");
            }
        });
    }

}
