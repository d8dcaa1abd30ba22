/*
 * Receives the SDK's callback intent after an authorization, share or mini-program launch, handles
 * it, and closes. onCreate creates and registers the IWXAPI, then handleIntent hands any response
 * to handleResponse. For authorization, handleResponse reports either the returned code or the
 * string 1000 to LoginBridge, showing a toast for denial or cancel. Requests coming from the SDK
 * are ignored.
 */
package app.flash.small.game.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import login.LoginBridge;

import util.Logger;

import wechat.ResponseLogger;

public final class FlashWXEntryActivity extends Activity {
    public final String logTag = "GameLoginPage";
    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(logTag, "-------------------WXEntryActivity--onCreate-----------------");

        // The same id is registered before handleIntent reads the incoming intent. Signature
        // checking is enabled by the true argument.
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        if (api != null) {
            api.registerApp("WECHAT_APP_ID");
        }
        if (api != null) {
            api.handleIntent(getIntent(), new IWXAPIEventHandler() {
                @Override
                public void onReq(BaseReq req) {
                }
                @Override
                public void onResp(BaseResp resp) {
                    handleResponse(resp);
                }
            });
        }

    }

    public final void handleResponse(BaseResp baseResponse) {
        Logger.log(logTag, "-------------------WXEntryActivity--onResp1-----------------");
        ResponseLogger.handle(baseResponse);
        // errCode picks the case within each response type.
        int ret = baseResponse.errCode;

        if (baseResponse.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // 小程序返回：不处理
        } else if (baseResponse.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 微信授权登录结果
            switch (ret) {
                // Denial, cancel and any other non-OK code all send 1000, so LoginBridge gets a
                // single failure value instead of a code.
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Toast.makeText(this, "微信授权被拒绝", Toast.LENGTH_SHORT).show();
                    LoginBridge.sendAuthResult("1000");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "微信授权取消", Toast.LENGTH_SHORT).show();
                    LoginBridge.sendAuthResult("1000");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    // The cast holds only because this branch requires COMMAND_SENDAUTH.
                    String code = ((SendAuth.Resp)baseResponse).code;

                    try {
                        Logger.log(logTag, "SendAuth ============>" + code);
                        LoginBridge.sendAuthResult(code);
                    } catch (Exception e) {
                        // An exception while passing the code on becomes a toast instead of
                        // propagating, so finish still runs.
                        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    LoginBridge.sendAuthResult("1000");
                    break;
            }
        } else {
            // 分享结果
            switch (ret) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Toast.makeText(this, "分享拒绝", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
                    break;
                // Other share results, including success, close without a message.
                default:
                    break;
            }
        }

        // Every branch ends here, so the entry activity closes after each response it handles.
        this.finish();
    }
}
