/*
 * Publishes a WeChat authorization code as a WeChatAuthEvent on the default EventBus, where any
 * registered subscriber receives it.
 */
package login;

import event.WeChatAuthEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 把微信授权结果交给等待的页面
 */
public final class LoginBridge {

    public static void sendAuthResult(String code) {
        EventBus.getDefault().post(new WeChatAuthEvent(code));
    }
}
