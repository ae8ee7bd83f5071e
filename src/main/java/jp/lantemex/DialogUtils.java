/*
 * Shared static helpers for an Android app: string settings kept in one private preferences file,
 * an OK-only alert, a plain label, a form POST over HttpURLConnection, a JSON array lookup, file
 * and directory removal, opening a URL in another app, a SHA-256 hex digest, and the next time of
 * a repeating notification. The methods keep no state of their own beyond the preferences file
 * name, and none of them needs to be called in any particular order.
 */
package jp.lantemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 画面・設定・通信の共通処理
 */
public class DialogUtils {

	/**
	 * Both preference methods open this same file, so a key written by writePreference is what
	 * readPreference returns for that key.
	 */
	private static final String PREFERENCES = "preferences";

	/**
	 * 文字列設定の読み込み（未設定は null）
	 */
	public static String readPreference(Context context, String key) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * 文字列設定の書き込み
	 */
	public static void writePreference(Context context, String key, String value) {
		// commit stores synchronously, blocking the caller until written; its boolean result is
		// not used.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * OKボタンだけのダイアログ
	 */
	public static void showAlert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}

	/**
	 * ラベル
	 */
	public static TextView createLabel(Context context, String text, int size, int color, int gravity) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(size);
		textView.setTextColor(color);
		textView.setGravity(gravity);
		textView.setBackgroundColor(Color.TRANSPARENT);
		return textView;
	}

	/**
	 * フォームのPOST（通信エラーは null）
	 */
	public static String postForm(String url, HashMap<String, String> params, String charset) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined with '&' in HashMap iteration order, so field order is not fixed; a
			// null value is sent empty, e.g. {a="x y", b=null} in UTF-8 gives a=x+y&b= in either
			// order.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), charset));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			// The body is written before getInputStream sends the request; an HTTP error status
			// makes getInputStream throw, so it returns null like any other failure.
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(charset));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The response is collected in 1024-byte chunks until read returns -1, then decoded
			// with the request's charset.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				data.write(buf, 0, len);
			}
			in.close();
			return new String(data.toByteArray(), charset);
		} catch (Exception e) {
			return null;
		} finally {
			// The connection is disconnected on success and on failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 配列の取得（なければ null）
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		// optJSONArray gives null both when the key is absent and when its value is not an array.
		return json.optJSONArray(key);
	}

	public static void deleteFile(File file) {
		file.delete();
	}

	/**
	 * listFiles is null for a plain file, so a file is simply deleted; a directory's children go
	 * first because delete does not remove a non-empty directory.
	 */
	public static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		dir.delete();
	}

	/**
	 * 外部アプリでURLを開く（起動できなければ例外）
	 */
	public static void launchUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * SHA-256 の16進文字列
	 */
	public static String hashString(String value) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits (a negative byte formats
			// unsigned), giving 64 characters.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 繰り返し通知の次回時刻（秒）。fireDate から repeatInterval ずつ進めた現在より後の時刻。
	 * 知らない間隔は 0（繰り返さない）。
	 */
	public static long nextFireTime(String repeatInterval, int fireDate) {
		// A null or unknown interval matches no branch and returns 0.
		int field;
		if ("minute".equals(repeatInterval)) {
			field = Calendar.MINUTE;
		} else if ("hour".equals(repeatInterval)) {
			field = Calendar.HOUR_OF_DAY;
		} else if ("day".equals(repeatInterval)) {
			field = Calendar.DAY_OF_MONTH;
		} else if ("week".equals(repeatInterval)) {
			field = Calendar.WEEK_OF_YEAR;
		} else if ("month".equals(repeatInterval)) {
			field = Calendar.MONTH;
		} else if ("year".equals(repeatInterval)) {
			field = Calendar.YEAR;
		} else {
			return 0;
		}
		Calendar next = Calendar.getInstance();
		// fireDate is seconds in an int; the 1000L makes the millisecond product long so it cannot
		// overflow.
		next.setTimeInMillis(fireDate * 1000L);
		long now = System.currentTimeMillis();
		// Each step restarts from fireDate and adds step units, so month-end clamping does not
		// carry over: monthly from 31 Jan gives 28/29 Feb, then 31 Mar. Hourly from 10:00 with now
		// 12:30: 11:00, 12:00, then 13:00 is returned. A fireDate already after now is returned
		// unchanged.
		for (int step = 1; next.getTimeInMillis() <= now; step++) {
			next.setTimeInMillis(fireDate * 1000L);
			next.add(field, step);
		}
		return next.getTimeInMillis() / 1000L;
	}
}
