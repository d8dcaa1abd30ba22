/*
 * Checks how FlashWXEntryActivity reacts to WeChat responses delivered the way WeChat delivers
 * them. setUp installs the WeChat package with the SDK's signature and registers this test on the
 * default EventBus, so each WeChatAuthEvent code is collected in codes. tearDown unregisters it so
 * later tests do not post to a stale instance. deliver() builds WeChat's intent, resolves the
 * class it maps to, and starts that class. Auth failures show a toast and post code "1000", while
 * share answers show a toast only on deny or cancel and post nothing.
 */
package app.flash.small.game.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;


import event.WeChatAuthEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.WeChatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlashWXEntryActivityTest {
    private final List<String> codes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WeChatApp.install();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onAuth(WeChatAuthEvent event) {
        codes.add(event.getCode());
    }

    /** Starts the screen that WeChat's answer resolves to, as WeChat does. */
    private FlashWXEntryActivity deliver(BaseResp resp) throws Exception {
        Intent answer = WeChatApp.answer(resp);
        // The intent names <package>.wxapi.WXEntryActivity, and targetActivity gives the real
        // class behind that manifest alias. For a plain activity entry, targetActivity is null.
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(answer, 0).activityInfo.targetActivity;
        // asSubclass fails the test unless the resolved class is FlashWXEntryActivity or a
        // subclass of it.
        return Robolectric.buildActivity(Class.forName(target).asSubclass(FlashWXEntryActivity.class), answer).setup().get();
    }

    @Test
    public void deniedOrCancelledAuthToastsAndSends1000() throws Exception {
        int[] errCodes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL};
        String[] toasts = {"微信授权被拒绝", "微信授权取消"};
        for (int i = 0; i < errCodes.length; i++) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = errCodes[i];
            assertTrue(deliver(resp).isFinishing());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // EventBus's default posting mode delivers on the posting thread, so both codes are
        // already recorded when the loop ends.
        assertEquals(List.of("1000", "1000"), codes);
    }

    @Test
    public void shareAnswersToastOnDenyAndCancelOnly() throws Exception {
        int[] errCodes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_OK};
        String[] toasts = {"分享拒绝", "分享取消", null};
        for (int i = 0; i < errCodes.length; i++) {
            // Resetting before each case means the OK case's null proves that no toast was shown,
            // rather than reading one left over from the previous case.
            ShadowToast.reset();
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = errCodes[i];
            assertTrue(deliver(resp).isFinishing());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(codes.isEmpty());
    }
}
