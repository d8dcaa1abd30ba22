/*
 * Tests OnHookActivity by calling its JsBridge directly, as the page would, and reading back the
 * last javascript: call the activity sent to the WebView; js strips the javascript:window. prefix
 * from it. Timed behavior is checked by advancing the main looper with idle. The right menu is
 * read from the last child that MenuPanel added to the panel host. start builds a fresh screen
 * with token t1 and cloudId c9 plus optional extra pairs, so every test begins from the initial
 * load of the cloud URL.
 */
package app.flash.small.game.ui.onhook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.flash.small.game.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page is played through the JsBridge; what the screen sends it is the WebView's last URL.
 */
@RunWith(RobolectricTestRunner.class)
public class OnHookActivityTest {
    /**
     * Prefix of the first URL the screen loads; the tests append the device brand and the game
     * parameters.
     */
    private static final String CLOUD = "https://cloud.example/fc-cloud/0_0_1/#?token=t1&cloudId=c9&deviceBrand=";

    private ActivityController<OnHookActivity> controller;
    private OnHookActivity activity;
    private OnHookActivity.JsBridge page;

    @Test
    public void loadsCloudUrlWithGameLink() {
        // The brand is read from this preference file and key when the screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.deviceBrand", "Pixel").commit();
        start("gameId", "g1", "serverId", "s1", "icon", "i.png", "url", "http://g", "name", "Game");
        // With gameId, serverId, icon, url and name all given, the URL uses opentype 1 and carries
        // icon, url and name; gameId and serverId are not in it.
        assertEquals(CLOUD + "Pixel&opentype=1&icon=i.png&url=http://g&name=Game", js());
    }

    @Test
    public void loadsOpentype0WhenLinkIncomplete() {
        start("gameId", "g1", "icon", "i.png", "url", "http://g");
        // Without serverId and name the link is incomplete: opentype 0 with only gameId, and with
        // no stored brand, deviceBrand= stays blank.
        assertEquals(CLOUD + "&opentype=0&gameId=g1", js());
    }

    @Test
    public void pageCallsSetStateAndAskThePage() {
        start();
        // Connecting sets gameStarted at once, but the window config is requested only after 500
        // ms: at 499 ms the last URL is still the cloud page.
        page.callWuyingMsgConnecting(true);
        assertTrue(activity.gameStarted);
        idle(499);
        assertTrue(js().startsWith(CLOUD));
        idle(1);
        assertEquals("getWindowConfig();", js());
        // This config sets fullscreen, mute and game type 1. Type 1 leaves out the switch-server
        // item, and the labels offer sound and exit fullscreen.
        page.onGetWindowConfig("{\"fullscreen_status\":\"fullscreen\",\"mute_status\":\"mute\",\"gameInfo\":{\"type\":1}}");
        page.showRightMenu();
        assertEquals("[断开连接, 刷新, 切换游戏, 声音, 指针模式, 画面缩放, 取消全屏]", labels());
        // Index 3 is the sound item in this seven-item menu; tapping it unmutes.
        tap(3);
        assertEquals("changeMute(false);", js());
        // Disconnecting resets started, muted and fullscreen, and the open menu is redrawn with
        // the default sound and fullscreen labels.
        page.callWuyingMsgConnecting(false);
        assertFalse(activity.gameStarted || activity.muted || activity.fullscreen);
        assertEquals("[断开连接, 刷新, 切换游戏, 静音, 指针模式, 画面缩放, 全屏]", labels());
        page.onConnected();
        idle(2499);
        assertEquals("changeMute(false);", js());
        // After onConnected, switchMode with the stored input mode, 0 by default, is sent at 2500
        // ms and not before.
        idle(1);
        assertEquals("switchMode(0);", js());
        // A null pay URL starts nothing; a real one is opened as a view intent.
        page.payUrl(null);
        page.payUrl("https://pay.example/p");
        assertEquals("https://pay.example/p", shadowOf(activity).getNextStartedActivity().toUri(0));
    }

    @Test
    public void badConfigChangesNothing() {
        start();
        // Malformed JSON, or a config missing any of fullscreen_status, mute_status or gameInfo,
        // leaves fullscreen, muted and gameType at their defaults.
        page.onGetWindowConfig("{\"fullscreen_status\":\"fullscreen\",");
        page.onGetWindowConfig("{\"fullscreen_status\":\"fullscreen\"}");
        page.onGetWindowConfig("{\"mute_status\":\"mute\",\"gameInfo\":{\"type\":1}}");
        assertFalse(activity.fullscreen || activity.muted);
        assertEquals(0, activity.gameType);
    }

