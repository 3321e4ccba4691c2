/*
 * Turns the system package added, removed and replaced broadcasts into this app's own events. It
 * takes the package name from the intent data, calls DownloadTaskMgr.removeOverDlApp for added or
 * replaced packages, and rebroadcasts through the InstallReceiver and AppDataUpdateReceiver
 * senders.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.galdarix.tv.vstoresubclient.download.DownloadTaskMgr;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

public class StaticInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		String pkgName = parsePkg(intent.getData());
		// During an update, the system sends REMOVED and ADDED with EXTRA_REPLACING true before
		// REPLACED. Skipping those two means an update reaches only the replace branch.
		boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if(Intent.ACTION_PACKAGE_ADDED.equals(action) && !replace){
			MLog.d("系统======接收到安装完毕广播pkgName=" + pkgName);
			// Here removeOverDlApp runs before the rebroadcasts, whereas in the replace branch it
			// runs after them.
			DownloadTaskMgr.getInstance().removeOverDlApp(ctx, pkgName);
			InstallReceiver.sendInstallPkg(ctx, pkgName);
			AppDataUpdateReceiver.sendUpdateAppState(ctx, pkgName);
		}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replace){
			MLog.d("系统======接收到卸载广播pkgName=" + pkgName);
			InstallReceiver.sendRemovePkg(ctx, pkgName);
			AppDataUpdateReceiver.sendUpdateAppState(ctx, pkgName);
		}else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){
			InstallReceiver.sendReplacePkg(ctx, pkgName);
			AppDataUpdateReceiver.sendUpdateAppState(ctx, pkgName);
			DownloadTaskMgr.getInstance().removeOverDlApp(ctx, pkgName);
		}
	}
	/**
	 * 解析包名
	 * @param uri
	 * @return
	 */
	private String parsePkg(Uri uri){
		// The data URI uses the package scheme, so "package:com.example.app" becomes
		// "com.example.app".
		return uri.toString().replace("package:", "");
	}
}
