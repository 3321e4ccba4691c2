/*
 * Checks a caller's payment request and, when it passes, saves the builder in a static field and
 * hands control to PaymentDexUpdata with the request's channel code and load mode. Each public
 * call* method first stores a type number through PaymentActivity.setType, and checkParams reads
 * that number back to choose which extra fields to require, so the type must be set before
 * validation. The constructor resolves two private app directories whose names include a "time"
 * value kept in PaymentPrefs, and this instance, with those public File fields, is passed to
 * PaymentDexUpdata. The static builder and request objects are shared by every Payment instance
 * and are cleared by callDestroy.
 */
package com.solmero.app.payment.api;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solmero.app.payment.builder.PaymentBuilder;
import com.solmero.app.payment.builder.PaymentBuilderRequest;
import com.solmero.app.payment.config.ServerConfig;
import com.solmero.app.payment.conn.PaymentDexUpdata;
import com.solmero.app.payment.maker.PaymentActivity;
import com.solmero.app.payment.util.PaymentPrefs;
import com.solmero.app.payment.util.PaymentUtilsEx;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * sdk入口类
 */
public class Payment implements Serializable {

	private static final long serialVersionUID = 1L;

	/* 请求向服务器获取的额外参数 */
	public static PaymentBuilder paymentBuilder = null;
	/* 上报服务器的回调 额外参数 */
	public static PaymentBuilderRequest paymentBuilderRequest = null;
	/* 保存控件的真实jar的储存在本地路径 */
	public File dexInputFile = null;
	/* 保存控件的真实jar加载到内存的路径 */
	public File dexOutputFile = null;

	/**
	 * 请调用此构造传入context
	 * 
	 * @param context
	 */
	public Payment(Context context) {
		// With a null context isInitSucc stays false, so every call* method later returns without
		// doing anything; the error goes only to stderr because there is no context to show a
		// message with.
		if (context == null) {
			isInitSucc = false;
			System.err.println("错误码:0000");
		} else {
			isInitSucc = true;
			// The "time" value defaults to 0 and is written back unchanged, so the directory names
			// stay the same from run to run unless something else updates the key; on a first run
			// they are "index0" and "outdex0".
			PaymentPrefs prefs = new PaymentPrefs(context);
			long time = prefs.loadLong("time", 0L);
			// getDir creates the directory if it does not exist; the input is a jar file inside
			// the index directory, while the output is the outdex directory itself.
			dexInputFile = new File(context.getDir("index" + time + "",
					Context.MODE_PRIVATE), "PaymentRealDex.jar");
			dexOutputFile = context.getDir("outdex" + time + "",
					Context.MODE_PRIVATE);
			prefs.saveLong("time", time);
		}
	}

	/* 判断传入的参数是否满足条件 */
	private boolean checkParams(Context context, PaymentBuilder paymentBuilder) {
		// Checks run in a fixed order and stop at the first failure, so only one code is shown;
		// with no network and a null builder, only 0001 appears. True is returned only after every
		// common check and the type-specific check pass.
		if (context == null) {
			// 传入的context为空时打印错误码0000
			System.err.println("错误码:0000");
		} else if (!isNetworkAvailable(context)) {// 判断网络是否可用
			PaymentUtilsEx.showMessage(context, "错误码:0001");
		} else if (paymentBuilder == null) {// 判断参数是否为空
			PaymentUtilsEx.showMessage(context, "错误码:0002");
		} else if (paymentBuilder.getHandler() == null) {// 判断handler是否为空
			PaymentUtilsEx.showMessage(context, "错误码:0003");
		} else if (paymentBuilder.getChannelID() == null
				|| paymentBuilder.getChannelID().trim().length() == 0) {// 判断渠道是否为空
			PaymentUtilsEx.showMessage(context, "错误码:0004");
		} else {

			// 根据支付类型进行不同的判断
			switch (PaymentActivity.getType()) {
			case 0:// 判断"callCheck"方法所需要进行的操作
					// 确认开发者订单
				if (paymentBuilder.getDevOrderID() == null
						|| paymentBuilder.getDevOrderID().trim().length() == 0) {
					PaymentUtilsEx.showMessage(context, "错误码:0006");
					return false;
				}
				break;
			case 1:// 判断"callStart"方法所需要进行的操作
					// 判断支付金额是否大于0
				if (paymentBuilder.getPayMoney() <= 0) {
					PaymentUtilsEx.showMessage(context, "错误码:0005");
					return false;
				}
				break;
			case 2:
				break;
			case 3:// 判断"callPayVB"方法所需要进行的操作
					// 判断支付金额是否大于0
				if (paymentBuilder.getPayMoney() <= 0) {
					PaymentUtilsEx.showMessage(context, "错误码:0005");
					return false;
				}
				// 判断虚拟币用户的userID
				if (paymentBuilder.getUserID() == null
						|| paymentBuilder.getUserID().trim().length() == 0) {
					PaymentUtilsEx.showMessage(context, "错误码:0007");
					return false;
				}
				// 判断用户的虚拟币密码
				if (paymentBuilder.getUserPassword() == null
						|| paymentBuilder.getUserPassword().trim().length() == 0) {
					PaymentUtilsEx.showMessage(context, "错误码:0008");
					return false;
				}
				break;
			default:
				break;
			}

			// 根据所传的额外参数,判断是否属于开启"测试"连接或者"开启"后台打印
			JSONObject otherMessage = paymentBuilder.getOtherMessage();
			if (otherMessage != null && otherMessage.optBoolean("isOpenTest")) {
				ServerConfig.testConnect = true;
				PaymentUtilsEx.log("开启测试连接");
			}

			if (otherMessage != null && otherMessage.optBoolean("isOpenLog")) {
				ServerConfig.printLog = true;
				PaymentUtilsEx.log("开启后台打印");
			}
			return true;
		}
		return false;
	}

