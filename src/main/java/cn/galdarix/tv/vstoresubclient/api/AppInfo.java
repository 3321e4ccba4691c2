/*
 * Holds the PayStatus enum; ApplicationRet maps payStatus 1 to PAID.
 */
package cn.galdarix.tv.vstoresubclient.api;

public class AppInfo {

	/**
	 * 应用的付费状态
	 */
	public enum PayStatus {
		UNPAID, PAID
	}

}
