/*
 * Base for the app's screens: a static list holds every activity created and not yet destroyed, so
 * that finishAllActivity can close them all, and it also wraps ToastUtils.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Activity;
import android.os.Bundle;

import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类: 记录打开的界面, 提供toast
 */
public class BaseActivity extends Activity {
	// 当前打开的界面
	private static List<Activity> mActivities = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added on create and removed on destroy, so the list tracks only live screens.
		mActivities.add(this);
	}

	@Override
	protected void onDestroy() {
		mActivities.remove(this);
		super.onDestroy();
	}

	public void showToast(int resId) {
		ToastUtils.show(this, resId);
	}

	public void showToast(String msg) {
		ToastUtils.show(this, msg);
	}

	/**
	 * 关闭所有打开的界面
	 */
	public void finishAllActivity() {
		// Iterates over a copy, so removals made by onDestroy cannot disturb the loop.
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			activity.finish();
		}
	}
}
