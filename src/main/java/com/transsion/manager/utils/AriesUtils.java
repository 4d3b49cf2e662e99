/*
 * Static helpers used across the payment code: a network check, string values saved to and read
 * from the "app_ariespay" preferences file, the start of today in UTC as epoch milliseconds, a
 * builder that grows a flat JSON object one "name":"1" entry at a time, and main-thread dispatch
 * through one shared main-looper Handler.
 */
package com.transsion.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 相关工具类
 */
public class AriesUtils {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 *
	 * @param context 上下文
	 * @return true为有网络，false 没有网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		// A null system service counts as no network, as does having no active network or one that
		// reports it is not available.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		} else {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	public static void saveApId(Context context, String apId) {
		SharedPreferences sp = context.getSharedPreferences("app_ariespay", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ap_id", apId);
		// commit writes synchronously before returning, and its boolean result is ignored; the
		// other save methods work the same way on the same file.
		editor.commit();
	}
	public static void saveCpId(Context context, String cpId) {
		SharedPreferences sp = context.getSharedPreferences("app_ariespay", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("cp_id", cpId);
		editor.commit();
	}
	public static void saveApiKey(Context context, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("app_ariespay", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("api_key", apiKey);
		editor.commit();
	}
	public static long getTodayUtcMillis() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formatting now as a UTC date and parsing it back drops the time of day, so any moment in
		// a UTC day maps to that day's 00:00:00.000 UTC, and two calls on the same UTC day return
		// equal values; a parse failure leaves 0.
		String todayUTCStr = simpleDateFormat.format(System.currentTimeMillis());
		long todayUtcMillis = 0;
		try {
			todayUtcMillis = simpleDateFormat.parse(todayUTCStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return todayUtcMillis;
	}

	public static void saveGameOpenTime(Context context, String openTime) {
		SharedPreferences sp = context.getSharedPreferences("app_ariespay", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("game_open_time", openTime);
		editor.commit();
	}

	public static String getGameOpenTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("app_ariespay", Context.MODE_PRIVATE);
		// Returns null when no open time has been saved.
		return sp.getString("game_open_time", null);
	}

	/**
	 * Add one json entry string to json
	 * @param json old json
	 * @param entry new entry string
	 * @return new json
	 */
	public static String appendJsonEntry(String json, String entry) {
		if (TextUtils.isEmpty(json)) {
			return buildJsonEntry(entry, false);
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			// Precondition: json ends with its closing brace. For json {"a":"1"} and entry b, the
			// brace is cut off and ,"b":"1"} is added, giving {"a":"1","b":"1"}; empty or null
			// json starts a new object instead.
			stringBuilder.append(json.substring(0, json.length() - 1));
			stringBuilder.append(buildJsonEntry(entry, true));
			return stringBuilder.toString();
		}
	}

	public static String buildJsonEntry(String entry, boolean noFirst) {
		StringBuilder builder = new StringBuilder();
		if (noFirst) {
			builder.append(",");
		} else {
			builder.append("{");
		}
		builder.append("\"");
		builder.append(entry);
		builder.append("\"");
		builder.append(":");
		builder.append("\"");
		builder.append(1);
		builder.append("\"");
		builder.append("}");
		return builder.toString();
	}

	public static void runOnMainThread(@NonNull Runnable runnable) {
		// On the main thread the runnable runs at once, before this returns; from any other thread
		// it is queued and runs later.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}
}
