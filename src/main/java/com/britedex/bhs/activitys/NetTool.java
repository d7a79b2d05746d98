/*
 * Small blocking HTTP helpers over HttpURLConnection. http_get buffers a whole response in memory
 * and decodes it as UTF-8, and downFile streams a response into a file. Both share down, which
 * reports a status of 400 or above as false instead of throwing. CallWxapp calls http_get from a
 * worker thread.
 */
package com.britedex.bhs.activitys;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {
	/** GET 请求，返回网页内容 */
	public static String http_get(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!down(url, out)) {
			throw new IOException("请求失败：" + url);
		}
		return out.toString("UTF-8");
	}

	/** 下载文件，服务器出错时返回 false */
	public static boolean downFile(String url, File file) throws IOException {
		// mkdirs creates any missing parent folders; getParentFile is null for a bare file name,
		// so file needs a parent path.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			return down(url, out);
		} finally {
			out.close();
		}
	}

	private static boolean down(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// getResponseCode sends the request. Connection failures and the 10 s connect or read
			// timeouts throw IOException rather than returning false.
			if (conn.getResponseCode() >= 400) {
				Log.e("NetTool", url + " 返回 " + conn.getResponseCode());
				return false;
			}
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			is.close();
			return true;
		} finally {
			conn.disconnect();
		}
	}
}
