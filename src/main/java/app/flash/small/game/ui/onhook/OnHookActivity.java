/*
 * Hosts a cloud-game web page in a BrowserView and bridges it to native controls. loadGameUrl
 * builds the page address from intent extras and saved preferences, and the page then calls back
 * through JsBridge to report its connection state and window config and to ask for the side menu.
 * Native actions (fullscreen, mute, input mode, refresh, switching game or server, pan and zoom)
 * go to the page as javascript: URLs that call window functions. The flags gameStarted,
 * fullscreen, muted, pointerMode and gameType hold the last known page state and decide which
 * entries buildMenuItems produces. onCreate runs initViews before loadGameUrl because loadGameUrl
 * uses webView.
 */
package app.flash.small.game.ui.onhook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.flash.small.game.BrowserView;
import app.flash.small.game.R;

import base.BaseActivity;

import util.AppInfoUtils;
import util.Logger;
import util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import model.MenuItem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class OnHookActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Parameters follow the '#?' inside the fragment, so they are read by the page's script rather
     * than sent to the server; loadGameUrl appends the token value directly after this prefix.
     */
    private static final String FULL_URL = "https://cloud.example/fc-cloud/0_0_1/#?token=";

    /**
     * Names of global functions in the page, called by building "javascript:" + name + "(args);"
     * and passing it to webView.loadUrl.
     */
    private static final String FULLSCREEN_METHOD = "window.changeFullscreen";
    private static final String MUTE_METHOD = "window.changeMute";
    private static final String REFRESH_GAME_METHOD = "window.refreshGame";
    private static final String SWITCH_GAME_SERVER_METHOD = "window.switchGameServer";
    private static final String TOGGLE_GAME_METHOD = "window.toggleGame";
    private static final String SWITCH_MODE_METHOD = "window.switchMode";
    private static final String GET_WINDOW_CONFIG_METHOD = "window.getWindowConfig";
    private static final String MOVE_METHOD = "window.move";
    private static final String ADD_SCALE_METHOD = "window.addScale";
    private static final String MINUS_SCALE_METHOD = "window.minusScale";

    private static final String MOVE_UP = "up";
    private static final String MOVE_DOWN = "down";
    private static final String MOVE_LEFT = "left";
    private static final String MOVE_RIGHT = "right";

    private static final String FULLSCREEN_YES = "fullscreen";
    private static final String MUTE_YES = "mute";

    /**
     * Sent as numbers to window.switchMode and stored under inputModeKey, so the saved value and
     * the page argument use the same encoding.
     */
    private static final int MODE_POINTER = 0;
    private static final int MODE_TOUCH = 1;

    private static final int GAME_TYPE_H5 = 0;

    /**
     * Menu ids, not positions: handleMenuItem dispatches on getId(), so the list can omit the
     * server item without shifting the meaning of the other entries.
     */
    private static final int MENU_DISCONNECT = 0;
    private static final int MENU_REFRESH = 1;
    private static final int MENU_SWITCH_GAME = 2;
    private static final int MENU_SWITCH_GAME_SERVER = 3;
    private static final int MENU_MUTE = 4;
    private static final int MENU_INPUT_MODE = 5;
    private static final int MENU_SCALE = 6;
    private static final int MENU_EXIT = 7;
    private static final int MENU_FULLSCREEN = 8;

    public final String prefsName = "FlutterSharedPreferences";
    public final String tag = getClass().getSimpleName();
    public final String inputModeKey = "inputMode";
    public BrowserView webView;
    public LinearLayout scaleLayout;
    public View topView, bottomView, leftView, rightView;
    public ImageView amplifyImage, reduceImage;
    public List<MenuItem> menuItems;
    public SharedPreferences prefs;
    public String cloudId;
    /**
     * 游戏启动 true / 未启动 false
     */
    public boolean gameStarted = false;
    /**
     * 全屏 true / 正常 false
     */
    public boolean fullscreen = false;
    /**
     * 静音 true / 正常 false
     */
    public boolean muted = false;
    /**
     * Filled from gameInfo.type in the page's window config.
     */
    public int gameType = GAME_TYPE_H5;
    /**
     * 指针模式 true / 触屏模式 false
     */
    public boolean pointerMode = true;

    /**
     * Mirrors scaleLayout's visibility; it starts false because initViews hides the layout.
     */
    public boolean scaleVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_hook);
        initViews();
        loadGameUrl();
    }

    /**
     * Example with token "abc", cloudId "c1", an empty stored brand and no extras beyond gameId
     * "g9": ...#?token=abc&cloudId=c1&deviceBrand=&opentype=0&gameId=g9. Missing extras become the
     * text "null" in the token and cloudId parts.
     */
    public final void loadGameUrl() {
        SharedPreferences deviceSp = getSharedPreferences(prefsName, MODE_PRIVATE);
        // A missing brand yields an empty string, so the deviceBrand parameter is still sent but
        // empty.
        String deviceBrand = deviceSp.getString("flutter.deviceBrand", "");
        // Assigned here rather than in initViews, so the bridge and the switchTo...Mode methods
        // can only use prefs after this method has run.
        prefs = getSharedPreferences("cloudGame", MODE_PRIVATE);

        String token = getIntent().getStringExtra("token");
        cloudId = getIntent().getStringExtra("cloudId");
        String gameId = getIntent().getStringExtra("gameId");
        String serverId = getIntent().getStringExtra("serverId");

        String icon = getIntent().getStringExtra("icon");
        String gameUrl = getIntent().getStringExtra("url");
        String gameName = getIntent().getStringExtra("name");

        String url = FULL_URL + token + "&cloudId=" + cloudId + "&deviceBrand=" + deviceBrand;
        // opentype=1 opens a game given directly by icon, url and name, and needs all three
        // non-empty; otherwise opentype=0 selects a game by its optional gameId and serverId.
        if (!TextUtils.isEmpty(icon) && !TextUtils.isEmpty(gameUrl) && !TextUtils.isEmpty(gameName)) {
            url += "&opentype=1";
            url += "&icon=" + icon;
            url += "&url=" + gameUrl;
            url += "&name=" + gameName;
        } else {
            url += "&opentype=0";
            if (!TextUtils.isEmpty(gameId)) {
                url += "&gameId=" + gameId;
            }
            if (!TextUtils.isEmpty(serverId)) {
                url += "&serverId=" + serverId;
            }
        }
        // 日志中隐藏 token
        String logUrl = TextUtils.isEmpty(token) ? url : url.replace(token, "***");
        Logger.d(tag, "云挂机地址 ====================>" + logUrl);
        webView.loadUrl(url);
    }

    public final void initViews() {
        scaleLayout = findViewById(R.id.llScale);

        topView = findViewById(R.id.vTop);
        bottomView = findViewById(R.id.vDown);
        leftView = findViewById(R.id.vLeft);
        rightView = findViewById(R.id.vRight);

        amplifyImage = findViewById(R.id.ivAmplify);
        reduceImage = findViewById(R.id.ivReduce);

        scaleLayout.setVisibility(View.GONE);
        topView.setOnClickListener(this);
        bottomView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        amplifyImage.setOnClickListener(this);
        reduceImage.setOnClickListener(this);

        // Looked up after the click listeners are set; the bridge name "FlashGameAPP" is the
        // object the page uses to reach JsBridge methods.
        webView = findViewById(R.id.wv_browser_view);
        webView.setBrowserViewClient(new BrowserClient());
        webView.setBrowserChromeClient(new ChromeClient(webView));
        webView.addJavascriptInterface(new JsBridge(), "FlashGameAPP");

        final WebSettings webSettings = webView.getSettings();
        // Lets the streamed game's audio and video start without a tap inside the page.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Focus goes to the WebView so key events reach the page; onKeyDown still intercepts Back
        // first.
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
    }

    /**
     * H5 页面调用的 JS 接口
     */
    public class JsBridge {

        @JavascriptInterface
        public void callWuyingMsgConnecting(boolean startGame) {
            Logger.d("", "-------------------callWuyingMsgConnecting-------------------" + startGame);
            gameStarted = startGame;
            if (gameStarted) {
                // The 500 ms delay gives the page time to get ready before window.getWindowConfig
                // is called; the answer arrives in onGetWindowConfig.
                new Handler(Looper.getMainLooper()).postDelayed(this::requestGameConfig, 500);
            } else {
                muted = false;
                fullscreen = false;
                if (MenuPanel.isShowing()) {
                    updateMenu();
                }
            }
        }

        @JavascriptInterface
        public void onConnected() {
            Logger.d("", "-------------------已连接-------------------");
            if (prefs != null) {
                int inputMode = prefs.getInt(inputModeKey, MODE_POINTER);
                pointerMode = (inputMode == MODE_POINTER);
                new Handler(Looper.getMainLooper()).postDelayed(() -> switchMode(inputMode), 2500);
            }
        }

        @JavascriptInterface
        public void payUrl(String url) {
            if (url != null) {
                AppInfoUtils.INSTANCE.openWebPage(OnHookActivity.this, url);
            }
        }

        @JavascriptInterface
        public void showRightMenu() {
            // Rebuilt from the current flags each time, so the labels match the latest mute, input
            // and fullscreen state.
            menuItems = buildMenuItems();
            Logger.d("", "是否是静音 ==============>" + menuItems.get(4).getName());
            MenuPanel.show(getPanelHost(), menuItems, this::handleMenuItem);
        }

        @JavascriptInterface
        public void onGetWindowConfig(String s) {
            Logger.d("", "游戏配置返回 ================>" + s);
            if (!TextUtils.isEmpty(s)) {
                try {
                    JsonElement json = JsonParser.parseString(s);
                    if (json.isJsonObject()) {
                        JsonObject config = json.getAsJsonObject();
                        String fullscreen_status = config.get("fullscreen_status").getAsString();
                        String mute_status = config.get("mute_status").getAsString();
                        Logger.d("", "全屏状态 ================>" + fullscreen_status);
                        Logger.d("", "静音状态 ================>" + mute_status);
                        fullscreen = FULLSCREEN_YES.equals(fullscreen_status);
                        muted = MUTE_YES.equals(mute_status);
                        if (config.has("gameInfo") && !config.get("gameInfo").isJsonNull()) {
                            JsonObject infoObj = config.getAsJsonObject("gameInfo");
                            // gameType controls whether buildMenuItems offers the server switch,
                            // which appears only for type 0.
                            gameType = infoObj.get("type").getAsInt();
                            Logger.d("", "游戏类型 ================>" + gameType);
                        }
                        if (MenuPanel.isShowing()) {
                            updateMenu();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 请求游戏配置
         */
        private void requestGameConfig() {
            Logger.d("", "-------------------获取游戏配置-------------------");
            webView.loadUrl("javascript:" + GET_WINDOW_CONFIG_METHOD + "();");
            Logger.d("", "-------------------获取游戏配置完成-------------------");
        }

        private void handleMenuItem(int position) {
            // Ids 0 and 7 share one dialog. Type 2 (disconnect) returns cloudId "1", and type 3
            // (exit) asks about shutting down and returns the real cloudId.
            int itemId = menuItems.get(position).getId();
            if (itemId == MENU_DISCONNECT || itemId == MENU_EXIT) {
                showExitDialog(OnHookActivity.this, itemId == MENU_DISCONNECT ? 2 : 3);
            } else if (itemId == MENU_REFRESH) {
                refreshGame();
            } else if (itemId == MENU_SWITCH_GAME) {
                toggleGame();
            } else if (itemId == MENU_SWITCH_GAME_SERVER) {
                switchGameServer();
            } else if (itemId == MENU_MUTE) {
                toggleMute();
            } else if (itemId == MENU_INPUT_MODE) {
                switchInputMode();
            } else if (itemId == MENU_SCALE) {
                // Only shows or hides the pan and zoom controls, whose clicks are handled in
                // onClick; the page itself is not called.
                scaleVisible = !scaleVisible;
                if (scaleVisible) {
                    scaleLayout.setVisibility(View.VISIBLE);
                } else {
                    scaleLayout.setVisibility(View.GONE);
                }
            } else if (itemId == MENU_FULLSCREEN) {
                toggleFullscreen(true);
            }
        }

        private void switchMode(int mode) {
            webView.loadUrl("javascript:" + SWITCH_MODE_METHOD + "(" + mode + ");");
        }

    }

    /*
        ===================================
        游戏处理
        =================================== */

    /**
     * 切换全屏
     *
     * @param updateUI true:更新菜单 false:不更新
     */
    public final void toggleFullscreen(boolean updateUI) {
        if (gameStarted) {
            fullscreen = !fullscreen;
            webView.loadUrl("javascript:" + FULLSCREEN_METHOD + "(" + fullscreen + ");");
            if (updateUI) {
                updateMenu();
            }
        } else {
            ToastUtils.show("请先启动游戏");
        }
    }

    /**
     * 刷新游戏
     */
    public final void refreshGame() {
        webView.loadUrl("javascript:" + REFRESH_GAME_METHOD + "();");
        // Cleared so that the other actions refuse with a toast until the page reports a
        // connection again. The reload 500 ms later gives the page's refresh call time to run
        // first.
        gameStarted = false;
        MenuPanel.hide();
        new Handler(Looper.getMainLooper()).postDelayed(this::reloadGame, 500);
    }

    private void reloadGame() {
        webView.reload();
    }

    /**
     * 切换区服
     */
    public final void switchGameServer() {
        if (gameStarted) {
            MenuPanel.hide();
            webView.loadUrl("javascript:" + SWITCH_GAME_SERVER_METHOD + "();");
        } else {
            ToastUtils.show("请先启动游戏");
        }
    }

    /**
     * 切换游戏
     */
    public final void toggleGame() {
        if (gameStarted) {
            MenuPanel.hide();
            webView.loadUrl("javascript:" + TOGGLE_GAME_METHOD + "();");
            // After switching games the page is taken out of fullscreen 500 ms later.
            // exitFullscreen goes through toggleFullscreen(false), which flips the flag only while
            // gameStarted is still true.
            if (fullscreen) {
                new Handler(Looper.getMainLooper()).postDelayed(this::exitFullscreen, 500);
            }
        } else {
            ToastUtils.show("请先启动游戏");
        }
    }

    private void exitFullscreen() {
        toggleFullscreen(false);
    }

    /**
     * 开启静音/取消静音
     */
    public final void toggleMute() {
        if (gameStarted) {
            muted = !muted;
            webView.loadUrl("javascript:" + MUTE_METHOD + "(" + muted + ");");
            updateMenu();
        } else {
            ToastUtils.show("请先启动游戏");
        }
    }

    /**
     * 切换输入模式
     */
    public final void switchInputMode() {
        // Works even before the game starts, unlike the other toggles. It relies on prefs having
        // been set by loadGameUrl.
        if (pointerMode) {
            switchToTouchMode();
        } else {
            switchToPointerMode();
        }
    }

    /**
     * 切换点选模式
     */
    public final void switchToPointerMode() {
        webView.loadUrl("javascript:" + SWITCH_MODE_METHOD + "(" + MODE_POINTER + ");");
        pointerMode = true;
        updateMenu();

        // The choice is saved so onConnected can send it again on the next connection.
        prefs.edit().putInt(inputModeKey, MODE_POINTER).apply();
    }

    /**
     * 切换触屏模式
     */
    public final void switchToTouchMode() {
        webView.loadUrl("javascript:" + SWITCH_MODE_METHOD + "(" + MODE_TOUCH + ");");
        pointerMode = false;
        updateMenu();

        prefs.edit().putInt(inputModeKey, MODE_TOUCH).apply();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The four edge views pan the page's view in one direction each, and the two images zoom
        // in or out one step; other ids are ignored.
        int id = v.getId();
        if (id == R.id.vTop) {
            webView.loadUrl("javascript:" + MOVE_METHOD + "('" + MOVE_UP + "');");
        } else if (id == R.id.vDown) {
            webView.loadUrl("javascript:" + MOVE_METHOD + "('" + MOVE_DOWN + "');");
        } else if (id == R.id.vLeft) {
            webView.loadUrl("javascript:" + MOVE_METHOD + "('" + MOVE_LEFT + "');");
        } else if (id == R.id.vRight) {
            webView.loadUrl("javascript:" + MOVE_METHOD + "('" + MOVE_RIGHT + "');");
        } else if (id == R.id.ivAmplify) {
            webView.loadUrl("javascript:" + ADD_SCALE_METHOD + "();");
        } else if (id == R.id.ivReduce) {
            webView.loadUrl("javascript:" + MINUS_SCALE_METHOD + "();");
        }
    }

    /*
        ===================================
        WebView 事件
        =================================== */

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the panel first so it does not outlive the activity, then frees the WebView if
        // initViews created it.
        MenuPanel.hide();
        if (webView != null) {
            webView.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and treated as a disconnect (type 2) and asks for confirmation
            // instead of closing at once.
            showExitDialog(this, 2);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showExitDialog(Context context, int type) {

        // show() comes before setContentView on the window, because AlertDialog sets up its own
        // layout when first shown and would otherwise replace the custom one. The width is 40% of
        // the screen; a 2400 px wide display gives 960 px.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.RoundedDialogTheme).create();
        dialog.show();

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int dialogWidth = (int) (screenWidth * 0.4);

        Objects.requireNonNull(dialog.getWindow()).setContentView(R.layout.dialog_exit_confirm);
        Objects.requireNonNull(dialog.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        Button btnCancel = dialog.findViewById(R.id.btCancel);
        Button btnConfirm = dialog.findViewById(R.id.btConfirm);
        TextView textView = dialog.findViewById(R.id.dialog_text);
        if (type == 3) {
            textView.setText("确认是否关机？");
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent();
                String id = "1";
                // The caller reads cloudId from the result: "1" for a plain disconnect, or the
                // session's cloudId when type is 3.
                if (type == 3) {
                    id = cloudId;
                }
                intent.putExtra("cloudId", id);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Empty page callbacks, so page-load events and errors have no effect here.
     */
    public static class BrowserClient extends BrowserView.BrowserViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Forwards the BrowserView to its parent; progress updates are ignored.
     */
    public static class ChromeClient extends BrowserView.BrowserChromeClient {
        public ChromeClient(BrowserView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
        }
    }

    /*
        ===================================
        菜单
        =================================== */

    /**
     * 更新菜单
     */
    public void updateMenu() {
        Logger.d("", "-------------------updateMenu-------------------");
        menuItems = buildMenuItems();
        MenuPanel.show(getPanelHost(), menuItems, null);
    }

    /**
     * 构建菜单数据
     *
     * @return 菜单集合
     */
    public List<MenuItem> buildMenuItems() {
        // Builds 8 items when gameType is 0 and 7 otherwise. Each toggle entry's label shows the
        // current state: "声音" while muted, "静音" while unmuted, and the matching texts for input
        // mode and fullscreen.
        List<MenuItem> items = new ArrayList<>();

        items.add(new MenuItem(MENU_DISCONNECT, "断开连接", R.mipmap.ic_cloud_disconnect));
        items.add(new MenuItem(MENU_REFRESH, "刷新", R.mipmap.ic_cloud_refresh));
        items.add(new MenuItem(MENU_SWITCH_GAME, "切换游戏", R.mipmap.ic_cloud_switch_game));
        if (gameType == GAME_TYPE_H5) {
            items.add(new MenuItem(MENU_SWITCH_GAME_SERVER, "切换区服", R.mipmap.ic_cloud_switch_server));
        }
        if (muted) {
            items.add(new MenuItem(MENU_MUTE, "声音", R.mipmap.ic_cloud_sound));
        } else {
            items.add(new MenuItem(MENU_MUTE, "静音", R.mipmap.ic_cloud_mute));
        }
        if (pointerMode) {
            items.add(new MenuItem(MENU_INPUT_MODE, "指针模式", R.mipmap.ic_cloud_pointer));
        } else {
            items.add(new MenuItem(MENU_INPUT_MODE, "触屏模式", R.mipmap.ic_cloud_touchscreen));
        }
        items.add(new MenuItem(MENU_SCALE, "画面缩放", R.mipmap.ic_cloud_scale));
        if (fullscreen) {
            items.add(new MenuItem(MENU_FULLSCREEN, "取消全屏", R.mipmap.ic_cloud_exit_fullscreen));
        } else {
            items.add(new MenuItem(MENU_FULLSCREEN, "全屏", R.mipmap.ic_cloud_fullscreen));
        }

        return items;
    }

}
