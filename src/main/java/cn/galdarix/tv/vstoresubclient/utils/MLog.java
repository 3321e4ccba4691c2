/*
 * Thin layer over android.util.Log; the one-argument d uses the fixed tag "VStoreSubClient", and
 * the others take the caller's tag.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.util.Log;

/**
 * 日志输出类，包装android.util.Log
 */
public class MLog {
	private static final String TAG = "VStoreSubClient";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
