/*
 * isNetworkOpen asks ConnectivityManager whether the active network is connected. getMacAddress
 * scans the network interfaces and returns the first 6-byte hardware address it finds.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtils {

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean isNetworkOpen(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		return info != null && info.isConnected();
	}

	/**
	 * 取第一个有硬件地址的网卡的MAC地址，格式 xx:xx:xx:xx:xx:xx，取不到时返回空串
	 */
	public static String getMacAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				byte[] mac = nis.nextElement().getHardwareAddress();
				// Interfaces without a hardware address, or with one that is not 6 bytes long, are
				// skipped.
				if (mac != null && mac.length == 6) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						if (sb.length() > 0) {
							sb.append(':');
						}
						// Each byte becomes two lowercase hex digits with colons between them,
						// e.g. 0x0A, 0xFF gives "0a:ff".
						sb.append(String.format("%02x", b & 0xff));
					}
					return sb.toString();
				}
			}
		} catch (Exception e) {
			MLog.e("NetworkUtils", "获取MAC地址出错:" + e.toString());
		}
		// Returns an empty string both when no interface matches and after an exception, so
		// callers test for empty rather than null.
		return "";
	}
}
