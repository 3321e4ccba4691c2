package cn.galdarix.tv.vstoresubclient.download;

import android.annotation.SuppressLint;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom Loader that loads the downloading and downloaded applications.
 */
@SuppressLint("NewApi")
public class DownloadAppsLoader extends AsyncTaskLoader<List<AppBean>> {

	final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

	public DownloadAppsLoader(Context context) {
		super(context);
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<AppBean> loadInBackground() {
		MLog.d("下载管理加载类==========loadInBackground,初始化");
		// Retrieve the already downloaded applications.
		ArrayList<AppBean> overDlArrs = StorageUtil
				.getDownloadedApps(getContext());

		// In-progress tasks come first in the list, with downloaded apps appended after them.
		List<AppBean> data = DownloadTaskMgr.getInstance().cloneAppList();
		data.addAll(overDlArrs);

		return data;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<AppBean> apps) {

		// Results that arrive while stopped are dropped, not kept. Nothing is cached, so the next
		// start reloads.
		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(apps);
			MLog.d("下载管理加载类=====deliverResult===isStarted()");
		}
		MLog.d("下载管理加载类====deliverResult");
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		super.onStartLoading();

		MLog.d("下载管理加载类==========onStartLoading");
		// This reloads on every start because no earlier result is held. Each start rescans
		// storage and the task list.
		forceLoad();

	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		super.onStopLoading();

		// Attempt to cancel the current load task if possible.
		cancelLoad();
		MLog.d("下载管理加载类=====onStopLoading");
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<AppBean> apps) {
		super.onCanceled(apps);

		MLog.d("下载管理加载类===============onCanceled");

	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		MLog.d("下载管理加载类===========onReset");

	}

	/**
	 * Helper for determining if the configuration has changed in an interesting
	 * way so we need to rebuild the app list.
	 */
	public static class InterestingConfigChanges {
		final Configuration mLastConfiguration = new Configuration();
		int mLastDensity;

		/**
		 * Returns true when density, locale, UI mode or screen layout changed, and records the new
		 * density. mLastDensity starts at 0, so the first call with any real density returns true.
		 */
		boolean applyNewConfig(Resources res) {
			int configChanges = mLastConfiguration.updateFrom(res
					.getConfiguration());
			boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
			if (densityChanged
					|| (configChanges & (ActivityInfo.CONFIG_LOCALE
							| ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				mLastDensity = res.getDisplayMetrics().densityDpi;
				return true;
			}
			return false;
		}
	}
}
