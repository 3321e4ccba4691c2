/*
 * Loads one app's detail record off the UI thread and opens the detail screen with it, or shows a
 * toast when nothing usable comes back. onPreExecute checks the network and puts up a progress
 * dialog. doInBackground requests the package named by the first parameter. onPostExecute reads
 * the result and fills in download or install state before starting AppDetailActivity. The invoker
 * field carries the request from the background step to the UI step.
 */
package cn.galdarix.tv.vstoresubclient.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import cn.galdarix.haier.tva800.vstoresubclient.AppDetailActivity;
import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application.Action;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.download.DownloadTaskMgr;
import cn.galdarix.tv.vstoresubclient.download.InstalledAppsLoader;
import cn.galdarix.tv.vstoresubclient.download.StorageUtil;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

/**
 * 应用详情页的异步数据加载
 */
public class LoadAppDetailTask extends AsyncTask<Object, Void, Void> {
	private Activity mContext;
	private Dialog dialog;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after the
	 * background step has returned.
	 */
	private ApiInvoker<ApplicationRet> applicationApiInvoker;

	public LoadAppDetailTask(Activity ctx) {
		mContext = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!NetworkUtils.isNetworkOpen(mContext)) {
			ToastUtils.show(mContext, R.string.please_check_network);
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this path never
			// reaches closeDialog and creates no dialog.
			cancel(true);
		} else {
			// The dialog stays null for a finishing Activity, and closeDialog checks for that.
			if (mContext != null && !mContext.isFinishing()) {
				dialog = CustomProgressDialog.createDialog(mContext);
			}
			
			MLog.d("应用详情数据加载类onPreExecute...");
		}

	}

	@Override
	protected Void doInBackground(Object... params) {
		MLog.d("应用详情数据加载类doInBackground...");
		// The first argument must be the package name as a String; a missing or non-String
		// argument throws here.
		String pkgName = (String) params[0];

		AndroidApiService apiService = AndroidApiService.getInstance(mContext);
		applicationApiInvoker = apiService.application(pkgName, UserMgr.getInstance()
				.getAccount());
		applicationApiInvoker.invoke();

		return null;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPostExecute(Void result) {
		MLog.d("应用详情数据加载类onPostExecute...");
		// A null result, such as from a failed request, is handled the same as an unsuccessful
		// one.
		ApplicationRet applicationRet = applicationApiInvoker.getRet();
		if (applicationRet != null && applicationRet.isSuccess()) {
			Application application = applicationRet.getApplication();
			if (application != null) {
				//设置下载状态和进度
				initDownloadState(application);
				Intent intent = new Intent(mContext, AppDetailActivity.class);
				intent.putExtra("application_obj", application);
				mContext.startActivity(intent);
				MLog.d("成功读取到应用数据，跳转到应用详情页");
			} else {
				ToastUtils.show(mContext, R.string.no_app_detail_info);
			}
		} else {
			ToastUtils.show(mContext, R.string.no_app_detail_infos);
		}
		
		// Reached on the success and both error branches, so the dialog is closed whatever the
		// outcome.
		closeDialog();

		super.onPostExecute(result);

	}

	private void closeDialog() {
		if (dialog != null && mContext != null && !mContext.isFinishing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Picks the app's state in a fixed order. An active download or waiting entry in
	 * DownloadTaskMgr comes first and returns early. Next comes a copy found on the device by
	 * StorageUtil. Last, StorageUtil.getAppState decides.
	 */
	private void initDownloadState(Application application){
		String pkgName = application.getPkg();
		AppBean downloadingApp = DownloadTaskMgr.getInstance().getAppBean(pkgName);
		if(downloadingApp != null) {
			Action action = downloadingApp.AppBean2ApplicationState();
			// Other download-manager states fall through to the device checks below.
			if(action == Action.DOWNLOADING || action == Action.WAITING) {
				application.setAction(action);
				application.setSaveLocation(downloadingApp.getSaveLocation());
				
				int dlPct = DownloadTaskMgr.getInstance().getAppDownloadPercent(pkgName);
				application.setDownloadPercent(dlPct);
				return;
			}
		} 
			
		// Passes the expected APK size along with the package to look for a local copy.
		AppBean appBean = StorageUtil.getAppInDevice(mContext, pkgName,
				application.getApkBytes());
		
		if(appBean != null){
			application.setSaveLocation(appBean.getSaveLocation());
			// Results other than INSTALL or PAUSE keep the existing action but still record the
			// save location.
			if(appBean.getResult() == AppBean.Result.INSTALL) {
				application.setAction(Action.INSTALL);
			} else if(appBean.getResult() == AppBean.Result.PAUSE) {
				application.setAction(Action.PAUSE);
				application.setDownloadPercent(appBean.getDownloadedPercent());
			}
		} else {
			Action defAction = StorageUtil.getAppState(mContext, pkgName);
			application.setAction(defAction);
			if(Action.UPDATE == defAction) {
				// UPDATE means an older copy is installed, so its current version name is shown as
				// the low version.
				AppBean appUpdateBean = InstalledAppsLoader.getCurApp(mContext, pkgName);
				application.setLowVersionName(appUpdateBean.getCurVersion());
			}
		}
		
	}

}
