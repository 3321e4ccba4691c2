/*
 * String helpers. isEmpty treats only null and "" as empty, whereas LangUtils.isBlank also counts
 * whitespace-only strings. The date and comment-count conversions delegate to DateUtil and
 * MethodUtils.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import java.util.Date;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 将毫秒数转换为 yyyy-MM-dd HH:mm:ss 格式的时间
	 */
	public static String getDateTimeByMillisecond(long millisecond) {
		return DateUtil.DateTimeToString(new Date(millisecond));
	}

	/**
	 * 顶、踩数量的显示值（如 1千+）
	 */
	public static String convertAppCommentValue(long value) {
		return MethodUtils.convertAppCommentValue(value);
	}
}
