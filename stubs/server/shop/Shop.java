/*
 * Stand-in for the shop's web server (not this project's code): a small working replacement on the JDK's
 * com.sun.net.httpserver, answering the addresses the app calls from a data folder. Run it with
 *   java stubs/server/shop/Shop.java PORT DATA_FOLDER
 * The data folder holds:
 *   version                 the version of public/uploads/android.apk (the update check answers it)
 *   public/uploads/         served as they are; uploads are stored here
 *   pay.properties          appid, partnerid and key, the key signing an order's pay parameters
 *   msg/USER_KEY            the user's messages, one a line: mid, username and title, split by tabs
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shop {
	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex, data);
			} catch (Exception e) {
				e.printStackTrace();
				answer(ex, 500, "text/plain", e.toString());
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("shop: http://127.0.0.1:" + server.getAddress().getPort() + "/ from " + args[1]);
	}

	static void handle(HttpExchange ex, File data) throws Exception {
		// webUrl + "/index.php..." gives a double slash
		String[] target = ex.getRequestURI().toString().split("\\?", 2);
		String path = target[0].replaceAll("/+", "/");
		Map<String, String> query = new HashMap<>();
		for (String pair : target.length > 1 ? target[1].split("&") : new String[0]) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		if (path.equals("/index.php/p/android_iframe-index-check.html")) {
			File version = new File(data, "version");
			String v = version.isFile() ? Files.readString(version.toPath()).trim() : "0";
			json(ex, "{\"code\":1,\"msg\":\"最新版本是 " + v + "\",\"data\":{\"version\":" + Double.parseDouble(v) + "}}");
		} else if (path.equals("/index.php/bbs/wxapp.post/postfile.html")) {
			upload(ex, data);
		} else if (path.equals("/index.php/p/wxpay.html")) {
			pay(ex, data);
		} else if (path.equals("/3g/job.php") && "msg".equals(query.get("job"))) {
			message(ex, data, query);
		} else {
			File file = new File(data, path);
			if (path.startsWith("/public/uploads/") && !path.contains("..") && file.isFile()) {
				ex.sendResponseHeaders(200, file.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else {
				answer(ex, 404, "text/plain", "not found: " + path);
			}
		}
	}

	// multipart: the fields token and file
	static void upload(HttpExchange ex, File data) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !name.find() || name.start() > head) {
				continue;
			}
			fields.put(name.group(1), part.substring(head + 4, part.length() - 2));
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
			if (file.find()) {
				fileName = new File(file.group(1)).getName();
			}
		}
		String token = fields.get("token");
		if (token == null || token.isEmpty() || token.equals("null") || fileName == null || fileName.isEmpty()) {
			json(ex, "{\"code\":0,\"msg\":\"缺少 token 或文件\"}");
			return;
		}
		String saved = "public/uploads/" + System.currentTimeMillis() + "_" + fileName;
		File target = new File(data, saved);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + saved;
		json(ex, "{\"code\":1,\"msg\":\"上传成功\",\"data\":{\"url\":\"" + url + "\"}}");
	}

	// an order's pay parameters, signed as WeChat Pay asks: MD5 of the sorted pairs and &key=KEY, upper case
	static void pay(HttpExchange ex, File data) throws Exception {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader(new File(data, "pay.properties"), StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		TreeMap<String, String> params = new TreeMap<>();
		params.put("appid", settings.getProperty("appid"));
		params.put("partnerid", settings.getProperty("partnerid"));
		// The prepayid is a random value made here rather than one issued by WeChat Pay's unified
		// order, so WeChat does not know the order it names and a real payment with these
		// parameters cannot go through.
		params.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
		params.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("package", "Sign=WXPay");
		StringBuilder signed = new StringBuilder();
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> p : params.entrySet()) {
			signed.append(p.getKey()).append('=').append(p.getValue()).append('&');
			json.append('"').append(p.getKey()).append("\":\"").append(p.getValue()).append("\",");
		}
		signed.append("key=").append(settings.getProperty("key"));
		byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
		json(ex, json + "\"sign\":\"" + String.format("%032X", new BigInteger(1, md5)) + "\"}");
	}

	// the oldest message of user_key above mid, or 0
	static void message(HttpExchange ex, File data, Map<String, String> query) throws IOException {
		File file = new File(data, "msg/" + new File(query.getOrDefault("user_key", "")).getName());
		long mid = Long.parseLong(query.getOrDefault("mid", "0"));
		String[] found = null;
		for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : List.<String>of()) {
			String[] m = line.split("\t", 3);
			if (m.length == 3 && Long.parseLong(m[0]) > mid && (found == null || Long.parseLong(m[0]) < Long.parseLong(found[0]))) {
				found = m;
			}
		}
		json(ex, found == null ? "0" : "{\"mid\":\"" + found[0] + "\",\"title\":\"" + escape(found[2])
				+ "\",\"username\":\"" + escape(found[1]) + "\"}");
	}

	static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static void json(HttpExchange ex, String body) throws IOException {
		answer(ex, 200, "application/json; charset=utf-8", body);
	}

	static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
