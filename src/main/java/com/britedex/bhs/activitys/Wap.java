/*
 * Hosts the site at webUrl inside a WebView and lets the page's JavaScript call native code
 * through the "inApk" bridge. The page can start and stop audio recording, post links to the
 * IWXAPI share SDK, open login or pay screens, and start polling for site messages. Slow work runs
 * on plain threads, which post numbered messages to myHandler or handler so the results reach the
 * UI on the main thread. Those threads and the UI share plain fields, such as code, msgTime, mvurl
 * and the share_* values. A version check starts from onCreate, and a newer server version leads
 * to an APK download and install prompt.
 */
package com.britedex.bhs.activitys;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britedex.bhs.R;
import com.britedex.bhs.wxapi.CallWxapp;
import com.britedex.bhs.wxapi.PostMv;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Wap extends Activity {
	private SharedPreferences sharedPreferences;
	WebView mWebView;
	WebSettings webSettings;
	/**
	 * Base address of the site. The "webUrl" system property can replace it, and every server path
	 * in this class is appended to it. Its host also decides which links stay inside the WebView
	 * and which origins may use geolocation.
	 */
	static final String webUrl = System.getProperty("webUrl", "https://www.shop.example/");
	/**
	 * Upload endpoint for recorded audio. It is built once when the class loads, so a later change
	 * to the "webUrl" property does not affect it.
	 */
	public static final String postUrl = webUrl + "/index.php/bbs/wxapp.post/postfile.html";
	String newUrl = "";
	/**
	 * Address loaded by onCreate. androidGoto overwrites it, and app_share uses it as the share
	 * link when the page passes an empty url.
	 */
	String gotoUrl = "";
	/**
	 * Stays empty until runGetMsg starts polling. A non-empty value is what stops a second poll
	 * thread from starting.
	 */
	String msgUrl = "";
	private String share_url;
	private String share_title;
	private String share_about;
	private String share_picurl;
	/**
	 * Scene number copied into the share request: 0 for a chat, 1 for the timeline, 2 for
	 * favourites, going by the comments at req.scene.
	 */
	private int share_type;
	Double nowEdition = 1.0; // 当前版本号
	Double newEdition = 1.0; // 最新版本号

	/**
	 * Highest message id seen so far. Each poll sends it as "mid", and send_msg raises it only
	 * when a larger numeric id arrives.
	 */
	private long msgTime = 0;
	private Thread msgThread;
	/**
	 * Latest raw poll response. The poll thread writes it, and send_msg reads it on the main
	 * thread when message 1 arrives.
	 */
	private String code = "";
	private String userKey = "";
	private ProgressDialog progressDialog = null;
	private final static int FILE_CHOOSER_RESULT_CODE = 1;
	/**
	 * Pending file-chooser callbacks from the WebView. Only one of them is set at a time, and
	 * onActivityResult delivers the picked Uri to it and then clears it.
	 */
	private ValueCallback<Uri> uploadMessage = null;
	private ValueCallback<Uri[]> uploadMessageAboveL = null;
	/**
	 * Arms the double-back exit. The first back press at the start of history sets it, and any
	 * back navigation inside the WebView clears it.
	 */
	private boolean quit_app = false;
	private MediaRecorder recorder;
	private String filePath; //存放路径
	private String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
	private String mp3Name;//存放名字
    private String token;
    /**
     * Uploaded file address parsed from the server reply. It is static and shared: httpPost resets
     * it to empty first, so it stays empty unless the reply carried data.url.
     */
    private static String mvurl = "";
	private EditText fromurl;

	// 得到主机进程
	private List<ActivityManager.RunningAppProcessInfo> process;
	private ActivityManager activityMan;
	/**开始录音*/
	private void startRecord(){
		try{
			Log.e("录音功能", "开始录音");
			// Order of calls matters for MediaRecorder: source, then format, then encoder, then
			// output file, then prepare, then start. The file goes in the public Pictures folder
			// and is named after the current time in milliseconds plus ".mp3", even though the
			// content is MPEG-4 with AAC.
			recorder = new MediaRecorder();//new出MediaRecorder对象
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置MediaRecorder的音频源为麦克风
			Log.e("录音路径", path);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//设置MediaRecorder录制的音频格式
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//设置MediaRecorder录制音频的编码为AAC
			//设置录制的音频文件的保存路径
			//录制音频的 存放路径里，要加上扩展名
			mp3Name = System.currentTimeMillis()+".mp3";
			filePath = path+"/"+mp3Name;
			Log.e("录音文件",filePath);
			File f = new File(filePath);
			if (!f.exists()){
				File f2 = new File(filePath);
				f2.createNewFile();
			}
			recorder.setOutputFile(filePath);
			recorder.prepare();//准备录制
			recorder.start();//开始录制
		}
		catch(Exception e){
			Log.e("e", " 创建录音文件失败!");
			// Any failure releases the recorder and clears filePath, so a later stopRecord finds
			// no recorder to stop.
			if (recorder != null) recorder.release();
			recorder = null;
			filePath = null;
		}
	}
	/**停止录音，释放占用的资源*/
	private void stopRecord(){
		Log.e("录音功能", "停止录音");
		if (recorder != null) {
			recorder.stop();
			recorder.release();//释放资源
			recorder = null;
		}
		// The upload always runs after stopping and uses whatever filePath the last startRecord
		// left behind.
		uploadRecord(filePath);
	}

	/**上传录音文件，完成后通知网页*/
	private void uploadRecord(final String uploadFile){
		Log.e("上传-", uploadFile);

		// Network work is kept off the main thread. Message 2 is sent whether or not the upload
		// succeeded, and the handler judges the outcome from mvurl.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("token", token);
				httpPost(Wap.this, postUrl, uploadFile ,param);
				handler.sendEmptyMessage(2);
			}
		}).start();
	}
	/**
	 * 获得sd卡路径
	 */
	private String getSDPath(){
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在
		if(sdCardExist){
			sdDir = Environment.getExternalStorageDirectory();//获取根目录
		}
		return sdDir.toString();
	}

	/**
	 * 根据扩展名获得文件的MIME类型
	 */
	private String getMIMEType(File file) {
		String type = "";
		String name = file.getName();
		String end = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
		if (end.equals("mp3") || end.equals("aac") || end.equals("aac") || end.equals("amr") || end.equals("mpeg") || end.equals("mp4")) {
			type = "audio";

		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg")) {
			type = "image";
		} else {
			//如果无法直接打开，就跳出软件列表给用户选择
			type = "*";
		}
		type += "/*";
		return type;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nowEdition = Version.number;
		gotoUrl = webUrl;
        setContentView(R.layout.wap);

		// Only 0 (no active network) blocks start-up. Wifi, mobile and other network types all
		// carry on.
		if (checkNet(this) == 0) {
			String title = "网络处于断开状态,请先设置开通网络！";
			Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
			ProgressDialog.show(this, "网络处于断开状态", "请先设置开通网络！");
			new AlertDialog.Builder(this)
					.setTitle("网络处于断开状态，请先设置开通网络后才能访问！")
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent home = new Intent(Intent.ACTION_MAIN);
									home.addCategory(Intent.CATEGORY_HOME);
									home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(home);
									System.exit(0);
								}
							}).show();
			// Leaves onCreate before the WebView is set up, so the rest of the activity is not
			// usable while the exit dialog is shown.
			return;
		}
		sharedPreferences = getSharedPreferences("cache", 0);
		String url_cache = sharedPreferences.getString("fromurl", "");
		// A "fromurl" saved by app_qq_login or app_weixin_login is used on one later launch only,
		// because it is cleared here as soon as it is read.
		if (!url_cache.equals("")) {
			// 如果有值，就清空，没有值就不管
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("fromurl", "");
			editor.commit();
			gotoUrl = url_cache;
		}

        //获得传递过来的数据
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String wx_token = bundle.getString("wx_token");
            String url_me = bundle.getString("url");
            String access_token = bundle.getString("access_token");
            // Intent extras are tried in order: wx_token first, then url, then access_token. The
            // first one present decides gotoUrl.
            if (wx_token != null && wx_token != "") {
                // 微信授权登录
                if (!url_cache.equals("")) {
                    String fromurl = url_cache;
                    try {
                        fromurl = URLDecoder.decode(url_cache, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (fromurl.indexOf("?") > -1) {
                        // 来路已经包含有问号了
                        fromurl += "&";
                    } else {
                        fromurl += "?";
                    }
                    gotoUrl = fromurl + "token=" + wx_token;
                } else {
                    gotoUrl = webUrl + "/index.php?token=" + wx_token;
                }
            } else if (url_me != "" && url_me != null) {
                gotoUrl = url_me;
            } else if (access_token != "" && access_token != null) {
                // QQ授权登录
                gotoUrl = webUrl+"/index.php/p/login-qq-app.html?";
                Log.e("909", "--" + access_token);
                // The cached "fromurl" is appended raw here, while the wx_token branch above
                // decodes it first.
                gotoUrl += "access_token=" + access_token + "&openid="
                        + bundle.getString("openid") + "&fromurl=" + url_cache;
            }
        }
		mWebView = findViewById(R.id.webview);
		mWebView.setInitialScale(50);
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setAllowFileAccess(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// The app's private "database" folder backs the WebView's stored geolocation permissions.
		String dir = this.getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationDatabasePath(dir);
		webSettings.setDomStorageEnabled(true);

		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// 增加javascript调用android接口的功能

		mWebView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void app_postmv(String type, String token) {
				// 跳转到录制视频
				Intent intent = new Intent(Wap.this, PostMv.class);
				intent.putExtra("token", token);
				intent.putExtra("fromurl", type);
                startActivity(intent);
			}

            @JavascriptInterface
            public void app_share(String url, String title, String about, String picurl, String scene) {
                // Empty arguments fall back to the current gotoUrl and to fixed Chinese default
                // text, so the share request always has a link and a title.
                if ("".equals(url)) {
                    url = gotoUrl;
                }
                if ("".equals(title)) {
                    title = "这是分享标题";
                }
                share_url = url;
                share_title = title;
                share_about = "".equals(about) ? "这是分享描述" : about;
                share_picurl = picurl;
                // Matching is done by substring. For example, "pengyouquan" contains "quan" and
                // selects the timeline, which also appends the description to the title. "myfav"
                // selects favourites, and anything else shares to a chat.
                if (scene.indexOf("qun") > -1 || scene.indexOf("quan") > -1
                        ) {
                    // 分享到朋友圈
                    share_type = 1;
                    share_title += "  " + about;
                } else if (scene == "user") {
                    // 分享给朋友
                    share_type = 0;
                } else if (scene.indexOf("fav") > -1) {
                    // 分享到收藏
                    share_type = 2;
                } else {
                    // 默认为分享给好友
                    share_type = 0;
                }
                Toast.makeText(Wap.this, "请稍候,正在下载分享缩略图!", Toast.LENGTH_SHORT).show();
                // share_webpage reads the share_* fields just set, on its own thread.
                share_webpage();// 下载缩率图，然后分享
            }

			@JavascriptInterface
			public void app_qq_login(String url) {
				// 来路转去我的信息
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Commits the page address before the login screen opens, so the next onCreate can
				// return the user to it.
				editor.putString("fromurl", url);// 保存当前网址
				editor.commit();
				Intent intent = new Intent(Wap.this, CallQQ.class);
				startActivity(intent);
			}

			@JavascriptInterface
			public void app_weixin_login(String url) {
				// 来路转去我的信息
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("fromurl", url);// 保存当前网址
				editor.commit();
				Intent intent = new Intent(Wap.this, CallWxapp.class);
				startActivity(intent);
			}

            @JavascriptInterface
            public void app_weixin_pay(String orderId) {
                Intent intent = new Intent(Wap.this, CallWxapp.class);
                // The order id travels in the "url" extra to CallWxapp.
                intent.putExtra("url", orderId);
                startActivity(intent);
            }
			@JavascriptInterface
			public void androidGoto(String url) {
				// 浏览器打开另一个现实
				gotoUrl = url;
				new Handler().post(new Runnable() {
					public void run() {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(gotoUrl));
						startActivity(intent);
					}
				});
			}
			// 网页给出用户key后，开始拉取我的消息
			@JavascriptInterface
			public void app_get_msg(String user_key) {
				// Repeated calls are harmless: runGetMsg starts polling only on the first
				// non-empty key.
				runGetMsg(user_key);
			}
			// 录音功能
			@JavascriptInterface
			public void voice_record(String tokenOrEnd) {
				// "end" 停止录音，其他值作为 token 并开始录音
				if (tokenOrEnd.equals("end")) {
					stopRecord();
				}else {
                    token = tokenOrEnd;
					startRecord();
				}
			}
		},
				"inApk");
		mWebView.loadUrl(gotoUrl);
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new HelloWebViewClient());
		// Runs on a background thread and reports to myHandler with message 2 after a delay.
		check_update();
	}

	/**
     * http 上传文件
     *
     * @param actionUrl
     *            请求地址
     * @param uploadFile
     *            参数1（文件本地路径）
     * @param params
     *            参数2 （入参封装）
     */
    public static void httpPost(Activity activity, String actionUrl, String uploadFile, Map<String, String> params) {
        // Builds a multipart/form-data body by hand. Each field is written as "--*****", headers,
        // a blank line, the value and a CRLF. The file part follows, and the body ends with
        // "--*****--".
        String end = "\r\n";
        String prefix = "--";
        String boundary = "*****";
        HttpURLConnection httpURLConnection = null;
        DataOutputStream dos = null;
        InputStream is = null;
        FileInputStream fis = null;
        // Cleared first so the caller can read an empty mvurl as "upload failed", whichever step
        // throws.
        mvurl = "";
        try {
            Log.e("httpPost", "urlstr=" + actionUrl + ";uploadFile=" + uploadFile);
            URL url = new URL(actionUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");

            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            dos = new DataOutputStream(httpURLConnection.getOutputStream());

            // post 请求的参数
            StringBuilder sb = new StringBuilder();
            // Example: with {"token": "abc"}, this writes a part named token whose body is abc,
            // with a text/plain UTF-8 header.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(prefix);
                sb.append(boundary);
                sb.append(end);
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end);
                sb.append("Content-Type: text/plain; charset=UTF-8" + end);
                sb.append("Content-Transfer-Encoding: 8bit" + end);
                sb.append(end);
                sb.append(entry.getValue());
                sb.append(end);
            }
            dos.write(sb.toString().getBytes());
            dos.writeBytes(prefix + boundary + end);
            // The part's filename is the text after the last "/" in the local path, for example
            // "1234.mp3".
            dos.writeBytes("Content-Disposition: form-data; name=\"file\";" + "filename=\"" + uploadFile.substring(uploadFile.lastIndexOf("/") + 1) + "\"" + end);
            dos.writeBytes(end);

            // 上传文件的路径
            fis = new FileInputStream(uploadFile);
            byte[] buffer = new byte[1024];
            int length = 0;

            while ((length = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, length);
            }
            dos.writeBytes(end);
            // The closing boundary carries the extra trailing "--" that marks the end of the body.
            dos.writeBytes(prefix + boundary + prefix + end);

            // 关闭流和断开连接
            fis.close();
            dos.flush();
            is = httpURLConnection.getInputStream();
            StringBuffer responseSB = new StringBuffer();
            int ch;
            // Reads the reply one byte at a time and appends each byte as a char.
            while ((ch = is.read()) != -1) {
                responseSB.append((char) ch);
            }
            String response = responseSB.toString().trim();
            //将返回的JSON字符串解析
            JSONObject jsonObject = null;
            int code = 1;
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The uploaded file's address is expected at data.url. If this lookup fails, mvurl
                // stays empty.
                mvurl = jsonObject.getJSONObject("data").getString("url");
                code = jsonObject.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("实际网址", code + "===" + mvurl+"--"+response);

        } catch (Exception e) {
            Log.e("上传失败", "");
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

    }
    //以二进制格式作为缩略图，并限制大小
	public static byte[] bitmap2Bytes(Bitmap image, int maxkb) {
		// maxkb is compared with a byte count, so the caller passes 20 * 1024 for 20 KiB. A PNG at
		// quality 100 is tried first, and only if it is too large does the loop switch to JPEG.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);// 质量压缩方法，
		int options = 100;
		// Trace: JPEG quality goes 100, 90, … 20. After writing at 20, options becomes 10 and the
		// loop ends. The result can therefore still exceed maxkb when even quality 20 is too big.
		while (baos.toByteArray().length > maxkb && options != 10) {
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos); // 将压缩后的图片保存到baos中
			options -= 10; // 每次都减少10

		}
		return baos.toByteArray();
	}

	private String buildTransaction(final String type) {
		// Makes a per-request id from the type and the current millis, for example "webpage"
		// followed by the timestamp.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void share_webpage() {
		// The thumbnail download and the share request both run on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap pic = null;
				if (share_picurl != "") {
					// 联网下载缩略图并分享
					try {
						URL myFileUrl = new URL(share_picurl);
						InputStream is = myFileUrl.openConnection().getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						pic = BitmapFactory.decodeStream(bis);
						bis.close();
						is.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (pic == null) {
					// 如果无法联网下载图片，就分享默认图片
					pic = BitmapFactory.decodeResource(getResources(), R.drawable.send_music_thumb);
				}
				// The SDK thumbnail is scaled to 150x150. The source bitmap is recycled only when
				// scaling produced a new object, because a same-size result can be the very same
				// bitmap.
				Bitmap thumb = Bitmap.createScaledBitmap(pic, 150, 150, true);
				if (thumb != pic) pic.recycle(); // 释放Bitmap（大小不变时 thumb 就是 pic）

				// The API object is created and the app registered on every share, before sendReq
				// is called.
				IWXAPI api = WXAPIFactory.createWXAPI(Wap.this, "YOUR_WX_APP_ID",
						true);
				api.registerApp("YOUR_WX_APP_ID");
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = share_url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = share_title;
				msg.description = share_about;
				msg.thumbData = bitmap2Bytes(thumb, 20 * 1024); // 限制大小，根据具体项目而定

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = share_type; // 发送到聊天界面 ——
										// WXSceneSession; 发送到朋友圈 —— WXSceneTimeline;
										// 添加到微信收藏 —— WXSceneFavorite
				api.sendReq(req);
			}
		}).start(); // 下载图片文件存在耗时，开启线程

	}

	private void downloadAPK() {
		// The dialog is kept in progressDialog so that message 3 or 4 can dismiss it.
		progressDialog = ProgressDialog.show(this, "请耐心等候", "正在下载升级包，需要一些时间！");
		new Thread() {
			public void run() {
				try {
					// This target path must match the one rebuilt in myHandler case 3, or the
					// install intent will point at a missing file.
					String getfile = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES).getPath()
							+ "/qb_life.apk";
					String geturl = webUrl + "/public/uploads/android.apk";
					Log.e("geturl", geturl + getfile);
					if (NetTool.downFile(geturl, new File(getfile))) {
						myHandler.sendMessage(myHandler.obtainMessage(3));
					} else {
						Log.e("get", "网络出错");
						myHandler.sendMessage(myHandler.obtainMessage(4));
					}
				} catch (Exception e) {
					Log.e("get", "获取下载数据失败!");
					myHandler.sendMessage(myHandler.obtainMessage(4));
				}
			}
		}.start();
	}

	private void check_update() {
		new Thread() {
			public void run() {
				try {
					// The version reply is expected to hold data.version as a number. That number
					// becomes newEdition and is compared with nowEdition.
					String geturl = webUrl + "/index.php/p/android_iframe-index-check.html";
					String response = NetTool.http_get(geturl);
					Log.e("new", "新版app是：" + response);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						Log.e("msg", "介绍是：" + jsonObject.getString("msg"));
						newEdition = jsonObject.getJSONObject("data").getDouble(
								"version");// 远程版本
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The comparison happens on the main thread 2000 ms later, through myHandler
					// case 2.
					myHandler
							.sendMessageDelayed(myHandler.obtainMessage(2), 2000); // 2000毫秒后检查是否需要升级
				} catch (Exception e) {
					Log.e("get", "获取更新信息数据失败!");
				}
			}
		}.start();
	}

	private void runGetMsg(String user_key) {
		// Polling starts only for a non-empty key and only once, because msgUrl is set right here,
		// before the thread starts.
		if (!user_key.equals("") && msgUrl.equals("")) {
			userKey = user_key;
			msgUrl = webUrl + "/3g/job.php?job=msg&user_key=" + user_key;
			Log.i("msgUrl", msgUrl);
			msgThread = new Thread() {
				public void run() {
					// Polls every 3 seconds until interrupted. Each round stores the reply in code
					// and asks the main thread to handle it with message 1.
					while (!Thread.currentThread().isInterrupted()) {
						try {
							String httpurl = msgUrl + "&mid=" + msgTime;
							code = NetTool.http_get(httpurl);
						} catch (Exception e) {
							Log.e("get", "获取数据失败!");
						}
						myHandler.sendMessage(myHandler.obtainMessage(1));
						try {
							Thread.sleep(1000 * 3); // 暂停运行3000毫秒，再拉取我的消息
						} catch (InterruptedException e) {
							// Restores the interrupt flag that sleep cleared, so the while
							// condition sees it and the loop ends after finish.
							Thread.currentThread().interrupt();
						}
					}
				}
			};
			msgThread.start();
		}
		Log.e("runGetMsg", "------" + user_key);

	}

	// 解析返回的消息JSON，有新消息时发出通知
	private void send_msg() {
		String msg_mid = "0";
		String msg_title = "";
		String msg_username = "";
		// An empty reply skips parsing and keeps mid "0", which can never exceed msgTime. A reply
		// of "0" means no message.
		if (!code.equals("")) {
			if (code.equals("0")) {
				return;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(code);
				msg_mid = jsonObject.getString("mid");
				msg_title = jsonObject.getString("title");
				msg_username = jsonObject.getString("username");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The id must be all digits before Long.valueOf runs. A missing field or a JSON error
			// leaves "0" or a non-number, which ends the method here.
			Pattern pattern = Pattern.compile("^([0-9]+)$");
			//这种处理有点僵硬，单纯用于数字
			Matcher isNum = pattern.matcher(msg_mid);
			if (!isNum.find()) {
				return;
			}
		}
		// Example: with msgTime 0 and a reply {"mid":"42",...}, 42 > 0, so a notification is
		// shown, msgTime becomes 42, and the next poll asks with mid=42.
		long newMsgTime = Long.valueOf(msg_mid);
		if (newMsgTime > msgTime) {
			msgTime = newMsgTime;
			toptitle(msg_title, msg_username, msg_mid);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The saved "msg_time" is written here and reset to 0 by the exit menu. Nothing in
			// this class reads it back.
			editor.putLong("msg_time", newMsgTime);// 保存当前messageID
			editor.commit();

		}
	}

	// 待办事项栏
	private void toptitle(String msg_title, String msg_username, String mid) {
		NotificationManager mNotification = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.stat_notify_chat;// 图标id
		CharSequence tickerText = "网站有新消息了";// 显示的提示文字
		long when = System.currentTimeMillis();// Notification产生的时间,一般取当前时间
		Notification notification = new Notification(icon, tickerText, when);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 在用户用鼠标或者触摸事件点过之后就清除它

		// Tapping the notification reopens this activity with page "pm", the message id and the
		// user key as extras.
		Intent notificationIntent = new Intent(this, Wap.class);// 点击该通知后要跳转的Activity
		notificationIntent.putExtra("page", "pm");
		notificationIntent.putExtra("mid", mid);
		notificationIntent.putExtra("user_key", userKey);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT with request code 0 makes each new notification replace the extras
		// of the previous PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); // 唯一的Notification要发送的内容

		notification.setLatestEventInfo(this, "网站的消息，发件人："
				+ msg_username, msg_title, contentIntent);

		// The id is fixed, so a new message replaces the earlier notification instead of stacking.
		int id = 1;
		mNotification.notify(id, notification);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history. Only at the start of history does it count
		// toward quitting.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();// 返回前一个页面
			quit_app = false;
			Log.e("back", "成功返回上一页-");

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The second back press in a row goes to the home screen and ends the process. The
			// first press only dismisses the loading dialog and shows a hint.
			if (quit_app) {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
				System.exit(0);
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(this, "再按一次退出当前APP!", Toast.LENGTH_LONG).show();
				quit_app = true;
				Log.e("back", "到尽头了");
			}
			return true;
		}
		// 以下是在非不可返回状态的状态下，框架调用
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created with the field initialiser on the main thread, so handleMessage runs there. Codes: 1
	 * is a poll result, 2 is a version check, 3 is download success, 4 is download failure, 5 is a
	 * test toast.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) { // 这里是用来接受异步线程传过来的数据
			switch (msg.what) {
			case 1:
				Log.i("pp", code + "---" + msgTime + "---" + msgUrl);
				send_msg();
				break;
			case 2:
				// newEdition keeps its starting value of 1.0 unless check_update parsed a version,
				// so no prompt appears without a reply.
				if (newEdition > nowEdition) {
					Log.i("pp", "有新版本要更新");
					remind_upgrade();
				}
				break;

			case 3:
				Log.i("pp", "下载数据成功");
				progressDialog.dismiss();

				Toast.makeText(Wap.this, "数据下载成功！", Toast.LENGTH_SHORT).show();
				String APKFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
						+ "/qb_life.apk";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(new File(APKFilePath)),
						"application/vnd.android.package-archive");
				startActivity(intent);
				// Closes this activity after handing the APK to the package installer.
				Wap.this.finish();

				break;
			case 4:
				Log.i("pp", "下载数据失败");
				progressDialog.dismiss();
				Toast.makeText(Wap.this, "数据下载失败！", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Log.i("pp", "测试升级");

				Toast.makeText(Wap.this, "测试升级！", Toast.LENGTH_SHORT).show();

				break;
			}
		}
	};
	/**
	 * Handles the recording-upload result (message 2) on the main thread. An empty mvurl is
	 * reported as failure; otherwise the page's apk_recode_end function receives the address.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) { // 这里是用来接受异步线程传过来的数据

			switch (msg.what) {
				case 2:
					Log.e("fromurl__url", "===" + mvurl);
					if (mvurl.equals("")) {
						Toast.makeText(Wap.this, "录音上传失败！", Toast.LENGTH_SHORT).show();
						break;
					}
					// loadUrl with a javascript: address must run on the WebView's thread, so the
					// call is posted to the view.
					mWebView.post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl("javascript:apk_recode_end('"+mvurl+"')");
						}
					});
					break;
				default:
					break;
			}
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The menu is cleared and rebuilt on every prepare, so its two items never duplicate.
		menu.clear();
		// 系统菜单
		menu.add(0, UPDATE_MENU_ID, 0, "检查更新");
		menu.add(0, EXIT_MENU_ID, 0, "退出系统");
		return true;
	}

	@Override

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EXIT_MENU_ID:
			new AlertDialog.Builder(this)
					.setTitle("你要退出系统吗?")
					.setMessage("点击“马上退出”将可完全退出本程序")
					.setNegativeButton("不要退出",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton("马上退出",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = sharedPreferences
									.edit();
							// Resets the stored message id to 0 before the process ends.
							editor.putLong("msg_time", 0);// 保存当前messageID
							editor.commit();

							Intent home = new Intent(Intent.ACTION_MAIN);
							home.addCategory(Intent.CATEGORY_HOME);
							home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(home);
							System.exit(0);
						}
					}).show();
			break;
		case UPDATE_MENU_ID:
			TextView tip = new TextView(this);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			params.height = 300;
			tip.setLayoutParams(params);
			// Compares against the newEdition that check_update last set. The menu item never
			// fetches the version itself.
			if (!(newEdition > nowEdition)) {
				tip.setText("当前版本已经是最新的，不需要更新！");
				tip.setTextColor(Color.parseColor("#000000")); // 设置颜色
				new AlertDialog.Builder(this).setView(tip)
						.setTitle("当前版本号是：" + nowEdition)
						.setNegativeButton("确定", null).show();
			} else {
				remind_upgrade();
			}
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	// 升级菜单项
	private final int UPDATE_MENU_ID = 2;
	// 退出菜单项
	private final int EXIT_MENU_ID = 1;

	// 提醒升级

	private void remind_upgrade() {

		TextView tip = new TextView(this);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		params.height = 300;
		tip.setLayoutParams(params);
		tip.setText("当前版本号是：" + nowEdition);
		tip.setTextColor(Color.parseColor("#ffffff")); // 设置颜色

		// Choosing "立即更新" starts downloadAPK. Choosing "不更新" only closes the dialog.
		new AlertDialog.Builder(this)
				.setView(tip)
				.setTitle("请升级最新版：" + newEdition)
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								downloadAPK();
							}
						}).setNegativeButton("不更新", null).show();
	}

	/**
	 * Returns 0 when there is no active network, 1 for wifi, 2 for mobile and 3 for any other
	 * type.
	 */
	private int checkNet(Context context) {

		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nt = conn.getActiveNetworkInfo();
		if (nt != null) {
			int nType = nt.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {
				return 2;
			} else {
				return 3;
			}

		} else
			return 0;

	}

	@Override
	public void finish() {
		super.finish();
		// Stops the message poll thread when the activity is finished through finish().
		if (msgThread != null) msgThread.interrupt();
	}

	class MyWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			// Activity.setProgress uses a 0 to 10000 scale, so the WebView's 0 to 100 percent is
			// multiplied by 100.
			Wap.this.setProgress(progress * 100);
			// The loading dialog opens only when progress is exactly 10 and closes once progress
			// passes 10, so a load that skips 10 shows no dialog.
			if (progress == 10) {
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(Wap.this, "请稍候",
							"正加载数据...！");
				}
			} else if (progress > 10) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			if (progress == 100) {
				Wap.this.setTitle(R.string.app_name);
			} else {
				Wap.this.setTitle("数据加载中...");
			}
			super.onProgressChanged(view, progress);
		}

		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {

			// Grants geolocation only when the requesting origin has the same host as webUrl, and
			// never remembers the choice.
			callback.invoke(origin, Uri.parse(webUrl).getHost().equals(Uri.parse(origin).getHost()), false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		/**
		 * These three overloads cover the older file-chooser signatures. All of them store the
		 * single-Uri callback and open the same image picker.
		 */
		public void openFileChooser(ValueCallback<Uri> valueCallback) {
			uploadMessage = valueCallback;
			openImageChooserActivity();
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback,
				String acceptType) {
			uploadMessage = valueCallback;
			openImageChooserActivity();
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback,
				String acceptType, String capture) {
			uploadMessage = valueCallback;
			openImageChooserActivity();
		}

		// For Android 5.0+
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true tells the WebView that this app will deliver the result through the
			// stored callback.
			uploadMessageAboveL = filePathCallback;
			openImageChooserActivity();
			return true;
		}
	}

	class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 电话链接和外站链接交给系统处理，其余链接在当前WebView中加载
			if (url.startsWith("tel:") || url.startsWith("http") && !Uri.parse(webUrl).getHost().equals(Uri.parse(url).getHost())) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				view.loadUrl(url);
			}
			// Always true, because every address has already been handled by one of the two
			// branches.
			return true;
		}
	}

	private void openImageChooserActivity() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		// FILE_CHOOSER_RESULT_CODE ties the picker's result back to onActivityResult.
		startActivityForResult(Intent.createChooser(i, "Image Chooser"),
				FILE_CHOOSER_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == FILE_CHOOSER_RESULT_CODE) {
			if (null == uploadMessage && null == uploadMessageAboveL)
				return;
			// A cancelled pick or a missing intent gives null, which is still passed to the
			// old-style callback.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			// When both callbacks are set, the Lollipop callback takes priority.
			if (uploadMessageAboveL != null) {
				onActivityResultAboveL(requestCode, resultCode, intent);
			} else if (uploadMessage != null) {
				uploadMessage.onReceiveValue(result);
				uploadMessage = null;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode != FILE_CHOOSER_RESULT_CODE
				|| uploadMessageAboveL == null)
			return;
		Uri[] results = null;
		if (resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				// Several picked items arrive as ClipData. If a single data string is also
				// present, it replaces that list.
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null)
					results = new Uri[] { Uri.parse(dataString) };
			}
		}
		// The callback is always answered, with null on cancel, and then cleared so the next
		// chooser request can be stored.
		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

}
