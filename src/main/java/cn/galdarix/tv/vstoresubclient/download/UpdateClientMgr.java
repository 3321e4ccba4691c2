/*
 * Runs the in-app client update flow. The flow runs from a version-check result through a download
 * to an install prompt. showUpdateClientDialog offers the update, and its positive button checks
 * storage and starts DownloadService. For a forced update it also shows a progress dialog and
 * registers a download-state receiver. The receiver's callbacks, filtered to this app's package
 * name, move the progress bar, open the install prompt, or exit on failure. State is shared
 * through one singleton whose activity, force flag and save location are set during the flow and
 * read later by the callbacks.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.api.CheckClientVersionRet;
import cn.galdarix.tv.vstoresubclient.api.CheckClientVersionRet.NewClient;
import cn.galdarix.tv.vstoresubclient.component.MyProgressDialog;
import cn.galdarix.tv.vstoresubclient.component.MyUpAlertDialog;
import cn.galdarix.tv.vstoresubclient.receiver.DownloadStateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

public class UpdateClientMgr {

	/**
	 * Lazily created and shared process-wide; the same object and its fields survive across calls
	 * to getInstance.
	 */
	private static UpdateClientMgr instance = null;
	private MyProgressDialog progressDialog = null;
	/**
	 * Replaced on every getInstance call, so dialogs and later callbacks use whichever activity
	 * was passed last.
	 */
	private Activity mContext;
	/**
	 * Set when the update dialog is shown and read afterwards by the button handler and the
	 * receiver's failure callback.
	 */
	private boolean isForce;
	private DownloadStateReceiver downloadState;
	
	/**
	 * Storage location code returned by StorageUtil.isCanDownload, kept so the install step can
	 * find the downloaded package.
	 */
	private int saveLocation;
	private UpdateClientMgr(){};
	
	public static UpdateClientMgr getInstance(Activity ctx){
		
		if(null == instance){
			instance = new UpdateClientMgr();
		}
		
		instance.mContext = ctx;
		return instance;
	}
	
	public void showUpdateClientDialog(CheckClientVersionRet newClientVersion){
		
		// A null or unsuccessful check result, or one without a NewClient, ends the flow without
		// showing anything.
		if (newClientVersion == null || !newClientVersion.isSuccess()) {	
			return ;
		}
		
		final NewClient newClient = newClientVersion.getNewClient();
		
		if (null == newClient) {
			return ;
		}
		
		MyUpAlertDialog alertDialogExt = new MyUpAlertDialog(mContext,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_POSITIVE) {
							
							long clientApkSize = newClient.getApkBytes();
							
							MLog.d("最新客户端文件大小：" + clientApkSize);
							// A positive result both allows the download and gives its save
							// location. Zero or less skips the download, but the dialog is still
							// dismissed below.
							int isCanDl = StorageUtil.isCanDownload(mContext, clientApkSize);
							if(isCanDl > 0){
								MLog.d("执行更新客户端下载操作");
								saveLocation = isCanDl;
								AppBean appB = new AppBean();
								appB.setPkgName(mContext.getPackageName());
								appB.setApkTitle(mContext.getString(R.string.app_name));
								appB.setApkBytes(clientApkSize);
								appB.setSaveLocation(isCanDl);
								
								sendDownloadAction(mContext,appB);
								
								// Only a forced update blocks the user with progress and listens
								// for download events. An optional one just shows a toast and
								// downloads in the background.
								if(isForce){
									showProgressDialog();
									addDownloadStateReceiver();
								}else{
									ToastUtils.show(mContext,R.string.updateclienthint);
								}
							}else{
								MLog.d("执行更新客户端下载操作，出现异常");
							}	
							
							dialog.dismiss();
						}else if(which == AlertDialog.BUTTON_NEGATIVE) {
							
							dialog.dismiss();
						}
					}
				});

		alertDialogExt.setTitle(mContext.getResources().getString(R.string.update_dialog_title));
		alertDialogExt.setMessage(newClientVersion.getNewClient().getDesc());
		alertDialogExt.show();

		// A force value of 0 or less (for example 0) makes the update optional with a visible
		// cancel button, while 1 hides cancel. The flag is written after show() but before any
		// click can read it.
		if (newClient.getForce() <= 0) {		
			
			isForce = false;
			alertDialogExt.setCancelBtnVisible(View.VISIBLE);	
			
		} else {	
			
			isForce = true;
			MLog.d("执行强制更新操作");
			alertDialogExt.setCancelBtnVisible(View.GONE);
			
			// Back is checked on key up only. It closes the dialog and leaves the app, so a forced
			// update cannot be skipped.
			alertDialogExt.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						dialog.dismiss();
						exitApp();
					}
					return false;
				}
			});
		}
	}
	
	private void showProgressDialog(){
		
		// A new dialog is created for each forced download; it is not cancelable and can only be
		// left through the key listener below.
		progressDialog = new MyProgressDialog(mContext);
		progressDialog.setCancelable(false);
		
		progressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean ret = false;
				// Any Back event, down or up, closes the dialog and exits. Returning true consumes
				// the key.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					dialog.dismiss();
					exitApp();
					ret = true;
					break;
				}
				return ret;
			}
		});
		
		progressDialog.show();
	}
	
	/**
	 * A non-cancelable install prompt, shown when the download finishes or a silent install fails.
	 */
	private final void showInstallDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				mContext);
		builder.setTitle(R.string.newClientDialogTitle);
		builder.setCancelable(false);

		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(android.content.DialogInterface dialog,
					int keyCode, android.view.KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					dialog.dismiss();
					exitApp();
				}
				return false;
			};
		});
		builder.setMessage(R.string.force_install_str);

		builder.setPositiveButton(R.string.newClientDialogInstall,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Installs the package saved at the location recorded when the download
						// started.
						StorageUtil.installPkgByPath(mContext,mContext.getPackageName(),saveLocation);
						// Shows the same prompt again after each press, so it stays on screen
						// until the install replaces the running app.
						showInstallDialog();
					}

				});

		builder.create().show();
	}
	
	private void addDownloadStateReceiver(){
		// Callbacks arrive for every package, so each one acting on the update compares the
		// package name with this app's own.
		downloadState = new DownloadStateReceiver() {

			@Override
			protected void replace(Context context, String pkgName) {
				MLog.d("UpdateClinetMgr=应用："+"["+pkgName+"],接收到替换广播");
	
			}

			@Override
			protected void remove(Context context, String pkgName) {
				MLog.d("UpdateClinetMgr=应用："+"["+pkgName+"],接收到卸载删除广播");
			}

			@Override
			protected void install(Context context, String pkgName) {
				MLog.d("UpdateClinetMgr=应用："+"["+pkgName+"],接收到安装广播");
			}

			@Override
			protected void downloadPercent(String pkg, int percent) {
				MLog.d("UpdateClinetMgr=应用："+"["+pkg+"],接收到更新下载进度广播: pct="+percent);
				if (mContext.getPackageName().equals(pkg)) {
					// progressDialog is non-null here because the receiver is only registered
					// after showProgressDialog in the forced path.
					progressDialog.setProgress(percent);
				}
			}

			@Override
			protected void downloadFinish(String pkg) {
				MLog.d("UpdateClinetMgr=应用："+"["+pkg+"],接收到下载完毕广播");
				if (!mContext.getPackageName().equals(pkg)) {
					return;
				}
				progressDialog.dismiss();
				showInstallDialog();

			}

			@Override
			protected void downloadFail(String pkg) {
				MLog.d("应用："+"["+pkg+"],接收到下载失败广播");
				// isForce is always true here because this receiver exists only for forced
				// updates. A failed download of this app exits it.
				if(isForce && mContext.getPackageName().equals(pkg)){
					exitApp();
				}
			}

			@Override
			protected void addDownloadItem(AppBean appBean) {
				MLog.d("UpdateClinetMgr=应用："+"["+appBean.getPkgName()+"],接收到添加下载应用广播");
			}

			@Override
			protected void pauseDownload(String pkg) {
				MLog.d("UpdateClinetMgr=应用:["+pkg+"], 接收到暂停应用广播");
				
			}

			@Override
			protected void silenceInstallFail(String pkg) {
				MLog.d("UpdateClinetMgr=应用:["+pkg+"],接收到静默安装失败广播");
				if (mContext.getPackageName().equals(pkg)) {
					// When silent install fails, the user is asked to install manually instead.
					showInstallDialog();
				}
			}

			@Override
			protected void startSilenceInstall(String pkg) {
				MLog.d("UpdateClinetMgr=应用:["+pkg+"],接收到开始静默安装广播");
				if (mContext.getPackageName().equals(pkg)) {
					// A silent install has started, so the progress dialog is closed without
					// showing the manual prompt.
					progressDialog.dismiss();
				}
			}
		};

		downloadState.register(mContext);
	}
	
	private void sendDownloadAction(Context context,AppBean bean) {
		Intent intent = new Intent(context, DownloadService.class);

		intent.setAction(DownloadService.START_DOWNLOAD_ACTION);
		// The AppBean travels as an extra under "app_bean" for DownloadService to read.
		intent.putExtra("app_bean", bean);

		context.startService(intent);
	}
	
	private void exitApp() {
		// Tells DownloadService to exit, finishes the activity, and unregisters the receiver only
		// if a forced download created one.
		Intent intent = new Intent(mContext, DownloadService.class);
		intent.setAction(DownloadService.EXIT_APPLICATION);
		mContext.startService(intent);
		mContext.finish();
		if(downloadState != null){
			downloadState.unregister(mContext);
		}
	}
}
