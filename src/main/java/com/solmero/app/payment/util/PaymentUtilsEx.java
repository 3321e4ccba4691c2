/*
 * Payment SDK helpers: a long toast, debug logging gated by ServerConfig.printLog, and recursive
 * directory deletion.
 */
package com.solmero.app.payment.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solmero.app.payment.config.ServerConfig;

import java.io.File;

public class PaymentUtilsEx {
	private static final String TAG = "PaymentSDK";

	/**
	 * 提示信息（如错误码）
	 */
	public static void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 开启后台打印（ServerConfig.printLog）时输出日志
	 */
	public static void log(String msg) {
		if (ServerConfig.printLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * 删除目录及其中的全部文件
	 */
	public static void deleteDir(File dir) {
		// listFiles returns null for a plain file, so the recursion stops there and the delete
		// below removes the file itself.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		// Children are deleted first because delete fails on a non-empty directory; its return
		// value is ignored.
		dir.delete();
	}
}
