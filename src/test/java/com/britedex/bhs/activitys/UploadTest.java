/*
 * Tests voice and video uploads to the shop server, and opening outside links. Voice goes through
 * Wap's voice_record bridge. Video goes through app_postmv and PostMv, with Media registered as
 * the media store's provider. Both are checked by finding the stored upload in the server's data
 * folder.
 */
package com.britedex.bhs.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.britedex.bhs.wxapi.PostMv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

// 录音和视频上传、浏览器打开
public class UploadTest extends AppTest {
	// 每个测试的外部存储都不同
	static File pictures() {
		// The folder is created again here because the per-test storage starts out without it.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		return pictures;
	}

	// 商城替身存下的同名上传文件
	static File[] uploaded(String name) {
		// listFiles gives null while the uploads folder does not exist yet. Stored names end with
		// an underscore and the original name, so any prefix the server adds is ignored.
		File[] files = new File(data, "public/uploads").listFiles((dir, n) -> n.endsWith("_" + name));
		return files == null ? new File[0] : files;
	}

	@Test
	public void voiceIsUploadedAndThePageGetsItsAddress() throws Exception {
		File pictures = pictures();
		Wap wap = open(new Intent());
		// Any argument other than end starts a recording and serves as the token. Exactly one .mp3
		// must appear in Pictures.
		js(wap, "voice_record", "T0KEN");
		File[] recordings = pictures.listFiles((dir, n) -> n.endsWith(".mp3"));
		assertEquals(1, recordings.length);
		Files.writeString(recordings[0].toPath(), "voice bytes"); // 麦克风录下的
		js(wap, "voice_record", "end");
		// The upload runs on a background thread. Success shows up as Wap loading a javascript:
		// URL that passes the stored file's address to apk_recode_end.
		waitFor(() -> shadowOf(wap.mWebView).getLastLoadedUrl().startsWith("javascript:"));
		String url = shadowOf(wap.mWebView).getLastLoadedUrl();
		File saved = uploaded(recordings[0].getName())[0];
		assertEquals("javascript:apk_recode_end('" + Wap.webUrl + "public/uploads/" + saved.getName() + "')", url);
		assertEquals("voice bytes", Files.readString(saved.toPath()));

		// 没有登录的 token，商城拒收：告诉用户，网页不会收到上一段录音的地址
		wap.mWebView.loadUrl(Wap.webUrl);
		// Loading webUrl just before gives a known last URL, so the final assertion proves that no
		// javascript: callback followed the failed upload.
		js(wap, "voice_record", "");
		js(wap, "voice_record", "end");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("录音上传失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(Wap.webUrl, shadowOf(wap.mWebView).getLastLoadedUrl());
	}

	// 手机的媒体库：把相机要写的 file:// 文件换成 content:// 地址，相机写入的就是那个文件
	public static class Media extends ContentProvider {
		/**
		 * Taken from the arg of the last call. record asserts that it lies under Pictures and
		 * writes the recording there. It is static because the test cannot easily reach the
		 * provider instance.
		 */
		static File scanned;

		public Bundle call(String method, String arg, Bundle extras) {
			scanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static PostMv record(int result) throws Exception {
		// Registers Media under the media store authority before PostMv starts.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		pictures();
		Wap wap = open(new Intent());
		js(wap, "app_postmv", "http://page/video", "T0KEN");
		PostMv post = Robolectric.buildActivity(PostMv.class, shadowOf(wap).getNextStartedActivity()).setup().get();
		Intent camera = shadowOf(post).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		assertTrue(Media.scanned.getPath().startsWith(pictures().getPath()));
		// The content includes the file name, so the upload check can tell this recording from
		// files left by earlier tests.
		Files.writeString(Media.scanned.toPath(), "video " + Media.scanned.getName()); // 相机应用录下的
		shadowOf(post).receiveResult(camera, result, null);
		return post;
	}

	@Test
	public void videoIsUploadedThenThePageComesBack() throws Exception {
		PostMv post = record(Activity.RESULT_OK);
		// PostMv starts Wap only after the upload call returns, so a started activity means the
		// upload has finished.
		waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
		assertEquals("http://page/video", shadowOf(post).getNextStartedActivity().getStringExtra("url"));
		String name = Media.scanned.getName();
		assertEquals("video " + name, Files.readString(uploaded(name)[0].toPath()));
	}

	@Test
	public void cancelledVideoUploadsNothing() throws Exception {
		PostMv post = record(Activity.RESULT_CANCELED);
		String name = Media.scanned.getName();
		// The fixed pause gives any upload thread time to run before the test asserts that nothing
		// was stored.
		Thread.sleep(500);
		assertTrue(post.isFinishing());
		assertEquals(0, uploaded(name).length);
	}

	@Test
	public void androidGotoOpensTheBrowser() throws Exception {
		Wap wap = open(new Intent());
		js(wap, "androidGoto", "http://other.example/x");
		// Runs whatever the bridge posted to the main thread before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(wap).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://other.example/x"), view.getData());
	}
}