    @Test
    public void menuItemsDoTheirActions() {
        start();
        page.callWuyingMsgConnecting(true);
        // With no config the game type is 0, so the menu includes switch server and has eight
        // rows.
        idle(500);
        page.showRightMenu();
        assertEquals("[断开连接, 刷新, 切换游戏, 切换区服, 静音, 指针模式, 画面缩放, 全屏]", labels());
        tap(2);
        assertEquals("toggleGame();", js());
        page.showRightMenu();
        tap(3);
        assertEquals("switchGameServer();", js());
        page.showRightMenu();
        tap(4);
        assertEquals("changeMute(true);", js());
        tap(5);
        assertEquals("switchMode(1);", js());
        // Pointer mode is also saved as inputMode 1 in the cloudGame preferences.
        assertEquals(1, activity.getSharedPreferences("cloudGame", 0).getInt("inputMode", 0));
        tap(7);
        assertEquals("changeFullscreen(true);", js());
        // The open panel now shows the new sound, mode and fullscreen labels without showRightMenu
        // being called again.
        assertEquals("[断开连接, 刷新, 切换游戏, 切换区服, 声音, 触屏模式, 画面缩放, 取消全屏]", labels());
        // The scale item toggles the scale overlay on each tap.
        tap(6);
        assertEquals(View.VISIBLE, activity.scaleLayout.getVisibility());
        tap(6);
        assertEquals(View.GONE, activity.scaleLayout.getVisibility());
        // Refresh calls the page at once and reloads the WebView only 500 ms later.
        tap(1);
        assertEquals("refreshGame();", js());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        idle(500);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void menuBeforeStartToasts() {
        start();
        page.showRightMenu();
        // Switch game, switch server, sound and fullscreen need a started game; each of these taps
        // only shows the start-the-game-first toast and sends nothing to the page.
        int[] needStart = {2, 3, 4, 7};
        for (int position : needStart) {
            tap(position);
            assertEquals("请先启动游戏", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(needStart.length, ShadowToast.shownToastCount());
        assertTrue(js().startsWith(CLOUD));
    }

    @Test
    public void overlaySendsMovesAndScale() {
        start();
        // Each arrow and zoom control sends its own page call, in the same order as calls.
        View[] keys = {activity.topView, activity.bottomView, activity.leftView, activity.rightView,
                activity.amplifyImage, activity.reduceImage};
        String[] calls = {"move('up');", "move('down');", "move('left');", "move('right');", "addScale();", "minusScale();"};
        for (int i = 0; i < keys.length; i++) {
            keys[i].performClick();
            assertEquals(calls[i], js());
        }
    }

    @Test
    public void backOpensDisconnectDialog() {
        start();
        page.showRightMenu();
        // Back with the menu open shows the disconnect dialog at 40% of the screen width: at 1080
        // px wide it is 432 px.
        Dialog dialog = back();
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.4),
                dialog.getWindow().getAttributes().width);
        dialog.findViewById(R.id.btCancel).performClick();
        assertFalse(dialog.isShowing() || activity.isFinishing());
        // Confirming a disconnect finishes with a cloudId of 1, not the screen's c9.
        assertEquals("1", confirm(back()));
        // Destroying the screen detaches the WebView and destroys it.
        controller.pause().stop().destroy();
        assertNull(activity.webView.getParent());
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
        // A new screen must not show the closed screen's menu.
        start();
        // This config arrives on the new screen, and no panel appears on its host.
        page.onGetWindowConfig("{\"fullscreen_status\":\"\",\"mute_status\":\"\"}");
        assertEquals("[]", labels());
    }

    @Test
    public void disconnectItemAndExitDialog() {
        start();
        page.showRightMenu();
        // Item 0 opens the disconnect confirmation.
        tap(0);
        dialog("确认是否断开连接？");
        // No menu item has MENU_EXIT: the shutdown dialog is opened directly.
        activity.showExitDialog(activity, 3);
        // Confirming shutdown returns the screen's own cloudId.
        assertEquals("c9", confirm(dialog("确认是否关机？")));
    }

    private void start(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnHookActivity.class)
                .putExtra("token", "t1").putExtra("cloudId", "c9");
        // extras must come in key, value pairs.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(OnHookActivity.class, intent).setup();
        activity = controller.get();
        // The bridge is fetched under the name it is exposed to the page with, FlashGameAPP.
        page = (OnHookActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("FlashGameAPP");
    }

    private String js() {
        return shadowOf(activity.webView).getLastLoadedUrl().replace("javascript:window.", "");
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The item list MenuPanel added to the panel host, or null.
    private LinearLayout panel() {
        // Runs pending posts first, because MenuPanel adds and removes its views on the main
        // looper.
        idle(0);
        ViewGroup host = activity.getPanelHost();
        View last = host.getChildAt(host.getChildCount() - 1);
        // Only a FrameLayout whose first child is a LinearLayout counts as the panel; anything
        // else on top means no menu is open.
        if (last instanceof FrameLayout && ((FrameLayout) last).getChildAt(0) instanceof LinearLayout) {
            return (LinearLayout) ((FrameLayout) last).getChildAt(0);
        }
        return null;
    }

    private String labels() {
        LinearLayout list = panel();
        List<CharSequence> names = new ArrayList<>();
        // A missing panel gives [].
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText());
        }
        return names.toString();
    }

    private void tap(int position) {
        panel().getChildAt(position).performClick();
        // Runs the work the tap posted, such as a panel redraw.
        idle(0);
    }

    private Dialog dialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text, ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        return dialog;
    }

    private Dialog back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return dialog("确认是否断开连接？");
    }

    private String confirm(Dialog dialog) {
        // Each confirmation must finish the screen with RESULT_OK; the cloudId extra is returned
        // for the caller to check.
        dialog.findViewById(R.id.btConfirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("cloudId");
    }
}
