/*
 * Runs a WeChat sign-in screen and turns its result into a login token for the calling activity.
 * onCreate builds the views, then wires the close, protocol-link and login handlers. The login
 * button sends a WeChat authorization request, and the code it yields arrives as a
 * WeChatAuthEvent, which shows the loading dialog and exchanges the code over HTTP with OkHttp. A
 * successful exchange sends a tracking event and returns the token through setResult. Parse
 * errors, a success flag other than 1, and network failures each send a tracking event carrying
 * the error text. Closing by button or back key returns cancelCode.
 */
package app.flash.small.game.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import app.flash.small.game.R;
import app.flash.small.game.model.DataContentBean;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import event.WeChatAuthEvent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppInfoUtils;
import util.PrivacyAgreementHelper;

/**
 * @desc: 微信授权
 */
public class FlashSDKAuthorizationActivity extends AppCompatActivity {
    public final String tag = this.getClass().getSimpleName();

    //微信初始化
    public IWXAPI wxApi;

    //微信验证标识
    public final SendAuth.Req authReq = new SendAuth.Req();

    //本地授权取消code
    public int cancelCode = 1200;
    /**
     * Hint shown when WeChat is not installed; it is hidden again on the next attempt or when a
     * code arrives.
     */
    public TextView tipsView;

    public QMUITipDialog loadingDialog; //加载框
    /**
     * Read from the launching intent; setResultAndFinish attaches the token only when it is
     * non-null.
     */
    public String fromSource; //来源标识

    public AppCompatTextView protocolText;
    public String loginSource = "";

