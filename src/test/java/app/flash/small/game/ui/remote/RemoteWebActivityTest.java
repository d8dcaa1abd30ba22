/*
 * Tests RemoteWebActivity, which hosts a WebView and registers a JsBridge on it under the name
 * FlashGameAPP. setUp writes account values to the FlutterSharedPreferences file, and the page
 * URL, the bridge getters and the tracking payload are all checked against them. page() and
 * bridge() reach the WebView's shadow to read the last loaded URL and the registered interface.
 * Tracking goes over the network to GameHubBackend, a loopback HTTPS server that start() wires in
 * through the JVM's proxy and trust-store properties. The test waits up to 10 s for that hit to
 * arrive.
 */
package app.flash.small.game.ui.remote;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.GameHubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteWebActivityTest {
    /**
     * The file name and the "flutter." key prefix follow the layout of Flutter's
     * shared_preferences plugin. Mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0);

    @Before
    public void setUp() {
        // apply() updates the in-memory preferences at once, so activities built right after see
        // these values.
        prefs.edit().putString("flutter.tokenKey", "tk-1").putString("flutter.userId", "u-9").putString("flutter.uuId", "zc-1")
                .putString("flutter.pcUuId", "pc-2").putString("flutter.deviceName", "Office PC")
                .putString("flutter.screenResolution", "1920x1080").apply();
    }

    private static ShadowWebView page(RemoteWebActivity activity) {
        return shadowOf(activity.browserView);
    }

    private static RemoteWebActivity.JsBridge bridge(RemoteWebActivity activity) {
        return (RemoteWebActivity.JsBridge) page(activity).getJavascriptInterface("FlashGameAPP");
    }

    /**
     * The backend is a single shared instance across tests, so old hits are cleared first. poll
     * returns null if no hit arrives within 10 s.
     */
    private static RecordedRequest trackEvent(String payload) throws Exception {
        GameHubBackend backend = GameHubBackend.start();
        backend.trackingHits.clear();
        bridge(Robolectric.buildActivity(RemoteWebActivity.class).setup().get()).addTrackEvent(payload);
        return backend.trackingHits.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void openingLoadsRemotePageInLandscape() {
        // create() alone is enough: orientation, soft-input mode and the first page load all
        // happen during creation.
        RemoteWebActivity activity = Robolectric.buildActivity(RemoteWebActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.getWindow().getAttributes().softInputMode);
        assertEquals("https://soft.gamesite.example/webrtc-wap/0_0_2", page(activity).getLastLoadedUrl());

        // With isLongClick set, a newly created activity loads the LAN address instead of the
        // public page.
        prefs.edit().putBoolean("flutter.isLongClick", true).apply();
        RemoteWebActivity lan = Robolectric.buildActivity(RemoteWebActivity.class).create().get();
        assertEquals("http://192.168.12.12:8090", page(lan).getLastLoadedUrl());
    }

    @Test
    public void pageGettersExitAndOrientation() {
        ActivityController<RemoteWebActivity> controller = Robolectric.buildActivity(RemoteWebActivity.class).setup();
        RemoteWebActivity activity = controller.get();
        RemoteWebActivity.JsBridge bridge = bridge(activity);
        assertEquals("tk-1", bridge.getToken());
        assertEquals("u-9", bridge.getUserId());
        assertEquals("zc-1", bridge.getUUID());
        assertEquals("pc-2", bridge.getLinkedZcid());
        assertEquals("Office PC", bridge.getDeviceName());

        // Starting from UNSPECIFIED on the default configuration, toggling gives landscape. Once
        // the configuration reports landscape, toggling gives portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        bridge.toggleOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        bridge.toggleOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        String shown = page(activity).getLastLoadedUrl();
        Configuration port = new Configuration(activity.getResources().getConfiguration());
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(port);
        // The same instance survives the rotation, and the URL is not reloaded, so the activity
        // handles the configuration change itself.
        assertSame(activity, controller.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(shown, page(activity).getLastLoadedUrl());
        bridge.exitRemote();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackEventReachesBackend() throws Exception {
        // Stored as a long; it shows up in the payload's data as account_type 3.
        prefs.edit().putLong("flutter.accountType", 3).apply();
        RecordedRequest hit = trackEvent("{\"event\":\"remote_connect\",\"data\":{\"fps\":60}}");
        // The request arrives through the proxy tunnel, so the original host name is checked
        // through the recorded :authority header.
        assertEquals("tongji.gamesite.example", hit.getHeader(":authority"));
        assertEquals("remote_connect", hit.getRequestUrl().queryParameter("event"));
        // The data parameter is JSON that merges the stored user and device values with the
        // payload's own data object, nested under data_content.
        JsonObject data = JsonParser.parseString(hit.getRequestUrl().queryParameter("data")).getAsJsonObject();
        assertEquals(3, data.get("account_type").getAsInt());
        assertEquals("u-9", data.get("uid").getAsString());
        assertEquals("Office PC", data.get("model").getAsString());
        assertEquals("1920x1080", data.get("screen").getAsString());
        assertEquals("https://soft.gamesite.example/webrtc-wap/0_0_2", data.get("remote_url").getAsString());
        assertEquals(60, data.getAsJsonObject("data_content").get("fps").getAsInt());
        assertEquals("zc-1", hit.getHeader("zcid"));
        assertEquals("fctoken=tk-1;domain=gamesite.example;path=/", hit.getHeader("Cookie"));
    }

    @Test
    public void nonObjectPayloadSendsEmptyEventAndUnsetAccountTypeIsOne() throws Exception {
        // A JSON array is not an object, so the event is sent empty and no data_content is added.
        // With accountType unset, account_type falls back to 1.
        RecordedRequest hit = trackEvent("[\"remote_connect\"]");
        assertEquals("", hit.getRequestUrl().queryParameter("event"));
        JsonObject data = JsonParser.parseString(hit.getRequestUrl().queryParameter("data")).getAsJsonObject();
        assertEquals(1, data.get("account_type").getAsInt());
        assertFalse(data.has("data_content"));
    }

    @Test
    public void keyboardHeightAndBackGoToPage() {
        RemoteWebActivity activity = Robolectric.buildActivity(RemoteWebActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // With the root matching the visible frame, the first global layout reports a keyboard
        // height of 0.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:window.onKeyboardStateChanged(0);", page(activity).getLastLoadedUrl());

        // the window's visible frame is now 600 px shorter than the root, as with the keyboard open
        root.layout(0, 0, root.getWidth(), root.getHeight() + 600);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:window.onKeyboardStateChanged(600);", page(activity).getLastLoadedUrl());

        // Back is handed to the page's onBack handler and does not finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:window.onBack();", page(activity).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }
}
