/*
 * Records a video with the camera app into a timestamped .mp4 in the public Pictures folder. When
 * the capture succeeds, a worker thread uploads it through Wap.httpPost with the token extra and
 * then reopens Wap at the fromurl extra. A cancelled or failed capture just finishes.
 */
package com.britedex.bhs.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.britedex.bhs.activitys.Wap;

import java.io.File;
import java.util.HashMap;

// 用相机应用录制视频，上传后回到来路网页
public class PostMv extends Activity {
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				System.currentTimeMillis() + ".mp4");
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, cancel included, uploads nothing; UploadTest checks
		// that no file reaches the server.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("token", getIntent().getStringExtra("token"));
				Wap.httpPost(PostMv.this, Wap.postUrl, file.getPath(), param);
				// Wap reopens once httpPost returns, whatever it did, so the page comes back even
				// after a failed upload.
				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(PostMv.this, Wap.class);
						intent.putExtra("url", getIntent().getStringExtra("fromurl"));
						startActivity(intent);
						finish();
					}
				});
			}
		}.start();
	}
}
