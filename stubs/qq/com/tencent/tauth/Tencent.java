/*
 * Stand-in for the QQ Connect SDK's com.tencent.tauth.Tencent (a sign-in service that no registry serves),
 * with only the members CallQQ calls. It signs nobody in: login hands the request to the QQ app, and the
 * QQ app's answer (extras access_token and openid) comes back through onActivityResultData.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
	public static final int REQUEST_LOGIN = 11101;
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent("com.tencent.mobileqq.LOGIN");
		intent.setPackage("com.tencent.mobileqq");
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
		return 0;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
			Map<String, String> answer = new HashMap<String, String>();
			answer.put("access_token", data.getStringExtra("access_token"));
			answer.put("openid", data.getStringExtra("openid"));
			listener.onComplete(new JSONObject(answer));
		} else {
			listener.onCancel();
		}
		return true;
	}
}
