/*
 * Static helpers. They clear calendar fields, check network connectivity, convert between Calendar
 * and seconds-based Unix time, test for empty strings, and detect running AsyncTasks. They also
 * expand two-digit years and build ordered maps from paired resource arrays. The public
 * isProcessing flag is the shared double-tap guard that the moderate classes set and clear.
 */
package jp.co.calvadex.datalinepro.common;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class Utiliry {

	/** 二重タップ防止 */
	public static boolean isProcessing = false;

	/**
	 * カレンダーの日を1日にし、時刻部分をクリアするメソッド
	 * @param cal カレンダー情報が入ってること
	 * @return 日と時刻がクリアされたカレンダー
	 */
	public static Calendar removeDhms(Calendar cal) {
		// Mutates and returns the same instance passed in, so the caller's Calendar changes too.
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * カレンダーから時刻部分をクリアするメソッド
	 * @param cal カレンダー情報が入ってること
	 * @return 時刻がクリアされたカレンダー
	 */
	public static Calendar removeHms(Calendar cal) {
		// Same as removeDhms but keeps the day of month.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * ネットワーク接続可否を判断する
	 *
	 * @param context
	 *            コンテキスト
	 * @return true:接続可 false:接続不可
	 */
	public static boolean isInterNetConnected(Context context) {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no active network. That case reports false.
		if (null != manager.getActiveNetworkInfo()) {
			result = manager.getActiveNetworkInfo().isConnected();
		}
		return result;
	}

	/**
	 * @param time
	 * @return
	 */
	public static Calendar parseUnixtime(long time) {

		Calendar calendar = Calendar.getInstance();
		// The input is in seconds and is multiplied into milliseconds as a long.
		calendar.setTime(new Date(time * 1000));
		return calendar;
	}

	public static long parseUnixtime(Calendar time) {
		// Integer division drops the millisecond part, truncating toward zero.
		return time.getTimeInMillis() / 1000;
	}

	public static boolean isNullOrEmpty(String str) {
		// A whitespace-only string counts as not empty.
		return str == null || "".equals(str);
	}

	public static boolean isRunning(AsyncTask<?, ?, ?>... taskArray) {
		// Null entries are skipped. PENDING and FINISHED tasks count as not running, and an empty
		// argument list returns false.
		for (AsyncTask<?, ?, ?> task : taskArray) {
			if (task != null) {
				if (AsyncTask.Status.RUNNING.equals(task.getStatus())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 西暦の下2桁を受信しその値からどの世紀かを取得
	 *
	 * @param yy
	 *            西暦下2桁
	 * @return 西暦4桁
	 */
	public static int convertYear(String yy) {
		try {
			final int year = Integer.parseInt(yy);
			// Values below 50 go to the 2000s and the rest to the 1900s, so "49" becomes 2049 and
			// "50" becomes 1950. Non-numeric input or null returns Integer.MIN_VALUE.
			return year + (year < 50 ? 2000 : 1900);
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	public static LinkedHashMap<Integer, String> createResourceMap(
			Resources res, int valueResId, int textResId) {
		final int[] values = res.getIntArray(valueResId);
		final String[] texts = res.getStringArray(textResId);

		// The two arrays must have equal length or a RuntimeException reports both lengths as
		// "values:texts". The map keeps array order. A duplicate value keeps the later text at the
		// first key's position.
		if (values.length == texts.length) {
			final LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();

			for (int i = 0; i < values.length; i++) {
				map.put(values[i], texts[i]);
			}
			return map;
		} else {
			throw new RuntimeException(values.length + ":"
					+ texts.length);
		}
	}

}
