/*
 * Blank test in which null, empty and whitespace-only strings all count as blank.
 */
package cn.galdarix.tv.vstoresubclient.utils;

public class LangUtils {

	/**
	 * 字符串为null、空串或只含空白字符时返回true
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
