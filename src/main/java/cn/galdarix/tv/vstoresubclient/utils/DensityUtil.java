/*
 * Converts between dp and pixels using the display's density factor.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp 转为 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 =
		// 5.0, so 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * px 转为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
