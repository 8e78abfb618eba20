/*
 * Shows the outcome of a WeChat Pay request. onCreate makes taps on the content area or exit
 * button close the screen, and hands the launching intent to the WeChat API, which calls back
 * onReq or onResp. onNewIntent re-dispatches later intents the same way. onResp reports only pay
 * responses and then closes the screen.
 */
package com.bradedex.xz_cidao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.PaymentHolder;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, View.OnClickListener {

	private IWXAPI api;
	private TextView resultTextView;
	private ViewGroup contentArea;
	private Button exitButton;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.exit_button:
			case R.id.content_area:
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_pay_result);

		resultTextView = (TextView)findViewById(R.id.wxpayResultTextView);
		contentArea = (ViewGroup)findViewById(R.id.content_area);
		contentArea.setOnClickListener(this);
		exitButton = (Button)findViewById(R.id.exit_button);
		exitButton.setOnClickListener(this);

		api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// setIntent runs first so that getIntent returns the new intent for the reused activity.
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		AppUtils.logDebug("onPayFinish, errCode = " + resp.errCode);

		// Other response types are ignored and leave the screen open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					// Only a successful payment clears PaymentHolder.
					PaymentHolder.clear();
					resultTextView.setText("微信支付成功");
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					resultTextView.setText("微信支付取消");
					break;
				default:
					// Failures also raise a toast showing WeChat's error text and code.
					AppUtils.showLongToast(String.format("支付失败，%s", resp.errStr + "; 错误码 " + String.valueOf(resp.errCode)));
					resultTextView.setText("微信支付失败");
					break;
			}
			// Waits 500 ms before closing so the result text is briefly visible.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 500);
		}
	}
}
