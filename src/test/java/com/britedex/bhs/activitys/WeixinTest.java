/*
 * Tests WeChat share, login and pay through the open SDK. Before each test, a fake com.tencent.mm
 * package is installed. Each test then reads the request that the SDK packs into the extras of the
 * intent it starts.
 */
package com.britedex.bhs.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import com.britedex.bhs.wxapi.CallWxapp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

// 微信分享、登录、支付；测试里的“微信”是装有 SDK 所认签名的 com.tencent.mm
public class WeixinTest extends AppTest {
	@Before
	public void installWeChat() throws Exception {
		// The package must carry the signature the SDK accepts. The test reads the SDK's private
		// WX_APP_SIGNATURE by reflection, so renaming that field breaks the setup.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		// 微信在 meta-data 里告诉 SDK 它收支付请求的类
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = "com.tencent.mm";
		wechat.applicationInfo.metaData = new Bundle();
		wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
	}

	// SDK 打开微信时放在 extras 里的请求
	static Bundle wechatGot() throws Exception {
		// The intent is found on the application's shadow, not an activity's, because that is
		// where the SDK's start is recorded.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		return intent.getExtras();
	}

	static int thumbColor(Bundle req) {
		// Samples pixel (75, 75), so the thumbnail sent must be at least 76 pixels square. The 1×1
		// image from the server only qualifies if it is enlarged.
		byte[] thumb = req.getByteArray("_wxobject_thumbdata");
		return BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(75, 75);
	}

	@Test
	public void sharesTheWebpageWithItsThumbnailOrTheDefault() throws Exception {
		File thumb = new File(data, "public/uploads/thumb.png");
		thumb.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			// A one-pixel red PNG served by the shop lets the colour check tell a downloaded
			// thumbnail from the green default.
			Bitmap.createBitmap(new int[] { Color.RED }, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Wap wap = open(new Intent());
		js(wap, "app_share", "http://page/goods/1", "好物", "快来看", Wap.webUrl + "public/uploads/thumb.png", "quan");
		Bundle req = wechatGot();
		assertEquals("http://page/goods/1", req.getString("_wxwebpageobject_webpageUrl"));
		assertTrue(req.getString("_wxobject_title").startsWith("好物"));
		// quan gives scene 1, the timeline, and user gives 0, a chat.
		assertEquals(1, req.getInt("_wxapi_sendmessagetowx_req_scene"));
		assertTrue(Color.red(thumbColor(req)) > Color.green(thumbColor(req)));

		// 没有缩略图：用默认图片（绿色），发给好友
		js(wap, "app_share", "", "好物", "快来看", "", "user");
		req = wechatGot();
		// An empty link falls back to webUrl.
		assertEquals(Wap.webUrl, req.getString("_wxwebpageobject_webpageUrl"));
		assertEquals(0, req.getInt("_wxapi_sendmessagetowx_req_scene"));
		assertTrue(Color.green(thumbColor(req)) > Color.red(thumbColor(req)));
	}

	@Test
	public void logsInAndLoadsTheSavedPageWithTheToken() throws Exception {
		Wap wap = open(new Intent());
		js(wap, "app_weixin_login", "http://page/me?tab=1");
		CallWxapp call = Robolectric.buildActivity(CallWxapp.class, shadowOf(wap).getNextStartedActivity()).setup().get();
		assertEquals("snsapi_userinfo", wechatGot().getString("_wxapi_sendauth_req_scope"));

		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "C0DE";
		// onResp is called directly in place of WeChat's reply. A new SendAuth.Resp has errCode 0,
		// which is ERR_OK.
		call.onResp(resp);
		Wap back = open(shadowOf(call).getNextStartedActivity());
		// The saved page already has a query, so the code is appended with & as the token
		// parameter.
		assertEquals("http://page/me?tab=1&token=C0DE", shadowOf(back.mWebView).getLastLoadedUrl());
	}

	@Test
	public void paysWithTheOrdersParameters() throws Exception {
		// Writes the pay settings into the shop's data folder before Wap opens. This partnerid is
		// the value later expected in the PayReq.
		Files.writeString(new File(data, "pay.properties").toPath(), "appid=YOUR_WX_APP_ID\npartnerid=1900000109\nkey=k3y\n");
		Wap wap = open(new Intent());
		js(wap, "app_weixin_pay", Wap.webUrl + "index.php/p/wxpay.html?order=88");
		// setup runs onCreate, which fetches the parameters on a worker thread, so wechatGot has
		// to wait for the pay intent.
		Robolectric.buildActivity(CallWxapp.class, shadowOf(wap).getNextStartedActivity()).setup();
		Bundle req = wechatGot();
		assertEquals("1900000109", req.getString("_wxapi_payreq_partnerid"));
		assertTrue(req.getString("_wxapi_payreq_prepayid").startsWith("wx"));
	}
}
