/*
 * Formats a Date as "yyyy-MM-dd HH:mm:ss" in the default time zone, using a new SimpleDateFormat
 * on each call.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 将时间转换为 yyyy-MM-dd HH:mm:ss 格式的字符串
	 */
	public static String DateTimeToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
