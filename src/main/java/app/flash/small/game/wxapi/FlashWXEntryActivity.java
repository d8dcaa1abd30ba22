package app.flash.small.game.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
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

        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        if (api != null) {
            api.registerApp("WECHAT_APP_ID");
        }
        final IWXAPI iwxapi = api;
        if (iwxapi != null) {
            iwxapi.handleIntent(getIntent(), new IWXAPIEventHandler() {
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
        int ret = baseResponse.errCode;

        if (baseResponse.getType() == 19) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp)baseResponse;
        } else if (baseResponse.getType() == 1) {
            // 微信授权登录结果
            switch (ret) {
                case -4:
                    Toast.makeText(this, "微信授权被拒绝", 0).show();
                    LoginBridge.sendAuthResult("1000");
                    break;
                case -2:
                    Toast.makeText(this, "微信授权取消", 0).show();
                    LoginBridge.sendAuthResult("1000");
                    break;
                case 0:
                    String code = ((SendAuth.Resp)baseResponse).code;

                    try {
                        Logger.log(logTag, "SendAuth ============>" + code);
                        LoginBridge.sendAuthResult(code);
                    } catch (Exception e) {
                        Toast.makeText(this, e.toString(), 0).show();
                    }
                    break;
                default:
                    LoginBridge.sendAuthResult("1000");
                    break;
            }
        } else {
            // 分享结果
            switch (ret) {
                case -4:
                    Toast.makeText(this, "分享拒绝", 0).show();
                    break;
                case -2:
                    Toast.makeText(this, "分享取消", 0).show();
                    break;
                default:
                    break;
            }
        }

        this.finish();
    }
}
