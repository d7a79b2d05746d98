/*
 * Base class for the Robolectric tests. A static block starts the shop server once per JVM and
 * publishes its data folder and address as system properties. Helpers open Wap, call its inApk
 * bridge as a page would, pump the main looper while background work finishes, and turn
 * System.exit into an assertion.
 */
package com.britedex.bhs.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// 测试公用：商城替身（stubs/server）整个测试进程只起一个，Wap 的 webUrl 指向它
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File data;

	static {
		try {
			// The system properties outlive this class. If the static block runs again, only the
			// first run starts a server, and later runs reuse the folder recorded in shopData.
			if (System.getProperty("shopData") == null) {
				File dir = Files.createTempDirectory("shop").toFile();
				// Asks for port 0 and reads the bound port back from the returned address.
				int port = shop.Shop.start(0, dir).getAddress().getPort();
				System.setProperty("shopData", dir.getPath());
				System.setProperty("webUrl", "http://127.0.0.1:" + port + "/");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		data = new File(System.getProperty("shopData"));
	}

	static Wap open(Intent intent) {
		return Robolectric.buildActivity(Wap.class, intent).setup().get();
	}

	// 网页调用 inApk 的方法
	static void js(Wap wap, String name, String... args) throws Exception {
		Object bridge = shadowOf(wap.mWebView).getJavascriptInterface("inApk");
		// Methods are matched by name only, so the first public method with that name wins. The
		// annotation check fails the test when a page could not actually call the method.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				assertNotNull(m.getAnnotation(JavascriptInterface.class));
				m.setAccessible(true);
				m.invoke(bridge, (Object[]) args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	// 后台线程的结果要经主线程的 Looper 送达
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up silently after 200 rounds, about 10 s of sleep, and leaves the caller's next
		// assertion to report the failure. Each round also advances the main looper by 100 ms, so
		// posted and delayed tasks run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	// System.exit 会结束测试进程：测试时改为抛出 SecurityException，断言退出码为 0
	static void assertExits(Runnable action) {
		// checkPermission is overridden with an empty body, so installing this manager blocks
		// nothing but exit.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			fail("没有退出");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}
}
