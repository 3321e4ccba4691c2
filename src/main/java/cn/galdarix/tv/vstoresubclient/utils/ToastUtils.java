/*
 * Static shortcuts that pass a text or a string resource id straight to AutoCompleteToast.show.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.content.Context;

import cn.galdarix.tv.vstoresubclient.component.AutoCompleteToast;

public class ToastUtils {
	
	public static void show(Context ctx,String str) {
		AutoCompleteToast.show(ctx, str);
	}

	public static void show(Context ctx, int resId) {
		AutoCompleteToast.show(ctx, resId);
	}
	
}
