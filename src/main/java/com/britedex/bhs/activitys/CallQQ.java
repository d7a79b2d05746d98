/*
 * Runs QQ sign-in as a short-lived activity. onCreate starts the login through the Tencent SDK,
 * and the QQ app's answer comes back through onActivityResult. The shared listener then either
 * opens Wap with the access_token and openid extras or shows a toast. Every outcome finishes this
 * activity.
 */
package com.britedex.bhs.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

// QQ授权登录，把 access_token 和 openid 交给 Wap
public class CallQQ extends Activity {
	/**
	 * One listener object is passed both to login and to the result dispatch, so the answer
	 * reaches the same callbacks that started the request.
	 */
	private IUiListener listener = new IUiListener() {
		public void onComplete(Object response) {
			JSONObject json = (JSONObject) response;
			Intent intent = new Intent(CallQQ.this, Wap.class);
			// optString gives an empty string for a missing key, so Wap is still opened when
			// either value is absent.
			intent.putExtra("access_token", json.optString("access_token"));
			intent.putExtra("openid", json.optString("openid"));
			startActivity(intent);
			finish();
		}

		public void onError(UiError e) {
			Toast.makeText(CallQQ.this, "QQ登录出错：" + e.errorMessage, Toast.LENGTH_SHORT).show();
			finish();
		}

		public void onCancel() {
			Toast.makeText(CallQQ.this, "QQ登录已取消", Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext()).login(this, "all", listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, listener);
	}
}
