/*
 * Tests QQ sign-in with the test answering in place of the QQ app. login calls Wap's app_qq_login
 * bridge, builds the CallQQ that Wap starts, checks that CallQQ targets the QQ package, and feeds
 * it a result.
 */
package com.britedex.bhs.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

// QQ授权登录：测试代替 QQ 应用作答
public class QQTest extends AppTest {
	static CallQQ login(Wap wap, int result, Intent answer) throws Exception {
		js(wap, "app_qq_login", "http://page/me");
		CallQQ call = Robolectric.buildActivity(CallQQ.class, shadowOf(wap).getNextStartedActivity()).setup().get();
		Intent toQQ = shadowOf(call).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq", toQQ.getPackage());
		// Success and cancel both finish CallQQ, so this helper asserts that for each test.
		shadowOf(call).receiveResult(toQQ, result, answer);
		assertTrue(call.isFinishing());
		return call;
	}

	@Test
	public void qqAnswersAndWapLoadsTheLoginPage() throws Exception {
		CallQQ call = login(open(new Intent()), Activity.RESULT_OK, new Intent().putExtra("access_token", "T0K").putExtra("openid", "0PEN"));
		Wap wap = open(shadowOf(call).getNextStartedActivity());
		// The page passed to app_qq_login comes back as fromurl, so Wap keeps it while CallQQ
		// runs.
		assertEquals(Wap.webUrl + "/index.php/p/login-qq-app.html?access_token=T0K&openid=0PEN&fromurl=http://page/me",
				shadowOf(wap.mWebView).getLastLoadedUrl());
	}

	@Test
	public void cancelledLoginStartsNoWap() throws Exception {
		CallQQ call = login(open(new Intent()), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(call).getNextStartedActivity());
	}
}
