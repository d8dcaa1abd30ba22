/*
 * Immutable event carrying the code returned by WeChat authorization, for posting on EventBus.
 */
package event;

/**
 * 微信授权返回的 code
 */
public class WeChatAuthEvent {
    private final String code;

    public WeChatAuthEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
