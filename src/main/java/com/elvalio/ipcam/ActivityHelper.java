/*
 * Static helpers shared by the screens: starting an activity with string extras, hiding the system
 * title bar, choosing the context for dialogs, small input helpers, and a blocking HTTP GET that
 * reads a whole 200 reply into memory. httpGetText decodes what httpGetBytes returns. Both send
 * the Authorization value last stored by setAuthHeader and leave the reply status in
 * lastStatusCode, so the header must be set before a request and the status read right after it.
 * The remaining methods check the active network and the external storage.
 */
package com.elvalio.ipcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.InputFilter;
import android.view.Window;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// 界面及网络工具
public class ActivityHelper {
	/**
	 * Status of the last HTTP reply, or -1 when no reply came.
	 */
	public static int lastStatusCode = -1;
	/**
	 * Shared by every later request until replaced; null means no Authorization header is sent at
	 * all.
	 */
	private static String authHeader = null;

	// 启动界面, 每对参数作为字符串附加
	public static void openActivity(Activity activity, Class<?> cls, HashMap<String, String> params) {
		Intent intent = new Intent(activity, cls);
		// A null map starts the activity with no extras.
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				intent.putExtra(param.getKey(), param.getValue());
			}
		}
		activity.startActivity(intent);
	}

	// 隐藏系统标题栏, 每个界面自绘标题栏
	public static void setupActivity(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// 对话框及布局使用的上下文
	public static Context resolveContext(Activity activity, Context context) {
		// When this activity is nested inside a parent, dialogs and layouts use the parent;
		// otherwise the context passed in is returned unchanged.
		return activity.getParent() != null ? activity.getParent() : context;
	}

	/**
	 * Any failure gives defaultValue: null text (trim throws), blank or non-numeric text, or a
	 * number outside the int range. Surrounding spaces are ignored, so " 8080 " gives 8080.
	 */
	public static int parseIntOr(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception exception) {
			return defaultValue;
		}
	}

	public static void setMaxLength(EditText editText, int length) {
		// Replaces any filters already set on the field rather than adding to them.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public static void setAuthHeader(String header) {
		authHeader = header;
	}

	public static String httpGetText(String url, int connectTimeout, int readTimeout) throws Exception {
		byte[] body = httpGetBytes(url, connectTimeout, readTimeout);
		// Always decodes as UTF-8, whatever charset the reply declares; a non-200 reply passes
		// through as null.
		return body == null ? null : new String(body, "UTF-8");
	}

	// 返回200回复的内容, 否则null
	public static byte[] httpGetBytes(String url, int connectTimeout, int readTimeout) throws Exception {
		// Reset first, so a failed connect or an exception leaves -1 rather than the previous
		// request's status.
		lastStatusCode = -1;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (authHeader != null) {
				connection.setRequestProperty("Authorization", authHeader);
			}
			// getResponseCode sends the request; any other status, such as 204 or 404, yields
			// null, with the status kept for the caller.
			lastStatusCode = connection.getResponseCode();
			if (lastStatusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until the end of the stream; the whole body is held in
			// memory.
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Runs on every path, including the null return and thrown exceptions.
			connection.disconnect();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// info is null when no network is active.
		return info != null && info.isConnected();
	}

	public static boolean isSdCardReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long freeSpaceMb() {
		// Integer division rounds down, so 1.9 MiB free reports 1.
		return Environment.getExternalStorageDirectory().getFreeSpace() / (1024 * 1024);
	}
}