	/**
	 * 判断网络
	 * 
	 * @param context
	 * @return 是否连接网络,如果没有网络返回false,否则true
	 */
	private boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		} else {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Returns true whenever the manager reports an active network info object, and false
			// when it reports none.
			return manager.getActiveNetworkInfo() == null ? false : true;
		}
	}

	/**
	 * 本方法根据开发者订单号进行校验
	 * 
	 * @param context
	 * @param paymentBuilder
	 */
	public void callCheck(Context context, PaymentBuilder paymentBuilder) {
		// The type is set before checkParams because checkParams branches on it; type 0 also
		// requires a non-blank developer order ID.
		PaymentActivity.setType(0);
		// isInitSucc is tested first, so when the constructor got a null context, checkParams and
		// its messages are skipped.
		if (isInitSucc && checkParams(context, paymentBuilder)) {
			// 保存额外参数
			Payment.paymentBuilder = paymentBuilder;
			// 获取线上或线下dex远程替换
			PaymentDexUpdata paymentDexUpdata = new PaymentDexUpdata(context,
					this);
			// The load mode defaults to Loader.onLine (0) unless the caller changed it on the
			// builder.
			paymentDexUpdata.setChannelCode(paymentBuilder.getChannelID());
			paymentDexUpdata.setMode(paymentBuilder.getLoadPluginIndex());
			paymentDexUpdata.start(false);
		}

	}

	/**
	 * 删除支付过程中保存的参数,和所有的引用
	 */
	public void callDestroy() {
		// These are static, so calling this on any Payment instance clears the shared state for
		// all of them; the null checks make a second call harmless.
		if (paymentBuilder != null) {
			paymentBuilder.callDestroy();
			paymentBuilder = null;
		}
		if (paymentBuilderRequest != null) {
			paymentBuilderRequest.callDestroy();
			paymentBuilderRequest = null;
		}
	}

	/**
	 * 本方法将根据传进来的参数调虚拟币支付方式
	 * 
	 * @param context
	 * @param paymentBuilder
	 */
	public void callPayVB(Context context, PaymentBuilder paymentBuilder) {
		// Type 3 makes checkParams require an amount above 0, a non-blank user ID and a non-blank
		// user password.
		PaymentActivity.setType(3);
		if (isInitSucc && checkParams(context, paymentBuilder)) {
			// 保存额外参数
			Payment.paymentBuilder = paymentBuilder;
			// 获取线上或线下dex远程替换
			PaymentDexUpdata paymentDexUpdata = new PaymentDexUpdata(context,
					this);
			paymentDexUpdata.setChannelCode(paymentBuilder.getChannelID());
			paymentDexUpdata.setMode(paymentBuilder.getLoadPluginIndex());
			paymentDexUpdata.start(false);
		}
	}

	/**
	 * 本方法列举出,页面的支付方式
	 * 
	 * @param context
	 * @param paymentBuilder
	 */
	public void callStart(Context context, PaymentBuilder paymentBuilder) {
		// Type 1 makes checkParams require an amount above 0.
		PaymentActivity.setType(1);
		if (isInitSucc && checkParams(context, paymentBuilder)) {
			// 保存额外参数
			Payment.paymentBuilder = paymentBuilder;
			// 获取线上或线下dex远程替换
			PaymentDexUpdata paymentDexUpdata = new PaymentDexUpdata(context,
					this);
			paymentDexUpdata.setChannelCode(paymentBuilder.getChannelID());
			paymentDexUpdata.setMode(paymentBuilder.getLoadPluginIndex());
			// Of the four call* methods, only callStart passes true to start.
			paymentDexUpdata.start(true);
		}
	}

	/**
	 * 请调用此方法向服务端更新版本
	 * 
	 * @param context
	 * @param paymentBuilder
	 */
	public void callVersionCode(Context context, PaymentBuilder paymentBuilder) {
		// Type 2 adds no checks beyond the common context, network, builder, handler and channel
		// checks.
		PaymentActivity.setType(2);
		if (isInitSucc && checkParams(context, paymentBuilder)) {
			// 保存额外参数
			Payment.paymentBuilder = paymentBuilder;
			// 获取线上或线下dex远程替换
			PaymentDexUpdata paymentDexUpdata = new PaymentDexUpdata(context,
					this);
			paymentDexUpdata.setChannelCode(paymentBuilder.getChannelID());
			paymentDexUpdata.setMode(paymentBuilder.getLoadPluginIndex());
			paymentDexUpdata.start(false);
		}
	}

	/**
	 * Field initializers run before the constructor body whatever their position, so the
	 * constructor's assignment always wins over this false.
	 */
	private boolean isInitSucc = false;
}
