/*
 * Base for fragments that list downloadable apps. While its view exists, it listens for download
 * and package broadcasts and turns each one into a call to one of the two abstract hooks, which
 * subclasses use to redraw items. The other methods turn user actions into intents for the
 * download service, or into storage and update-manager calls, and most of them also log a click
 * event. Package install, replace and remove events also shrink the pending-update count and
 * broadcast the new total to the main page.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.download.AppUpdateMgr;
import cn.galdarix.tv.vstoresubclient.download.DownloadService;
import cn.galdarix.tv.vstoresubclient.download.DownloadTaskMgr;
import cn.galdarix.tv.vstoresubclient.download.StorageUtil;
import cn.galdarix.tv.vstoresubclient.receiver.DownloadStateReceiver;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

/**
 * 下载fragment父类
 */
@SuppressLint("NewApi")
abstract class AbsDownloadFragment extends Fragment {

	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so registration follows the
	 * lifetime of the fragment's view.
	 */
	private DownloadStateReceiver downloadState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initData();
		MLog.d("注册下载广播");
		// The base Fragment returns no view here; subclasses that inflate a layout should still
		// call this so that the receiver is registered.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initData() {
		addDownloadStateReceiver();
	}

	private void addDownloadStateReceiver() {
		/** 下载状态广播，添加状态 **/
		downloadState = new DownloadStateReceiver() {
			@Override
			protected void replace(Context ctx, String pkgName) {
				MLog.d("应用：[" + pkgName + "],接收到替换广播");
				setDownloadState(pkgName, AppBean.Result.INSTALL, null);
				updateAppCount(ctx, pkgName);
			}

			@Override
			protected void remove(Context ctx, String pkgName) {
				MLog.d("应用：[" + pkgName + "],接收到卸载删除广播");
				setDownloadState(pkgName, AppBean.Result.CANCEL, null);
				updateAppCount(ctx, pkgName);
			}

			@Override
			protected void install(Context ctx, String pkgName) {
				MLog.d("应用：[" + pkgName + "],接收到安装广播");
				setDownloadState(pkgName, AppBean.Result.INSTALL, null);
				updateAppCount(ctx, pkgName);
			}

			@Override
			protected void downloadPercent(String pkg, int pct) {
				setDownloadProgress(pkg, pct);
			}

			@Override
			protected void downloadFinish(String pkg) {
				MLog.d("应用：[" + pkg + "],接收到下载完毕广播");
				setDownloadState(pkg, AppBean.Result.SUCCESS, null);
			}

			@Override
			protected void downloadFail(String pkg) {
				MLog.d("应用：[" + pkg + "],接收到下载失败广播");
				// A failed download is reported with the DOWNLOAD result; there is no separate
				// failure result here.
				setDownloadState(pkg, AppBean.Result.DOWNLOAD, null);
			}

			@Override
			protected void addDownloadItem(AppBean app) {
				MLog.d("应用：[" + app.getPkgName() + "],接收到添加下载应用广播");
				setDownloadState(app.getPkgName(), AppBean.Result.ADD_DOWNLOAD_ITEM, app.getStatus());
			}

			@Override
			protected void pauseDownload(String pkg) {
				MLog.d("应用:[" + pkg + "], 接收到暂停应用广播");
				setDownloadState(pkg, AppBean.Result.PAUSE, null);
			}

			@Override
			protected void silenceInstallFail(String pkg) {
				MLog.d("应用:[" + pkg + "],接收到静默安装失败广播");
				setDownloadState(pkg, AppBean.Result.FAIL_SILENCE_INSTALL, null);
			}

			@Override
			protected void startSilenceInstall(String pkg) {
				MLog.d("应用:[" + pkg + "],接收到开始静默安装广播");
				setDownloadState(pkg, AppBean.Result.SILENCEINSTALL, null);
			}
		};
		// Registered against the host activity, the same context used to unregister it in
		// onDestroyView.
		downloadState.register(getActivity());
	}

	/**
	 * 更新应用数量
	 * 
	 * @param ctx
	 * @param pkgName
	 */
	private void updateAppCount(Context ctx, String pkgName) {
		// delApp gives back the removed entry or null. The new count is sent only when an entry
		// was actually removed, so packages that were not in the update list cause no broadcast.
		ApplicationRet.Application delApp = AppUpdateMgr.getInstance().delApp(pkgName);
		if (delApp != null) {
			int count = AppUpdateMgr.getInstance().getUpdateNum();
			MainPageUpdateReceiver.sendUpdateAppCount(ctx, count);
		}
	}

	/**
	 * Sends the pause action with only the package name under pkg_name, while start and cancel
	 * send the whole bean under app_bean.
	 */
	public void pauseDownloadAction(String pkgName) {
		Intent intent = new Intent(getActivity(), DownloadService.class);
		intent.setAction(DownloadService.PAUSE_DOWNLOAD_ACTION);
		intent.putExtra("pkg_name", pkgName);
		getActivity().startService(intent);
	}

	/**
	 * 下载apk，启动下载服务
	 * 
	 * @param app
	 */
	public int download(AppBean app) {
		// Given the apk size, isCanDownload returns a code. A positive code is stored in the bean
		// as its save location before the start intent is sent.
		int isCanDl = StorageUtil.isCanDownload(getActivity(), app.getApkBytes());
		if (isCanDl > 0) {
			MLog.d("执行下载操作 pkgName=" + app.getPkgName());
			app.setSaveLocation(isCanDl);
			sendDownloadAction(app);
		} else {
			MLog.d("当前应用不可下载");
		}
		// Zero or negative codes are returned unchanged and nothing is started, so the caller has
		// to react to the refusal.
		return isCanDl;
	}

	/**
	 * 执行安装操作
	 */
	public void installApp(String pkgName, int saveLocation) {
		UserAction.getInstance().addClickEventToEventHash(UserAction.installAppClick);
		StorageUtil.installPkgByPath(getActivity(), pkgName, saveLocation);
	}

	/**
	 * 发送下载请求
	 * 
	 * @param app
	 */
	private void sendDownloadAction(AppBean app) {
		Intent intent = new Intent(getActivity(), DownloadService.class);
		intent.setAction(DownloadService.START_DOWNLOAD_ACTION);
		intent.putExtra("app_bean", app);
		getActivity().startService(intent);
	}

	/**
	 * 点击了取消按钮
	 * 
	 * @param app
	 */
	public void sendCancelAction(AppBean app) {
		UserAction.getInstance().addClickEventToEventHash(UserAction.cancelDownloadClick);
		Intent intent = new Intent(getActivity(), DownloadService.class);
		intent.setAction(DownloadService.CANCEL_DOWNLOAD_ACTION);
		intent.putExtra("app_bean", app);
		getActivity().startService(intent);
	}

	/**
	 * 删除安装包
	 * 
	 * @param pkgName
	 * @param saveLocation
	 */
	public boolean delInstallFile(String pkgName, int saveLocation) {
		// The toast reports the outcome either way. Only on success are the stored task record and
		// the finished-download entry dropped, and the app's state in the update manager set back
		// to UPDATE.
		boolean isSuccess = StorageUtil.removePkgFile(pkgName, getActivity(), saveLocation);
		ToastUtils.show(getActivity(), isSuccess ? R.string.del_success_file_str : R.string.del_failed_file_str);
		if (isSuccess) {
			DownloadTaskMgr.getInstance().removeDBRecord(pkgName, saveLocation);
			DownloadTaskMgr.getInstance().removeOverDlApp(pkgName);
			AppUpdateMgr.getInstance().updateAppState(pkgName, ApplicationRet.Application.Action.UPDATE);
		}
		return isSuccess;
	}

	/**
	 * 删除安装文件
	 * 
	 * @param pkgName
	 * @param saveLocation
	 */
	protected void deletePkFile(String pkgName, int saveLocation) {
		// Unlike delInstallFile, this only removes the file: no toast, no record cleanup and no
		// state change.
		StorageUtil.removePkgFile(pkgName, getActivity(), saveLocation);
	}

	/**
	 * 卸载应用
	 * 
	 * @param pkgName
	 */
	public void uninstallApk(String pkgName) {
		UserAction.getInstance().addClickEventToEventHash(UserAction.uninstallClick);
		StorageUtil.uninstallApk(getActivity().getApplicationContext(), pkgName);
	}

	/**
	 * 打开应用
	 * 
	 * @param pkgName
	 */
	public void openApp(String pkgName) {
		UserAction.getInstance().addClickEventToEventHash(UserAction.openappClick);
		StorageUtil.openApk(getActivity().getApplicationContext(), pkgName);
	}

	@Override
	public void onDestroyView() {
		MLog.d("AbsDownloadFragment onDestroyView=======");
		super.onDestroyView();
		// The null check covers the case where no receiver was registered.
		if (downloadState != null) {
			downloadState.unregister(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		MLog.d("AbsDownloadFragment onDestory=======");
		super.onDestroy();
	}

	/** 抽象方法，具体操作子类实现 **/
	abstract void setDownloadProgress(String pkgName, int progress);

	/**
	 * Called from the receiver's callbacks for every state change; status is non-null only for
	 * ADD_DOWNLOAD_ITEM.
	 */
	abstract void setDownloadState(String pkgName, AppBean.Result result, AppBean.Status status);

}
