/*
 * Turns an AppBean's status and result into broadcasts sent through DownloadStateReceiver. notify
 * chooses by status: START and WAITING announce a new item, RUNNING sends the percentage, and
 * FINISHED goes to notifyResult. notifyResult chooses by result. Failure results also post a
 * user-facing text to the caller's Handler.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.receiver.DownloadStateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

public class DownloadNotifier {
	private Context context;

	/**
	 * Keeps the application context rather than the service for sending broadcasts.
	 */
	DownloadNotifier(Service ctx) {
		this.context = ctx.getApplicationContext();
	}

	/**
	 * 通知
	 * 
	 * @param app
	 * @param handler
	 */
	void notify(AppBean app, Handler handler) {
		// Statuses without a case here send nothing.
		switch (app.getStatus()) {
		case START:
		case WAITING:
			notifyAddDownloadItem(app);
			break;
		case RUNNING:
			notifyDownloadPct(app);
			break;
		case FINISHED:
			notifyResult(app, handler);
			break;

		}
	}

	/**
	 * 广播应用下载，安装结果
	 * 
	 * @param app
	 * @param handler
	 */
	private void notifyResult(AppBean app, Handler handler) {
		// Network and SD-card failures are broadcast as pauses, while unsupported-device and
		// file-write failures are broadcast as failures.
		switch (app.getResult()) {
		case SUCCESS:
			DownloadStateReceiver.sendDownloadFinish(context, app.getPkgName());
			break;
		case CANCEL:
			DownloadStateReceiver.sendDownloadFail(context, app.getPkgName());
			break;
		case PAUSE:
			DownloadStateReceiver.sendDownloadPause(context, app.getPkgName());
			break;
		case SILENCEINSTALL:
			DownloadStateReceiver.sendStartSilenceInstall(context,
					app.getPkgName());
			break;
		case FAIL_SILENCE_INSTALL:
			showDownloadFailMsg(handler,
					context.getString(R.string.silence_install_fail));
			DownloadStateReceiver.sendSilenceInstallFail(context,
					app.getPkgName());
			break;
		case FAIL_DEVICE_UPSUPPORT:
			showDownloadFailMsg(handler,
					context.getString(R.string.dl_fail_device_unsupport));
			notifyDownloadFail(app,
					context.getString(R.string.dl_fail_device_unsupport));
			break;
		case FAIL_CONNECT_TO_SERVER:
			showDownloadFailMsg(handler,
					context.getString(R.string.dl_fail_network_connect));
			DownloadStateReceiver.sendDownloadPause(context, app.getPkgName());
			break;
		case FAIL_SD_UNMOUNT:
			showDownloadFailMsg(handler,
					context.getString(R.string.dl_fail_sd_card_unaviailable));
			DownloadStateReceiver.sendDownloadPause(context, app.getPkgName());
			break;
		case FAIL_FILE_WRITE:
			showDownloadFailMsg(handler,
					context.getString(R.string.dl_fail_file_write));
			notifyDownloadFail(app,
					context.getString(R.string.dl_fail_file_write));
			break;
		case FAIL_FILE_WRITE_OR_SERVER_CONNECT:
			showDownloadFailMsg(handler, context
					.getString(R.string.dl_fail_file_write_or_network_disconnected));
			notifyDownloadFail(app, context
					.getString(R.string.dl_fail_file_write_or_network_disconnected));
			break;
		}
	}

	/**
	 * 软件下载失败时，通过handler发送提醒消息
	 * 
	 * @param handler
	 * @param desc
	 */
	private void showDownloadFailMsg(Handler handler, String desc) {
		// The text travels in obj with the default what, so the receiving handler reads obj. A
		// failure result needs a non-null handler.
		Message msg = handler.obtainMessage();
		msg.obj = desc;
		handler.sendMessage(msg);
	}

	/**
	 * 广播添加下载项
	 * 
	 * @param app
	 */
	private void notifyAddDownloadItem(AppBean app) {
		MLog.d("添加下载应用item项广播  应用=" + app.getApkTitle());
		DownloadStateReceiver.sendAddDownloadItem(context, app);
	}

	/**
	 * 正在下载软件，进度通告
	 * 
	 * @param app
	 */
	private void notifyDownloadPct(AppBean app) {
		String pkgName = app.getPkgName();
		// The percentage is whatever getDownloadedPercent computes from the bean's byte counts.
		int pct = app.getDownloadedPercent();
		DownloadStateReceiver.sendDownloadPct(context, pkgName, pct);
	}

	/**
	 * 下载失败
	 * 
	 * @param app
	 * @param desc
	 */
	private void notifyDownloadFail(AppBean app, String desc) {
		String pkgName = app.getPkgName();
		DownloadStateReceiver.sendDownloadFail(context, pkgName);
	}

}
