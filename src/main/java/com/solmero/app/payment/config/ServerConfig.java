/*
 * Holds two process-wide switches and picks the version-update URL from testConnect, which
 * Payment.checkParams can turn on from a request's extra JSON.
 */
package com.solmero.app.payment.config;

/**
 * 服务器地址配置类
 */
public class ServerConfig {
	/* 是否开启"测试"连接（默认关闭） */
	public static boolean testConnect = false;
	/* 是否开启后台打印（默认关闭） */
	public static boolean printLog = false;

	/**
	 * 得到服务器上的版本更新地址
	 * 
	 * @return 测试或正式服务器的版本更新地址
	 */
	public static String getUpdateUrl() {
		// The flag is read on every call, so a change takes effect at the next lookup.
		if (testConnect) {
			return "http://203.0.113.10:8080/payapi/api/sdk/isupdate";
		} else {
			return "http://payserver.example/payapi/api/sdk/isupdate";
		}

	}
}
