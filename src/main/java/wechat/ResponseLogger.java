/*
 * Writes a WeChat response's type, error code and error text as one debug line through Logger.
 */
package wechat;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import util.Logger;

/**
 * 记录微信的回调结果
 */
public final class ResponseLogger {

    public static void handle(BaseResp resp) {
        Logger.log("ResponseLogger", "type=" + resp.getType() + ", errCode=" + resp.errCode + ", errStr=" + resp.errStr);
    }
}
