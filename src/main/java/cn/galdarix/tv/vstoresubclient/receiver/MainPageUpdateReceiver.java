/*
 * Carries main-page refresh requests as broadcasts. Static senders post a new user name, an app
 * count, or a signal to close the loading page. A registered subclass receives them in onReceive
 * and calls the matching abstract hook. The extra keys are private, so senders must go through
 * these helpers for the receiving side to find its values.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 
 * 更新主页面数据的广播
 * 
 */
public abstract class MainPageUpdateReceiver extends BroadcastReceiver {
	/** 更新使用昵称 */
	private static final String ACTION_UPDATE_USER_NAME = "cn.com.vtion.mainactivity.receiver.action.UPDATE_USER_NAME";
	/** 更新下载数 */
	private static final String ACTION_UPDATE_APP_NUM = "cn.com.vtion.mainactivity.receiver.action.UPDATE_APP_NUM";
	/** 应用下载条数的key */
	private static final String APP_UPDATE_COUNT = "app_update_count";
	/** 用户名的key */
	private static final String USER_NAME = "user_name";
	/** 关闭主界面正在加载的 loading 页面的广播 action */
	private static final String ACTION_CLOSE_LOADING_PAGE = "cn.com.vtion.mainactivity.receiver.action.ACTION_CLOSE_LOADING_PAGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_UPDATE_USER_NAME.equals(action)) {
			// This is null if the extra was omitted, and it is passed on unchanged.
			String userName = intent.getStringExtra(USER_NAME);
			updateUserName(userName);
		} else if (ACTION_UPDATE_APP_NUM.equals(action)) {
			// A missing count arrives as -1, and updateAppCount receives it unchanged.
			int downloadCount = intent.getIntExtra(APP_UPDATE_COUNT, -1);
			updateAppCount(downloadCount);
		} else if (ACTION_CLOSE_LOADING_PAGE.equals(action)) {
			closeLoadingPage();
		}
	}

	/**
	 * 发送更新用户名的广播
	 * 
	 * @param ctx
	 * @param userName
	 */
	public static void sendUpdateUserName(Context ctx, String userName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_USER_NAME);
		intent.putExtra(USER_NAME, userName);
		ctx.sendBroadcast(intent);
	}

	/**
	 * 发送更新应用的下载总数
	 * 
	 * @param ctx
	 * @param appCount
	 */
	public static void sendUpdateAppCount(Context ctx, int appCount) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_APP_NUM);
		intent.putExtra(APP_UPDATE_COUNT, appCount);
		ctx.sendBroadcast(intent);
	}

	/**
	 * 发送关闭正在加载的loading页面的广播
	 * 
	 * @param ctx
	 */
	public static void sendCloseLoadingPage(Context ctx) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CLOSE_LOADING_PAGE);
		// There are no extras; the action alone triggers closeLoadingPage.
		ctx.sendBroadcast(intent);
	}

	/**
	 * 注册广播
	 * 
	 * @param ctx
	 */
	public void register(Context ctx) {
		// Each action that onReceive checks must be added here or it is never delivered.
		IntentFilter itf = new IntentFilter();
		itf.addAction(ACTION_UPDATE_USER_NAME);
		itf.addAction(ACTION_UPDATE_APP_NUM);
		itf.addAction(ACTION_CLOSE_LOADING_PAGE);
		ctx.registerReceiver(this, itf);
	}

	/**
	 * 更新用户名称
	 * 
	 * @param userName
	 */
	protected abstract void updateUserName(String userName);

	/**
	 * 更新应用的个数
	 * 
	 * @param downloadCount
	 */
	protected abstract void updateAppCount(int downloadCount);

	/**
	 * 关闭 loading页面
	 */
	protected abstract void closeLoadingPage();
}
