/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters. Any exception,
 * including a null input, is logged and yields null.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 计算字符串(UTF-8)的MD5值，返回32位小写十六进制字符串
	 */
	public static String md5String(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes at two digits, e.g. -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			MLog.e("MD5", "计算MD5出错:" + e.toString());
			return null;
		}
	}
}
