/*
 * Sends one HTTP request per call on a new thread and reports back through an
 * HttpCallbackListener. The public methods differ only in the Authorization header they build
 * (Basic from credentials, Bearer from a token, or none) and in whether a body is sent. send does
 * the work. Each call ends in one callback, either onFinish with the UTF-8 response text or
 * onError with the exception.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求类，每个请求在新线程中执行，结果在该线程回调
 */
public class HttpUtil {

	// 获取access_token（Basic认证的表单POST）
	public static void sendPostRequestForToken(String url, String body, String basicAuth, HttpCallbackListener listener) {
		// NO_WRAP keeps the Base64 on one line, with no trailing newline inside the header. For
		// example, "id:secret" becomes "Basic aWQ6c2VjcmV0".
		send("POST", url, "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP), body, listener);
	}

	public static void sendGetRequest(String url, String accessToken, HttpCallbackListener listener) {
		send("GET", url, "Bearer " + accessToken, null, listener);
	}

	public static void sendPostRequest(String url, String accessToken, String params, HttpCallbackListener listener) {
		send("POST", url, "Bearer " + accessToken, params, listener);
	}

	// 不需要认证的JSON POST（购买日志）
	public static void sendPostRequest(String url, String params, HttpCallbackListener listener) {
		send("POST", url, null, params, listener);
	}

	private static void send(final String method, final String url, final String authorization, final String body,
			final HttpCallbackListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					// Each limit is 8000 ms, one for connecting and one for reading, so a silent
					// server reaches onError after about 8 s.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					if (authorization != null) {
						connection.setRequestProperty("Authorization", authorization);
					}
					if (body != null) {
						connection.setDoOutput(true);
						// The type follows the body's first character: {"a":1} goes as JSON, while
						// grant_type=client_credentials goes as a form.
						connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					// HTTP错误状态时getInputStream抛出IOException
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						bytes.write(buffer, 0, n);
					}
					in.close();
					response = bytes.toString("UTF-8");
				} catch (Exception e) {
					// Any failure, including a malformed URL, ends here. The return skips
					// onFinish, while finally still disconnects.
					listener.onError(e);
					return;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// Called outside the try, so an exception thrown by onFinish is not turned into an
				// onError call.
				listener.onFinish(response);
			}
		}).start();
	}
}
