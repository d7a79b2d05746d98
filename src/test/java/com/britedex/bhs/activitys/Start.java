/*
 * Launches the app as the home screen would, through the package's launch intent. It then lets the
 * main looper run for about 3 s and prints the URL Wap loaded and the title of any dialog. It
 * asserts nothing.
 */
package com.britedex.bhs.activitys;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

// 启动 APP（见 README）：Robolectric 代替手机，经启动器的 Intent 打开 Wap，打印它打开的网址和弹出的对话框
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Wap wap = Robolectric.buildActivity(Wap.class, launcher).create().start().resume().get();
		// Each of the thirty rounds sleeps 100 ms and runs 100 ms of looper time, giving
		// background checks such as the update check time to post their results.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("Wap 打开：" + (wap.mWebView == null ? "无" : shadowOf(wap.mWebView).getLastLoadedUrl()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("对话框：" + (dialog == null ? "无" : shadowOf(dialog).getTitle()));
	}
}
