/*
 * Drives WeChat login and payment through the open SDK. onCreate first offers the intent to the
 * SDK as a possible WeChat callback. Otherwise, a missing url extra means login: an auth request
 * is sent and the activity finishes at once. A url means payment: its parameters are fetched on a
 * worker thread and sent as a PayReq. WeChat's reply arrives in onResp, which opens Wap with the
 * auth code, toasts the payment outcome or an error, and finishes.
 */
package com.britedex.bhs.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.britedex.bhs.activitys.NetTool;
import com.britedex.bhs.activitys.Wap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

// 微信登录与支付；微信的返回结果经 WXEntryActivity、WXPayEntryActivity（本类的别名）回到这里
public class CallWxapp extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		// True when the intent is a WeChat callback that the SDK has dispatched to onReq or
		// onResp, which have already called finish, so setup stops here.
		if (api.handleIntent(getIntent(), this)) {
			return;
		}
		final String url = getIntent().getStringExtra("url");
		if (url == null) {
			// 微信授权登录
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "bhs";
			api.sendReq(req);
			finish();
			return;
		}
		// 微信支付：先取订单的支付参数
		new Thread() {
			public void run() {
				try {
					// The response must be a JSON object holding all seven keys. getString throws
					// on any missing key, so no PayReq is sent and only a log line records it.
					JSONObject json = new JSONObject(NetTool.http_get(url));
					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.packageValue = json.getString("package");
					req.sign = json.getString("sign");
					api.sendReq(req);
				} catch (Exception e) {
					Log.e("wxpay", "获取支付参数失败!");
				}
				// This is reached after success and failure alike, so the activity always closes;
				// finish is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}.start();
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a successful auth response opens Wap. A failed auth falls through to the last
		// branch, because its type is not the pay command.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
			Intent intent = new Intent(this, Wap.class);
			intent.putExtra("wx_token", ((SendAuth.Resp) resp).code);
			startActivity(intent);
		} else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功！" : "支付失败！", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消" : "微信返回错误：" + resp.errCode, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
