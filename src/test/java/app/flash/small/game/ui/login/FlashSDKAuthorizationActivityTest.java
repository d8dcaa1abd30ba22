/*
 * Drives the login screen through its protocol links, its cancel paths and WeChat sign-in, against
 * a local backend that records tracking requests. setUp opens a screen with a fromSource extra and
 * sets the Android id; open keeps every controller so tearDown can destroy them all. A WeChat
 * answer is produced by installing WeChat and launching FlashWXEntryActivity with a response. The
 * tests wait for the resulting work with trackingHit, which blocks on the backend's queue, and
 * with await, which polls while running the main looper.
 */
package app.flash.small.game.ui.login;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.flash.small.game.R;
import app.flash.small.game.wxapi.FlashWXEntryActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameHubBackend;
import standin.WeChatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashSDKAuthorizationActivityTest {
    private final List<ActivityController<FlashSDKAuthorizationActivity>> screens = new ArrayList<>();
    private GameHubBackend backend;
    private FlashSDKAuthorizationActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = GameHubBackend.start();
        // Emptied so trackingHit returns only requests made during this test.
        backend.trackingHits.clear();
        activity = open(new Intent().putExtra("fromSource", "game-7"));
        // Set after setup, yet the zcid header still carries it, so the id is read when the
        // request is made.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "zc-42");
    }

    // destroyed screens leave EventBus, so no earlier screen takes a later test's code
    @After
    public void tearDown() {
        screens.forEach(ActivityController::destroy);
    }

    private FlashSDKAuthorizationActivity open(Intent intent) {
        screens.add(Robolectric.buildActivity(FlashSDKAuthorizationActivity.class, intent).setup());
        // The newest controller is the one just added.
        return screens.get(screens.size() - 1).get();
    }

    /** WeChat answers the auth request with this code. */
    private void weChatAnswers(String code) throws Exception {
        WeChatApp.install();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Robolectric.buildActivity(FlashWXEntryActivity.class, WeChatApp.answer(resp)).setup();
    }

    private RecordedRequest trackingHit() throws InterruptedException {
        // Waits up to ten seconds for the next recorded request and fails if none arrives.
        RecordedRequest hit = backend.trackingHits.poll(10, TimeUnit.SECONDS);
        assertNotNull(hit);
        return hit;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds in all. Each round runs the ready
        // main-looper tasks, so results posted back from another thread get applied.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void protocolLinksOpenTheirPages() {
        // The tips line starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tvTips).getVisibility());
        TextView protocol = activity.findViewById(R.id.tv_spannableString);
        Spanned text = (Spanned) protocol.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first span opens a page ending in agreement.html and the second a page ending in
        // privacy.html.
        assertEquals(2, links.length);
        links[0].onClick(protocol);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/protocol/agreement.html"));
        links[1].onClick(protocol);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/protocol/privacy.html"));
    }

    @Test
    public void closeButtonAndBackKeyCancelWith1200() {
        activity.findViewById(R.id.close).performClick();
        assertEquals(1200, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // The second screen has no extras, so the 1200 result does not depend on fromSource.
        FlashSDKAuthorizationActivity other = open(new Intent());
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1200, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    @Test
    public void weChatButtonShowsTipsWithoutWeChatElseAsksWeChat() throws Exception {
        // Without WeChat the tap only shows the tips line and starts nothing.
        activity.findViewById(R.id.btn_wechat_login).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTips).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        WeChatApp.install();
        activity.findViewById(R.id.btn_wechat_login).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tvTips).getVisibility());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The auth request travels as intent extras; this key holds the requested scope.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
    }

    @Test
    public void weChatCodeLogsInAndReturnsToken() throws Exception {
        weChatAnswers("code-login-1");
        // A loading dialog is showing as soon as the code arrives, before the login completes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        RecordedRequest hit = trackingHit();
        await(activity::isFinishing);

        // Success returns result code 100001 with the token in return_data. The tracking request
        // carries that token as a header and in the cookie, the user id in both a header and the
        // query, the Android id as zcid, and a data payload reporting login type 4 with success 0.
        assertEquals(100001, shadowOf(activity).getResultCode());
        String token = shadowOf(activity).getResultIntent().getStringExtra("return_data");
        assertFalse(token.isEmpty());
        assertEquals(token, hit.getHeader("fctoken"));
        assertEquals("fctoken=" + token + ";domain=gamehub.example;path=/", hit.getHeader("Cookie"));
        assertEquals(hit.getHeader("uid"), hit.getRequestUrl().queryParameter("uid"));
        assertEquals("zc-42", hit.getHeader("zcid"));
        assertTrue(hit.getRequestUrl().queryParameter("data").contains("\"loginType\":4,\"success\":0"));
    }

    @Test
    public void refusedCodeSendsTrackingHitWithMessage() throws Exception {
        // An empty code is refused. The tracking payload reports success 1 with the message that
        // the code is invalid or already used, and the screen stays open.
        weChatAnswers("");
        String data = trackingHit().getRequestUrl().queryParameter("data");
        assertTrue(data, data.contains("\"success\":1,\"errorMsg\":\"code无效或已使用\""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedConnectionDismissesLoadingAndToasts() throws Exception {
        ProxySelector standard = ProxySelector.getDefault();
        int closedPort;
        // Binding and then closing a socket on port 0 yields a loopback port with nothing
        // listening, so a proxy pointed there refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Proxy unreachable = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort));
        // the auth host can't be reached; the tracking host can
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Hosts are matched by the auth. prefix; every other URI keeps the default proxy
                // choice.
                return uri.getHost().startsWith("auth.") ? List.of(unreachable) : standard.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            weChatAnswers("code-offline-1");
            String data = trackingHit().getRequestUrl().queryParameter("data");
            // The connection error text becomes both the tracking errorMsg and the toast, and the
            // loading dialog is dismissed.
            assertTrue(data, data.contains("\"success\":1,\"errorMsg\":\"Failed to connect"));
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored in finally because the default selector is process-wide and would affect
            // later tests.
            ProxySelector.setDefault(standard);
        }
    }
}
