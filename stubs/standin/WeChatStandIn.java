/*
 * Stand-in for WeChat itself, the app that starts this app's wxapi entry activities with a
 * response and answers its registration; WeChat can't be had here. It builds the intents WeChat
 * sends with the WeChat SDK's own classes, sent as from WeChat's package, and keeps the app ids
 * that register with it. Pay is billing: this stand-in always answers unpaid (user cancelled).
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WeChatStandIn extends ContextWrapper {
    /** App ids that registered with WeChat. */
    public final List<String> registeredAppIds = new ArrayList<>();
    private Intent sent;

    public WeChatStandIn(Context app) {
        super(app);
    }

    @Override
    public String getPackageName() {
        return "com.tencent.mm";
    }

    @Override
    public void startActivity(Intent intent) {
        sent = intent;
    }

    /** WeChat starting up: it asks apps to register, and keeps the app ids of those that do. */
    public void start() {
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String content = intent.getStringExtra(ConstantsAPI.CONTENT);
                registeredAppIds.add(Uri.parse(content).getQueryParameter("appid"));
            }
        }, new IntentFilter(ConstantsAPI.ACTION_HANDLE_APP_REGISTER), RECEIVER_EXPORTED);
        sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }

    /** A sign-in result: BaseResp.ErrCode.ERR_OK with the code the user agreed to, or a cancel or deny. */
    public Intent signInResult(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return deliver(resp, ".wxapi.WXEntryActivity");
    }

    public Intent shareResult(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        return deliver(resp, ".wxapi.WXEntryActivity");
    }

    /** Always unpaid: the user cancelled. */
    public Intent payResult() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        return deliver(resp, ".wxapi.WXPayEntryActivity");
    }

    /** The intent WeChat starts the app's entry activity with, carrying resp. */
    protected Intent deliver(BaseResp resp, String entryActivity) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = getBaseContext().getPackageName();
        args.targetClassName = args.targetPkgName + entryActivity;
        args.bundle = bundle;
        args.launchMode = ConstantsAPI.LaunchApplication.LAUNCH_MODE_USING_START_ACTIVITY;
        MMessageActV2.send(this, args);
        return sent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }
}
