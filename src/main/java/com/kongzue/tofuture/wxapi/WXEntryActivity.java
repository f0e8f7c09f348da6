/*
 * Receives the result the WeChat SDK hands back after a login or share request. For a granted
 * login it runs a chain of three asynchronous POSTs: the authorization code is exchanged for an
 * access token, the token fetches the user profile, and the profile is stored under the "wechat"
 * preferences and sent to the app's own login endpoint. onCreate or onNewIntent passes the
 * launching intent to the SDK, which calls onResp, and each step starts the next one from its
 * response callback. Most branches end by showing a toast and finishing the activity.
 */
package com.kongzue.tofuture.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.kongzue.tofuture.R;
import com.kongzue.tofuture.listener.ResponseListener;
import com.kongzue.tofuture.util.HttpRequest;
import com.kongzue.tofuture.util.Parameter;
import com.kongzue.tofuture.util.Preferences;
import com.kongzue.tofuture.util.AppConstants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{

    /**
     * Set to this in onCreate and passed to HttpRequest and Preferences, so the request chain
     * works only after onCreate has run.
     */
    private Context context;
    /**
     * One toast is kept and reused, so a later message replaces the text of an earlier one instead
     * of queueing a second toast.
     */
    private Toast toast;
    /**
     * Created in onCreate. onActivityResult and onNewIntent dereference it without a null check.
     */
    private IWXAPI wxApi;

    private void logMessage(String message) {
        Log.i(">>>", message);
    }

    /**
     * Second step, called from requestAccessToken with the token and openid it received. getString
     * throws when a field is missing, so a profile without, say, "unionid" lands in the catch and
     * is reported as a login failure.
     */
    private void fetchUserInfo(String access_token,String openid) {
        HttpRequest.getInstance(context).postRequest("https://api.weixin.qq.com/sns/userinfo", new Parameter()
.add("access_token", access_token).add("openid", openid).add("lang","zh_CN"), new ResponseListener() {
            @Override
            public void onResponse(JSONObject obj, Exception e) {
                logMessage(String.valueOf(obj));
                if(e == null) {
                    try {
                        String openId = obj.getString("openid");
                        String nickname = obj.getString("nickname");
                        String sex = obj.getString("sex");
                        String language = obj.getString("language");
                        String headimgurl = obj.getString("headimgurl");
                        String unionid = obj.getString("unionid");
                        String province = obj.getString("province");
                        String city = obj.getString("city");

                        // Only six fields are persisted here. Province and city are sent to the
                        // server but not stored.
                        Preferences.getInstance().setPreferences(context, "wechat", "openid", openId);
                        Preferences.getInstance().setPreferences(context, "wechat", "nickname", nickname);
                        Preferences.getInstance().setPreferences(context, "wechat", "sex", sex);
                        Preferences.getInstance().setPreferences(context, "wechat", "language", language);
                        Preferences.getInstance().setPreferences(context, "wechat", "headimgurl", headimgurl);
                        Preferences.getInstance().setPreferences(context, "wechat", "unionid", unionid);

                        // Argument order must match loginWithProfile's parameters, which start
                        // with unionid rather than openid.
                        loginWithProfile(unionid,openId,nickname,sex,province,city,headimgurl);
                    } catch (Exception e2) {
                        showToast("登录失败");
                        finish();
                        e2.printStackTrace();
                    }
                } else {
                    showToast("登录失败");
                    finish();
                }
            }
        });
    }

    /**
     * Final step. The Android ID is sent under the key "imei". The response body is never
     * inspected, so any response that arrives without an exception counts as a successful login.
     */
    private void loginWithProfile(String unionid,String openid,String nickname,String sex,String province,String city,String headimgurl){
        String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        HttpRequest.getInstance(context).postRequest("http://app.example/index.php/home/Future/login", new Parameter()
                        .add("unionid",unionid).add("openid",openid).add("nickname",nickname).add("sex",sex)
                        .add("province",province).add("city",city).add("headimgurl",headimgurl).add("imei",imei),
                new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject obj, Exception e) {
                        if(e == null) {
                            showToast("已成功登录");
                            finish();
                        }else{
                            showToast("登录失败，请稍后重试");
                            finish();
                        }
                    }
                });
    }

    /**
     * First step, called from onResp with the code taken from SendAuth.Resp. It exchanges the code
     * using the app id and secret from AppConstants. The response must contain both access_token
     * and openid, otherwise the catch reports a login failure.
     */
    private void requestAccessToken(String code) {
        HttpRequest.getInstance(context).postRequest("https://api.weixin.qq.com/sns/oauth2/access_token", new Parameter()
                        .add("appid", AppConstants.appId).add("secret", AppConstants.appSecret).add("code", code).add("grant_type", "authorization_code"),
                new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject obj, Exception e) {
                        if(e == null) {
                            try {
                                String access_token = obj.getString("access_token");
                                String openid = obj.getString("openid");
                                fetchUserInfo(access_token,openid);
                            } catch (Exception e2) {
                                showToast("登录失败");
                                finish();
                                e2.printStackTrace();
                            }
                        } else {
                            showToast("登录失败");
                            finish();
                        }
                    }
                });
    }

    /**
     * Called from network callbacks, so the toast work is posted to the UI thread. show must be
     * non-null, because toString is called inside run, where the surrounding try no longer
     * applies.
     */
    public void showToast(Object show) {
        try {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (toast == null) {
                        toast = Toast.makeText(WXEntryActivity.this, "", Toast.LENGTH_SHORT);
                    }
                    toast.setText(show.toString());
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected, so a subclass can change how the runnable is dispatched.
     */
    protected void runOnUi(Runnable r) {
            runOnUiThread(r);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the returned data to the SDK, which may call back onReq or onResp on this
        // activity.
        wxApi.handleIntent(data, this);
    }

    /**
     * Empty override ignores the back key, so the activity closes only through the finish calls in
     * the result handling.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        context = this;

        wxApi = WXAPIFactory.createWXAPI(this, AppConstants.appId);
        wxApi.registerApp(AppConstants.appId);
        try {
            // handleIntent returns false when the intent carries no SDK message, and the activity
            // closes. An exception from the SDK is only printed and leaves the activity open.
            if (!wxApi.handleIntent(getIntent(),this)) {
                logMessage("参数不合法，未被SDK处理，退出");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The activity finishes right after dispatch, unlike onCreate, which leaves it open until
        // a callback finishes it.
        wxApi.handleIntent(intent, this);
        finish();
    }

    /**
     * 向微信发送请求
     */
    @Override
    public void onReq(BaseReq req) {
        // Requests sent from WeChat are only logged.
        logMessage("onReq:" + req);
    }

    /**
     * 微信返回结果
     * <li>{@link com.tencent.mm.opensdk.modelbase.BaseResp#ERR_OK} = 0(用户同意)
     * <li>{@link com.tencent.mm.opensdk.modelbase.BaseResp#ERR_AUTH_DENIED} = -4（用户拒绝授权）
     * <li>{@link com.tencent.mm.opensdk.modelbase.BaseResp#ERR_USER_CANCEL} = -2（用户取消）
     * <li>other 其他
     */
    @Override
    public void onResp(BaseResp resp) {
        logMessage("onResp:" + resp.transaction);
        // For example, errCode 0 with COMMAND_SENDAUTH starts the token exchange, -2 on a share
        // shows the share-failure toast, and any code not listed closes the activity without a
        // message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_SENDAUTH: // 微信登录返回数据
                        String code = ((SendAuth.Resp) resp).code;
                        requestAccessToken(code);
                        break;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: // 微信分享返回数据
                        showToast("分享成功");
                        finish();
                        break;
                    // A successful response of any other type shows nothing and leaves the
                    // activity open.
                    default:
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED://用户拒绝授权
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                // Any non-share type, including login, gets the login-failure message.
                if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
                    showToast("分享失败");
                    finish();
                } else {
                    showToast("登录失败");
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }
}
