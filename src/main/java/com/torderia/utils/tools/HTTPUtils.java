/*
 * Sends a form-encoded POST to the server and parses the reply as a JSON object. The saved login
 * from MyUtils is added to every request, so MyUtils.init must have run first. Every failure, from
 * a non-200 status to a reply that is not a JSON object, comes back as null.
 */
package com.torderia.utils.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 与服务器通信：表单POST，自动带上保存的userID和token，返回JSON
 */
public class HTTPUtils {

	/**
	 * 在工作线程调用；网络或解析失败返回null。URL中已有的参数保留
	 */
	public static JSONObject postSimple(Context context, String url, Map<String, String> params) {
		// Copies the caller's map so the added login does not change it; a caller key named userID
		// or token is overwritten by the saved values.
		Map<String, String> form = new HashMap<String, String>(params);
		// The login is added only when both values are saved; with one missing, neither is sent.
		if (MyUtils.getUserID() != null && MyUtils.getToken() != null) {
			form.put("userID", MyUtils.getUserID());
			form.put("token", MyUtils.getToken());
		}
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : form.entrySet()) {
				// Null values are left out; pairs are joined in HashMap order, e.g. {a=1, b="x y"}
				// may become "a=1&b=x+y" in either order.
				if (entry.getValue() != null) {
					body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 10 s to connect and 20 s for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// The reply must be a JSON object; anything else throws inside the try and ends as
			// null.
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