    /**
     * @desc: 操作统计
     */
    public final void sendTrackingEvent(DataContentBean dataContentBean, String fcToken, String userId) {

        String AndroidDeviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String url = buildTrackingUrl(dataContentBean, AndroidDeviceId, userId);
        OkHttpClient client = new OkHttpClient();

        // The token travels both as a cookie and as the fctoken header; failure reports pass empty
        // strings for token and uid.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("uid", userId)
                .addHeader("zcid", AndroidDeviceId)
                .addHeader("device", Build.MODEL)
                .addHeader("product", "APP")
                .addHeader("os", "Android")
                .addHeader("Cookie", "fctoken=" + fcToken + ";domain=gamehub.example;path=/")
                .addHeader("fctoken", fcToken)
                .build();
        Log.d(tag, "埋点地址 =======>" + url);
        // The outcome is only logged; the response is closed because its body is never read.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Log.d(tag, "--------------------埋点添加成功-------------------");
                }
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(tag, "埋点添加失败 ==================>" + e.getMessage());
            }
        });
    }

    /**
     * Exchanges a WeChat authorization code for a login token with an asynchronous GET, so it
     * returns before any result is known.
     */
    public final void requestFcLogin(String code) {
        String AndroidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String LoginUrl = "https://auth.gamehub.example/fca/v1/auth/wechat?code=" + code + "&app_id=YOUR_WECHAT_APP_ID";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(LoginUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("zcid", AndroidDeviceId)
                .addHeader("device", Build.MODEL)
                .addHeader("product", "APP")
                .addHeader("os", "Android")
                .build();
        Log.d(tag, "请求地址 =======>" + LoginUrl);
        Log.d(tag, "请求header =======>" + request.headers());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject jsonObject;
                // A status outside 200–299 or a missing body skips parsing and tracking, but the
                // response is still closed below.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(tag, "登录成功 ===============code===>" + response.code() + "，" + response.body());
                    Log.d(tag, "当前线程 ==================>" + Thread.currentThread().getName());
                    try {
                        jsonObject = new JSONObject(response.body().string());
                        // the response carries the token, so only its status is logged
                        Log.d(tag, "jsonObject ==================>" + jsonObject.optInt("success"));
                        // optInt gives 0 for a missing or non-numeric value, so only 1 counts as
                        // success; for example, {"success":0,"msg":"x"} reports errorMsg x.
                        int success = jsonObject.optInt("success");

                        if (1 == success) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            // optString gives an empty string for a missing token, which the next
                            // log shows as empty rather than masked.
                            String fcToken = dataObject.optString("token");
                            String uid = dataObject.optString("uid");
                            int authorize = dataObject.optInt("authorize");
                            Log.d(tag, "登录成功 =========fcToken=========>" + (fcToken.isEmpty() ? "" : "******"));
                            // loginType 4 with success 0 marks a successful login; the failure
                            // reports below use 4 with success 1.
                            sendTrackingEvent(new DataContentBean(4, 0, "", ""), fcToken, uid);
                            //登录成功
                            setResultAndFinish(fcToken);

                        } else {
                            String errorMsg = jsonObject.optString("msg");
                            //登录失败
                            sendTrackingEvent(new DataContentBean(4, 1, errorMsg, ""), "", "");
                        }
                    } catch (JSONException | IOException e) {
                        //登录失败
                        sendTrackingEvent(new DataContentBean(4, 1, e.getMessage(), ""), "", "");
                    }
                }
                response.close();

            }

            @Override
            public void onFailure(Call call, final IOException e) {
                Log.d(tag, "登录失败 ===============code===>" + e.getMessage());
                // Closes the dialog that resetAuthState opened before the request.
                dismissLoadingDialog();
                // the callback runs off the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FlashSDKAuthorizationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                // The exception message becomes errorMsg; token and uid are empty because no login
                // happened.
                sendTrackingEvent(new DataContentBean(4, 1, e.getMessage(), ""), "", "");
            }
        });
    }

    /**
     * Builds the tracking GET URL. For DataContentBean(4, 0, "", ""), Gson produces a JSON object
     * with loginType 4, success 0 and empty errorMsg and positionId. Uri.encode then
     * percent-encodes its braces, quotes and colons for the data parameter. The time is whole
     * seconds, so 12,345 ms gives 12.
     */
    public final String buildTrackingUrl(DataContentBean dataContentBean, String deviceId, String userId) {
        AppInfoUtils appInfo = AppInfoUtils.INSTANCE;
        return "https://tongji.gamehub.example/hm4.gif?" +
                "uid=" + userId + "&zcid=" + deviceId + "&um=" + deviceId +
                "&product=APP&platform=Android&osversion=" + appInfo.getOsVersion() +
                "&channel=90001&version=" + appInfo.getAppVersion() +
                "&event=" + "sdk_login" + "&data=" + Uri.encode(new Gson().toJson(dataContentBean)) +
                "&time=" + (int) (System.currentTimeMillis() / 1000);

    }

    /**
     * Result code 100001 with the token under return_data is set only when fromSource exists;
     * otherwise the activity finishes without a result, and the caller sees the default canceled
     * result.
     */
    public final void setResultAndFinish(String fcToken) {
        if (fromSource != null) {
            Intent intent = new Intent();
            intent.putExtra("return_data", fcToken);
            setResult(100001, intent);
        }
        finish();
    }

    public final void dismissLoadingDialog() {
        loadingDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose lookups search it, and initViews must run
        // before setupListeners, which uses protocolText.
        setContentView(R.layout.activity_flash_sdkauthorization);
        initViews();
        setupListeners();
    }

    public final void setupListeners() {
        // onMessageEvent relies on this registration to receive the code; onDestroy undoes it.
        EventBus.getDefault().register(this);
        fromSource = getIntent().getStringExtra("fromSource"); // 获取跳转过来的标识符
        // 关闭页面
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用户主动关闭授权页
                setResult(cancelCode);
                finish();
            }
        });
        //协议文本回显

        PrivacyAgreementHelper privacyAgreementHelper = PrivacyAgreementHelper.INSTANCE;
        protocolText.setText(privacyAgreementHelper.buildProtocolText(this, "我已阅读并同意《用户协议》和《隐私政策》"));
        privacyAgreementHelper.setOnProtocolClickListener(new PrivacyAgreementHelper.OnProtocolClickListener() {
            @Override
            public void onUserAgreementClick() {
                AppInfoUtils.INSTANCE.openWebPage(FlashSDKAuthorizationActivity.this, "https://static.gamehub.example/frontend/fc-app/protocol/agreement.html");

            }

            @Override
            public void onPrivacyPolicyClick() {
                AppInfoUtils.INSTANCE.openWebPage(FlashSDKAuthorizationActivity.this, "https://static.gamehub.example/frontend/fc-app/protocol/privacy.html");

            }
        });

        // The transparent highlight hides the tap flash on links, and LinkMovementMethod is what
        // lets the spans in this text react to taps.
        protocolText.setHighlightColor(Color.parseColor("#00000000"));
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());

        //微信登陆
        findViewById(R.id.btn_wechat_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //微信登陆
                loginSource = "fapp_wx_login";
                startWeChatAuth();
            }
        });
    }

    public final void initViews() {
        tipsView = findViewById(R.id.tvTips);
        tipsView.setVisibility(View.GONE);
        protocolText = findViewById(R.id.tv_spannableString);
        // Built once and reused; resetAuthState shows it when a code arrives.
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载")
                .create();
    }

    /**
     * Runs just before requestFcLogin, so the dialog covers the network exchange.
     */
    public final void resetAuthState() {
        // 授权已返回：隐藏提示，登录结果返回前显示加载框
        tipsView.setVisibility(View.GONE);
        loadingDialog.show();
    }

    //检查是否安装微信，并开启微信登陆授权
    public final void startWeChatAuth() {
        //实例化微信接口
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        //检查是否安装微信
        if (wxApi.isWXAppInstalled()) {
            //安装微信
            tipsView.setVisibility(View.GONE);
            //注册App
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
            //发送验证消息
            authReq.scope = "snsapi_userinfo";
            authReq.state = "wechat_sdk_demo_test";
            // The authorization result does not return here; it arrives later in onMessageEvent.
            wxApi.sendReq(authReq);
        } else {   //未安装微信
            tipsView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key acts like the close button: cancelCode becomes the result and the activity
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //用户主动关闭授权页
            setResult(cancelCode);
            finish();
        }
        return super.onKeyDown(keyCode, event);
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
            resetAuthState();
            requestFcLogin(event.getCode().toString());
        }
    }
}
