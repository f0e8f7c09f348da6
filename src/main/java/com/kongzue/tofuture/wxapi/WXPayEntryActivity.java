/*
 * Receives WeChat Pay results and closes itself after reacting to them. onCreate and onNewIntent
 * pass the intent to the SDK, whose onResp marks that a result arrived and, for pay responses,
 * schedules handlePayResult 300 ms later. onResume separately schedules a one-second check: if no
 * response has arrived by then, the stored order number under "pay"/"order_sn" is cleared and the
 * activity finishes.
 */
package com.kongzue.tofuture.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.kongzue.tofuture.R;
import com.kongzue.tofuture.activity.WriteActivity;
import com.kongzue.tofuture.util.Preferences;
import com.kongzue.tofuture.util.AppConstants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{

	private Context context;

	private IWXAPI wxApi;
	/**
	 * Set true in onResp and never reset, so once any response arrives, later onResume checks no
	 * longer close the activity.
	 */
	private boolean returned = false;
	private int attempts = 0;

	private void showToast(Object show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context,show.toString(),Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * For example, errCode 0 with productType "给未来写封信-有声信件" shows the sending toast and sets
	 * WriteActivity.sending, and -2 clears the stored order number. Each case finishes.
	 */
	private void handlePayResult(final int errCode){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				switch (errCode){
					case BaseResp.ErrCode.ERR_OK:
						if(AppConstants.productType.equals("给未来写封信-APP捐助")){
							showToast("感谢您的支持！");
						}
						if(AppConstants.productType.equals("给未来写封信-有声信件")){
							showToast("支付完成，正在寄出");
							WriteActivity.sending = true;
						}
						finish();
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						// A cancelled payment clears the order number, the same as the onResume
						// timeout does.
						Preferences.getInstance().setPreferences(context, "pay", "order_sn", "");
						finish();
						break;
					case BaseResp.ErrCode.ERR_COMM:
						finish();
						break;
					default:
						finish();
						break;
				}
			}
		}, 300);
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
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	//app发送消息给微信，处理返回消息的回调
	@Override
	public void onResp(BaseResp resp) {
		returned = true;
		Log.d("WXPayEntryActivity>>>", "onPayFinish, errCode = " + resp.errCode);
		// Other response types are only logged and leave the activity open, because returned is
		// already set.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			handlePayResult(resp.errCode);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i(">>>", "run: isReturnCode="+returned);
				if (!returned) {
					Preferences.getInstance().setPreferences(context, "pay", "order_sn", "");
					finish();
				}
			}
		},1000);
	}
}
