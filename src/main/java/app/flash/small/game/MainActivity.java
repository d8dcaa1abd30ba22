/*
 * Bridges Flutter and native Android: configureFlutterEngine registers the plugins and a method
 * channel whose handler answers device-id, WeChat-install, channel, OS-version and payment calls
 * at once, and can end the process. WeChat login is the one deferred call. Its reply is parked in
 * pendingResult and the SDK request goes out. onMessageEvent completes the reply when a
 * WeChatAuthEvent is posted on EventBus, which is why the activity registers in onCreate and
 * unregisters in onDestroy.
 */
package app.flash.small.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.vasdolly.helper.ChannelReaderUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import event.WeChatAuthEvent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FlutterActivity {

    public final String tag = this.getClass().getSimpleName();

    //微信初始化
    public IWXAPI wxApi;

    //微信验证标识
    public final SendAuth.Req authReq = new SendAuth.Req();

    /**
     * Reply for a wxAuthorized call that is waiting on WeChat; it is reset to null after replying
     * so a later event cannot answer the same call twice.
     */
    public MethodChannel.Result pendingResult;


    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);


        // Every branch except exitApp and wxAuthorized replies through result before returning; an
        // unknown method name gets notImplemented.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "native_method_channel").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method != null) {
                    //退出程序
                    if ("exitApp".equals(call.method)) {
                        // The process ends here, so Dart never receives a reply.
                        exitProcess();
                    } else if ("getDeviceUid".equals(call.method)) {
                        //获取设备唯一标识
                        String AndroidDeviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        if (AndroidDeviceId != null) {
                            Log.d("MainActivity", "deviceId =======android========>" + AndroidDeviceId);
                        }
                        Map<String, Object> paramMap = new HashMap<>();
                        // A null ANDROID_ID is sent as an empty string, so deviceId always holds a
                        // String.
                        paramMap.put("deviceId", AndroidDeviceId != null ? AndroidDeviceId : "");
                        result.success(paramMap);
                    } else if ("startPay".equals(call.method)) {
                        String url = call.argument("url");
                        Log.d("MainActivity", "url =======android========>" + url);
                        // With a url, the link is handed to whatever app handles ACTION_VIEW; the
                        // call is answered with null either way.
                        if (url != null) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                        result.success(null);
                    } else if ("checkWxInstall".equals(call.method)) {
                        PackageManager pm = getPackageManager();
                        Map<String, Object> provider = new HashMap<>();
                        try {
                            // Throws NameNotFoundException when the WeChat package is absent,
                            // which is how the false case is detected.
                            pm.getApplicationInfo("com.tencent.mm", 0);
                            provider.put("isInstall", true);
                        } catch (PackageManager.NameNotFoundException e) {
                            provider.put("isInstall", false);
                        }
                        result.success(provider);
                    } else if ("getChannel".equals(call.method)) {
                        // Reads the channel name that the VasDolly tool writes into the APK.
                        String channelId = ChannelReaderUtil.getChannel(getApplicationContext());
                        Map<String, Object> provider = new HashMap<>();
                        provider.put("channel", channelId);
                        result.success(provider);
                    } else if ("wxAuthorized".equals(call.method)) {
                        // Stored before startWeChatLogin because its not-installed branch replies
                        // through pendingResult at once.
                        pendingResult = result;
                        startWeChatLogin();
                    } else if ("isGEAndroid13".equals(call.method)) {
                        // 判断是否是13以上版本
                        boolean isGEAndroid13 = false;
                        // TIRAMISU is API level 33, so a device on API 32 reports false and one on
                        // API 33 or later reports true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            isGEAndroid13 = true;
                        }
                        Map<String, Object> provider = new HashMap<>();
                        provider.put("isGEAndroid13", isGEAndroid13);
                        result.success(provider);
                    } else {
                        result.notImplemented();
                    }
                }

            }
        });

    }


    public final void exitProcess() {
        System.exit(0);
    }

    //检查是否安装微信，并开启微信登陆授权
    public final void startWeChatLogin() {
        //实例化微信接口
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        //检查是否安装微信
        if (wxApi.isWXAppInstalled()) {
            //安装微信
            //注册App
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
            //发送验证消息
            authReq.scope = "snsapi_userinfo";
            authReq.state = "wechat_sdk_demo_test";
            // The outcome is not returned here; it comes back as a WeChatAuthEvent handled by
            // onMessageEvent.
            wxApi.sendReq(authReq);
        } else {   //未安装微信
            // A null code tells Dart that WeChat is missing, as opposed to a real authorization
            // code.
            Map<String, Object> result = new HashMap<>();
            result.put("code", null);
            pendingResult.success(result);
            pendingResult = null;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onMessageEvent to receive WeChatAuthEvent; undone in onDestroy so the
        // destroyed activity no longer receives events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 微信授权返回
     *
     * @param event 验证码
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WeChatAuthEvent event) {
        if (event != null) {
            Log.d(tag, "微信授权返回 ===============>" + event.getCode());
            // Only a pending wxAuthorized call is answered; an event without one is just logged.
            if (pendingResult != null) {
                Map<String, Object> result = new HashMap<>();
                // Sent as a String under code, the same key the not-installed reply uses.
                result.put("code", event.getCode().toString());
                pendingResult.success(result);
                pendingResult = null;
            }

        }
    }
}
