package com.kongzue.tofuture.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.kongzue.tofuture.R;
import com.kongzue.tofuture.callback.ResponseCallback;
import com.kongzue.tofuture.util.NetClient;
import com.kongzue.tofuture.util.RequestParams;
import com.kongzue.tofuture.util.PrefsHelper;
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

    private Context context;
    private Toast toast;
    private IWXAPI wxApi;

    private void logMessage(String message) {
        Log.i(">>>", message);
    }

    private void fetchUserInfo(String access_token,String openid) {
        NetClient.with(context).setShowDialog(true).post("https://api.weixin.qq.com/sns/userinfo", new RequestParams()
.put("access_token", access_token).put("openid", openid).put("lang","zh_CN"), new ResponseCallback() {
            @Override
            public void onResult(JSONObject obj, Exception e) {
                logMessage(obj.toString());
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

                        PrefsHelper.getInstance().save(context, "wechat", "openid", openId);
                        PrefsHelper.getInstance().save(context, "wechat", "nickname", nickname);
                        PrefsHelper.getInstance().save(context, "wechat", "sex", sex);
                        PrefsHelper.getInstance().save(context, "wechat", "language", language);
                        PrefsHelper.getInstance().save(context, "wechat", "headimgurl", headimgurl);
                        PrefsHelper.getInstance().save(context, "wechat", "unionid", unionid);

                        loginWithProfile(unionid,openId,nickname,sex,province,city,headimgurl);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });
    }

    private void loginWithProfile(String unionid,String openid,String nickname,String sex,String province,String city,String headimgurl){
        String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        NetClient.with(context).post("http://app.example/index.php/home/Future/login", new RequestParams()
                        .put("unionid",unionid).put("openid",openid).put("nickname",nickname).put("sex",sex)
                        .put("province",province).put("city",city).put("headimgurl",headimgurl).put("imei",imei),
                new ResponseCallback() {
                    @Override
                    public void onResult(JSONObject obj, Exception e) {
                        if(e == null) {
                            showToast("已成功登录");
                            finish();
                        }else{
                            showToast("登录失败，请稍后重试");
                        }
                    }
                });
    }

    private void requestAccessToken(String code) {
        NetClient.with(context).post("https://api.weixin.qq.com/sns/oauth2/access_token", new RequestParams()
                        .put("appid", AppConstants.appId).put("secret", AppConstants.appSecret).put("code", code).put("grant_type", "authorization_code"),
                new ResponseCallback() {
                    @Override
                    public void onResult(JSONObject obj, Exception e) {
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
                        }
                    }
                });
    }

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

    protected void runOnUi(Runnable r) {
            runOnUiThread(r);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wxApi.handleIntent(data, this);
    }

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
        wxApi.handleIntent(intent, this);
        finish();
    }

    /**
     * 向微信发送请求
     */
    @Override
    public void onReq(BaseReq resp) {
        logMessage("onReq:" + resp);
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
                    default:
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED://用户拒绝授权
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                if (2 == resp.getType()) {
                    showToast("分享失败");
                    finish();
                } else {
                    showToast("登录失败");
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
