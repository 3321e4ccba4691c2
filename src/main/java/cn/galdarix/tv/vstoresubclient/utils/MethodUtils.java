/*
 * Static helpers for soft-keyboard control, formatting of sizes, times, prices and counts, masking
 * and validating phone numbers and emails, string settings in the private SharedPreferences file
 * named by Const.SHAREPREFRENCE, launching LoginActivity with extras, and image loading through
 * AsyncImageLoader with a fallback resource. No method keeps state apart from the compiled phone
 * pattern.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import cn.galdarix.haier.tva800.vstoresubclient.LoginActivity;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MethodUtils {
	/**
	 * Matches only when the whole string is one of the listed three-digit prefixes followed by
	 * exactly eight digits.
	 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("(130|131|132|145|155|156|185|186|134|135|136|137|138|139|147|150|151|152|157|158|159|182|183|187|188|133|153|189|180)\\d{8}");

	public static void hideKeyboard(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	/**
	 * 将字节转换为可读的M单位
	 * @param sizeBytes
	 * @return
	 */
	public static String convertMemorySizeB2M(long sizeBytes) {
		// Divides by 1048576 and keeps at most two decimals, dropping trailing zeros: 1572864
		// bytes gives "1.5", 1048576 gives "1".
		DecimalFormat df = new DecimalFormat("0.##");
		double sizeM = sizeBytes * 1.0 / (1024 * 1024);
		return df.format(sizeM);
	}
	
	
	public static void startLoginActivity(Context ctx, String pkgName, int loginFlag) {
		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.putExtra("start_login_page_flag", loginFlag);
		intent.putExtra("pkg_name", pkgName);
		MLog.e("11", "MethodUtils  startLoginToPkg::++++"+loginFlag+"startLoginFlag::::::"+pkgName);
		ctx.startActivity(intent);
	}

	/**
	 * 将秒转换为时间格式 mm:ss 超过一天显示天
	 * @param time
	 * @return
	 */
	public static String formatTime(long time) {
		String format;
		// time is in seconds; 86400 or more prints whole days only, e.g. 90000 gives "1天", while
		// below that minutes are not capped at 59, so 3725 gives "62:05".
		int day = (int) (time / 3600 / 24);
		
		if(day > 0) {
			format = day + "天";
		} else {
			int minites = (int) (time / 60);
			int seconds = (int) (time % 60);
			format = String.format("%02d:%02d", minites, seconds);
		}
		return format;
	}

	/**
	 * 将价格转换为保留两个小数点以内
	 * @param value
	 * @return
	 */
	public static String convertPrice(double value) {
		// "#.##" requires no integer digit, so 12.5 gives "12.5", 3.456 gives "3.46" and 0.5 gives
		// ".5".
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(value);
	}

	/**
	 * 将用户名或手机号在中间的显示成星号
	 * @param userInfo
	 * @return
	 */
	public static String convertPhoneHide(String userInfo) {

		// Keeps the first three characters, stars positions 3 to 5 and keeps the rest:
		// "13812345678" gives "138***45678", "abcd" gives "abc*"; a null argument throws
		// NullPointerException.
		int keepStart = Math.min(3, userInfo.length());
		int keepEnd = Math.min(6, userInfo.length());

		StringBuffer sb = new StringBuffer();
		sb.append(userInfo.substring(0, keepStart));

		for (int i = keepStart; i < keepEnd; i++) {
			sb.append("*");
		}

		sb.append(userInfo.substring(keepEnd, userInfo.length()));

		return sb.toString();
	}

	public static String convertEmailHide(String userInfo) {
		int keepStart = 2;
		int keepEnd = userInfo.indexOf("@");

		StringBuffer sb = new StringBuffer();
		sb.append(userInfo.substring(0, Math.min(keepStart, keepEnd)));

		for (int i = keepStart; i < keepEnd; i++) {
			sb.append("*");
		}

		sb.append(userInfo.substring(keepEnd, userInfo.length()));

		return sb.toString();
	}

	/**
	 * 手机号格式校验
	 * @param mobile
	 * @return
	 */
	public static boolean isMobile(String mobile) {
		boolean flag = false;

		// Null or wrongly sized input returns false without running the pattern.
		if (mobile != null && mobile.length() == 11) {
			java.util.regex.Matcher m = MOBILE_PATTERN.matcher(mobile);
			flag = m.matches();
		}

		return flag;

	}

	public static boolean isEmailValid(String emailAddress) {
		// Needs a local part of word characters, dots or hyphens and a domain with at least one
		// dot; null input throws.
		Pattern pattern = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	public static String getStringConfig(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(Const.SHAREPREFRENCE, context.MODE_PRIVATE);
		// Returns null when the key was never stored.
		return sp.getString(key, null);
	}

	public static void setStringConfig(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(Const.SHAREPREFRENCE, context.MODE_PRIVATE);
		SharedPreferences.Editor edt = sp.edit();
		edt.putString(key, value);
		// commit writes synchronously on the calling thread.
		edt.commit();
	}

	/**
	 * 加载网络图片
	 * @param mContext 上下文对象
	 * @param imgIcon 图标控件
	 * @param iconUrl 图标路径
	 * @param defIconRes 默认图标资源
	 */
	public static void loadIcon(final Context mContext, final ImageView imgIcon, String iconUrl, final int defIconRes) {
		AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance(mContext);
		Bitmap drawable = asyncImageLoader.loadDrawable(iconUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					imgIcon.setImageBitmap(imageDrawable);
				}
			}
		});

		// A null result shows the default resource at once and the callback replaces it only with
		// a non-null bitmap; a non-null result is shown directly.
		if (drawable == null) {
			imgIcon.setImageResource(defIconRes);
		} else {
			imgIcon.setImageBitmap(drawable);
		}
	}

	public static String convertAppCommentValue(long value) {
		String[] strArr = { "1千+", "2千+", "3千+", "4千+", "5千+", "6千+", "7千+", "8千+", "9千+",
				"1万+","2万+","3万+","4万+","5万+","6万+","7万+","8万+","9万+"};
		
		long valueBlockArr[] = { 999, 1999, 2999, 3999, 4999, 5999, 6999, 7999, 8999, 9999, 19999, 29999, 39999, 49999, 59999, 69999, 79999, 89999, 99999 };

		// Up to 999, negatives included, prints plain digits. Above that the loop finds
		// valueBlockArr[i] < value <= valueBlockArr[i + 1] and returns strArr[i]: 1500 gives
		// "1千+", 25000 gives i = 10, "2万+"; over 99999 also returns the last entry, "9万+".
		if (value > 999) {
			int strLen = strArr.length;
			int valueLen = valueBlockArr.length;
			
			for (int i = 0; i < valueLen - 1; i++) {
				if (value > valueBlockArr[i] && value <= valueBlockArr[i + 1]) {
					return strArr[i];
				}
			}
			
			// 大于99999
			return strArr[strLen -1];
			
		} else {
			return Long.toString(value);
		}
	}
}
