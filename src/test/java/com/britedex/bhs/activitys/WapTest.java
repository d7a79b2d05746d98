/*
 * Covers Wap's own behaviour against the shop server: the URL it opens on start, the offline
 * dialog, link routing, and the file choosers and geolocation in its WebView clients. It also
 * covers the back key, the options menu, and the update check with its APK download.
 */
package com.britedex.bhs.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

// 打开网站、浏览、返回键、菜单、升级
public class WapTest extends AppTest {
	@Test
	public void opensTheSiteTheSavedPageOrTheGivenUrl() {
		// ACTION_MAIN with no saved page opens webUrl itself.
		assertEquals(Wap.webUrl, shadowOf(open(new Intent(Intent.ACTION_MAIN)).mWebView).getLastLoadedUrl());

		// A saved fromurl wins over webUrl and is reset to an empty string once used.
		RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0).edit().putString("fromurl", "http://page/a").commit();
		assertEquals("http://page/a", shadowOf(open(new Intent()).mWebView).getLastLoadedUrl());
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0).getString("fromurl", null));
		// 下次启动时从磁盘读回的空 fromurl（另一个 String 对象）不是要打开的网址
		RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0).edit().clear().commit();
		// new String("") is an empty value that is not the literal's object, like a value read
		// back from disk. The assertion requires Wap to test for empty by content, not by
		// identity.
		RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0).edit().putString("fromurl", new String("")).commit();
		assertEquals(Wap.webUrl, shadowOf(open(new Intent()).mWebView).getLastLoadedUrl());

		assertEquals("http://page/b", shadowOf(open(new Intent().putExtra("url", "http://page/b")).mWebView).getLastLoadedUrl());
	}

	@Test
	public void offlineShowsTheDialogAndLoadsNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Wap shows the offline dialog and never creates its WebView.
		shadowOf(cm).setActiveNetworkInfo(null);
		Wap wap = open(new Intent());
		assertNull(wap.mWebView);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("网络处于断开状态"));
	}

	@Test
	public void browsesLinksFilesAndLocation() {
		Wap wap = open(new Intent());
		// A tel: link goes to another app as an ACTION_VIEW intent, while a link under webUrl
		// loads in the WebView itself.
		shadowOf(wap.mWebView).getWebViewClient().shouldOverrideUrlLoading(wap.mWebView, "tel:10086");
		Intent dial = shadowOf(wap).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
		shadowOf(wap.mWebView).getWebViewClient().shouldOverrideUrlLoading(wap.mWebView, Wap.webUrl + "c");
		assertEquals(Wap.webUrl + "c", shadowOf(wap.mWebView).getLastLoadedUrl());
		// 外站链接交给浏览器，不在带 inApk 的 WebView 里打开
		shadowOf(wap.mWebView).getWebViewClient().shouldOverrideUrlLoading(wap.mWebView, "http://other.example/c");
		assertEquals(Uri.parse("http://other.example/c"), shadowOf(wap).getNextStartedActivity().getData());
		assertEquals(Wap.webUrl + "c", shadowOf(wap.mWebView).getLastLoadedUrl());

		Wap.MyWebChromeClient chrome = (Wap.MyWebChromeClient) shadowOf(wap.mWebView).getWebChromeClient();
		Uri[][] many = new Uri[1][];
		// On the multi-file chooser path, the chooser must ask for images, and the result's single
		// data URI comes back as a one-element array.
		chrome.onShowFileChooser(wap.mWebView, v -> many[0] = v, null);
		Intent chooser = shadowOf(wap).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(wap).receiveResult(chooser, Wap.RESULT_OK, new Intent().setData(Uri.parse("content://pic/1")));
		assertArrayEquals(new Uri[] { Uri.parse("content://pic/1") }, many[0]);

		Uri[] one = new Uri[1];
		// The single-file openFileChooser path receives a plain Uri instead of an array.
		chrome.openFileChooser((ValueCallback<Uri>) v -> one[0] = v);
		shadowOf(wap).receiveResult(shadowOf(wap).getNextStartedActivityForResult().intent, Wap.RESULT_OK,
				new Intent().setData(Uri.parse("content://pic/2")));
		assertEquals(Uri.parse("content://pic/2"), one[0]);

		// 只有商城自己的网页能取得位置
		boolean[] allowed = { false, true };
		chrome.onGeolocationPermissionsShowPrompt(Wap.webUrl, (origin, allow, retain) -> allowed[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("http://other.example/", (origin, allow, retain) -> allowed[1] = allow);
		assertArrayEquals(new boolean[] { true, false }, allowed);
	}

	@Test
	public void backGoesBackThenAsksThenExits() {
		Wap wap = open(new Intent());
		// Two history entries make the first press a goBack with no toast. The second press only
		// warns, and the third must call System.exit(0).
		shadowOf(wap.mWebView).pushEntryToHistory(Wap.webUrl);
		shadowOf(wap.mWebView).pushEntryToHistory("http://page/d");
		wap.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(wap.mWebView).getGoBackInvocations());
		assertNull(ShadowToast.getTextOfLatestToast());
		wap.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出当前APP!", ShadowToast.getTextOfLatestToast());
		assertExits(() -> wap.onKeyDown(KeyEvent.KEYCODE_BACK, null));
	}

	static void select(Wap wap, String title) {
		// Builds a fresh menu through onPrepareOptionsMenu and selects the item whose title
		// matches exactly. An unknown title fails the test.
		RoboMenu menu = new RoboMenu(wap);
		wap.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(title)) {
				wap.onOptionsItemSelected(item);
				return;
			}
		}
		fail(title);
	}

	@Test
	public void menuChecksUpdateAndExits() {
		Wap wap = open(new Intent());
		select(wap, "检查更新");
		// The up-to-date notice is the dialog's custom TextView, not its title.
		TextView tip = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(tip.getText().toString().startsWith("当前版本已经是最新的"));

		// A nonzero msg_time shows that exiting resets it to 0.
		wap.getSharedPreferences("cache", 0).edit().putLong("msg_time", 9).commit();
		select(wap, "退出系统");
		assertExits(() -> {
			// Idling inside assertExits keeps any exit posted by the click within the trapped
			// section.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertEquals(0, wap.getSharedPreferences("cache", 0).getLong("msg_time", -1));
	}

	@Test
	public void updatesToTheServersNewerApk() throws Exception {
		File apk = new File(data, "public/uploads/android.apk");
		apk.getParentFile().mkdirs();
		// A server version of 1.5 is above Version.number 1.0, so opening Wap raises the upgrade
		// dialog from a background check.
		Files.writeString(new File(data, "version").toPath(), "1.5");
		Files.writeString(apk.toPath(), "apk v1.5");
		try {
			Wap wap = open(new Intent());
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("请升级最新版：1.5", shadowOf(remind).getTitle());
			remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> shadowOf(wap).peekNextStartedActivity() != null);
			// The download lands in Pictures as qb_life.apk and is handed to the installer by MIME
			// type.
			Intent install = shadowOf(wap).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("apk v1.5", Files.readString(new File(install.getData().getPath()).toPath()));
			assertTrue(install.getData().getPath().endsWith("Pictures/qb_life.apk"));

			// With the server's APK deleted, the second download fails and must show the toast
			// instead of starting an install.
			apk.delete();
			remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> "数据下载失败！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("数据下载失败！", ShadowToast.getTextOfLatestToast());
		} finally {
			// All tests share the shop data folder, so removing the version file keeps later tests
			// from seeing an upgrade.
			new File(data, "version").delete();
		}
	}
}
