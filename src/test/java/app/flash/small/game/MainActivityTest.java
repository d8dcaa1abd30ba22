/*
 * Checks MainActivity's start-up and its answers on native_method_channel under Robolectric. Each
 * test gets a fresh activity through setup. call sends one method through the Flutter engine's
 * messenger and collects the reply map into the shared answer field, which it clears first.
 * Several tests change device state between two calls, such as the Android id, whether WeChat is
 * installed, or the APK file the channel is read from, and check that the answer changes with it.
 */
package app.flash.small.game;

import android.content.Intent;
import android.provider.Settings;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.flash.small.game.wxapi.FlashWXEntryActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.WeChatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built in field initializers, so each test method gets its own activity already through
     * onCreate, onStart and onResume.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    private final MainActivity activity = controller.get();
    private final Map<String, Object> answer = new HashMap<>();

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves; this destroys only one that is still alive.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object arguments) {
        answer.clear();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("native_method_channel",
                new MethodCall(method, arguments), result -> { if (result != null) answer.putAll((Map<String, Object>) result); });
        return answer;
    }

    @Test
    public void startInitializesMmkvAndFollowsEventBus() {
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mmkv").isDirectory());
        assertTrue(EventBus.getDefault().isRegistered(activity));
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void getDeviceUidAnswersAndroidIdOrEmpty() {
        // With no Android id set, the answer is an empty string, not a missing key.
        assertEquals("", call("getDeviceUid", null).get("deviceId"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("getDeviceUid", null).get("deviceId"));
    }

    @Test
    public void checkWxInstallFollowsWeChatPackage() throws Exception {
        assertEquals(false, call("checkWxInstall", null).get("isInstall"));
        WeChatApp.install();
        assertEquals(true, call("checkWxInstall", null).get("isInstall"));
    }

    @Test
    public void getChannelReadsApkComment() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The channel is the APK's zip comment. With a comment the answer is that text; once
            // the file is rewritten without one, the channel key is absent.
            zip.setComment("huawei");
        }
        // Points the app at the temporary zip, so getChannel reads it instead of the installed
        // APK.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("huawei", call("getChannel", null).get("channel"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        assertNull(call("getChannel", null).get("channel"));
    }

    @Test
    public void isGEAndroid13OnSdk35() {
        // The answer depends on the SDK level configured for the run.
        assertEquals(true, call("isGEAndroid13", null).get("isGEAndroid13"));
    }

    @Test
    public void startPayOpensUrlOnlyWhenGiven() {
        // Without a url argument nothing is started.
        call("startPay", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        call("startPay", Collections.singletonMap("url", "https://pay.gamehub.example/o/1"));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://pay.gamehub.example/o/1", pay.getDataString());
    }

    @Test
    public void wxAuthorizedAnswersNullWithoutWeChatElseWeChatCode() throws Exception {
        // Without WeChat, the reply comes at once and holds a code key with a null value.
        assertTrue(call("wxAuthorized", null).containsKey("code"));
        assertNull(answer.get("code"));

        WeChatApp.install();
        // With WeChat, the call first answers nothing and instead starts an auth request to the
        // WeChat package with the snsapi_userinfo scope.
        assertTrue(call("wxAuthorized", null).isEmpty());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(request.getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        // Opening the entry activity with a response delivers its code into the answer map that
        // the earlier call wired up.
        Robolectric.buildActivity(FlashWXEntryActivity.class, WeChatApp.answer(resp)).setup();
        assertEquals("wx-code-1", answer.get("code"));
    }
}
