/*
 * A started service that turns intent actions into calls on the DownloadTaskMgr singleton, which
 * onCreate initializes with this service. Start and cancel read a serialized AppBean from
 * "app_bean", and pause reads "pkg_name". The init action deletes this client's own package files
 * and records on both storage flags. Exit tears down the shared managers and ends the process.
 * onBind returns null, so binding is not supported.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.utils.Const;
import cn.galdarix.tv.vstoresubclient.utils.DrawableCache;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

public class DownloadService extends Service {
	private final String TAG = "DownloadService";
	/**
	 * These action strings are public static and not final; onStart compares them with equals
	 * against the incoming action.
	 */
	public static String INIT_DOWNLOAD_DATA_ACTION = "cn.galdarix.haier.tva918.vstoresubclient.init_download_data_action";
	public static String START_DOWNLOAD_ACTION = "cn.galdarix.haier.tva918.vstoresubclient.start_download_action";
	public static String PAUSE_DOWNLOAD_ACTION = "cn.galdarix.haier.tva918.vstoresubclient.pause_download_action";
	public static String CANCEL_DOWNLOAD_ACTION = "cn.galdarix.haier.tva918.vstoresubclient.cancel_download_action";
	public static String EXIT_APPLICATION = "cn.galdarix.haier.tva918.vstoresubclient.exit_application";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent is logged and otherwise ignored.
		if (intent == null) {
			MLog.e(TAG, "开启DownloadService服务时，intent对象为空");
		} else {
			String action = intent.getAction();
			if (INIT_DOWNLOAD_DATA_ACTION.equals(action)) {
				// 执行初始化下载数据结构操作
				MLog.d(TAG+" 初始化下载数据操作action");
				removeClientApkFile();
			} else if (START_DOWNLOAD_ACTION.equals(action)) {
				MLog.d(TAG+" 执行下载操作action");
				// 执行下载更新操作
				AppBean app = (AppBean) intent
						.getSerializableExtra("app_bean");
				startDownload(app);
			} else if (PAUSE_DOWNLOAD_ACTION.equals(action)) {
				MLog.d(TAG+" 执行暂停操作action");
				// 执行暂停下载操作
				String pkgName = intent
						.getStringExtra("pkg_name");
				DownloadTaskMgr.getInstance().pauseApp(pkgName);
			} else if (CANCEL_DOWNLOAD_ACTION.equals(action)) {
				AppBean app = (AppBean) intent
						.getSerializableExtra("app_bean");
				DownloadTaskMgr.getInstance().cancelApp(app);
			} else if (EXIT_APPLICATION.equals(action)) {
				// Shuts down in this order: user manager, image cache, all download tasks, update
				// manager, then stopSelf. System.exit(0) ends the process, so nothing after it
				// runs.
				MLog.d("应用退出时，保存操作");
				UserMgr.getInstance().destory();
				DrawableCache.getInstance().cleanImgCache();
				DownloadTaskMgr.getInstance().cancelAllTask();
				AppUpdateMgr.getInstance().destory();
				stopSelf();
				System.exit(0);
			}
		}
	}

	/**
	 * 添加需要下载更新的程序
	 * 
	 * @param app
	 */
	private void startDownload(AppBean app) {
		DownloadTaskMgr.getInstance().addApp(app);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		MLog.d("====下载服务销毁====");
	}

	/**
	 * 初始化操作
	 */
	private void init() {
		// Runs in onCreate so the task manager is ready before the first onStart command arrives.
		DownloadTaskMgr.getInstance().init(this);
	}

	/**
	 * 删除本客户端自身存在本地的安装包及其下载记录
	 */
	private void removeClientApkFile() {
		// Files for both the external and internal flags are removed first, then the database
		// records for both.
		StorageUtil.removePkgFile(getPackageName(),
				getApplicationContext(), Const.EXTERNAL_DEVICE_FLAG);
		StorageUtil.removePkgFile(getPackageName(),
				getApplicationContext(), Const.INTERNAL_DEVICE_FLAG);
		DownloadTaskMgr.getInstance().removeDBRecord(getPackageName(),
				Const.EXTERNAL_DEVICE_FLAG);
		DownloadTaskMgr.getInstance().removeDBRecord(getPackageName(),
				Const.INTERNAL_DEVICE_FLAG);

	}

}
