/*
 * Runs a bounded download queue for a service. addApp records each app in the synchronized appList
 * and in a database row, and download() starts at most three DownloadAppTask instances, tracked in
 * dlTaskMap with the AppBean as key. A single observer attached to every queued app sends its
 * updates into updateDownloadAppInfo. Once an app is FINISHED, that method frees its task slot,
 * acts on the result (install, silent install, pause, cancel or cleanup), then calls download()
 * again to fill the slot. init must run before the queue methods, because it creates the list,
 * maps, database helper and notifier; download() stops the service once nothing runs and nothing
 * is queued.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Result;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Status;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Created lazily through getInstance; apart from the silent-install executor, every collaborator
 * is null until init is called.
 */
public class DownloadTaskMgr {


    private static final String TAG = "DownloadTaskMgr";
    /**
     * 任务队列集合
     */
    private List<AppBean> appList;

    /**
     * 线程池中执行的线程集合
     */
    private Map<AppBean, DownloadAppTask> dlTaskMap;

    /**
     * Maps package name to bean for downloads that finished with SUCCESS or SILENCEINSTALL, so
     * removeOverDlApp can later delete their database row and file; init replaces it with an empty
     * map.
     */
    private Map<String, AppBean> overDlAppsMap = Collections.synchronizedMap(new HashMap<String, AppBean>()); //下载完毕的应用记录

    /**
     * Shared with the notifier on every update; each message it receives is shown as a toast built
     * from msg.obj's text.
     */
    private static Handler handler;

    /**
     * 当前线程池允许的最大同时执行的thread数）
     */
    private static final int THREAD_MAX_SIZE = 3;

    private static DownloadTaskMgr instance = null;

    private DownloadService service;

    private Context context;

    private DownloadObserver dlObserver;

    private DownloadNotifier downloadNotifier;

    private DBDao dbDao;

    private DownloadTaskMgr() {

    }

    public static DownloadTaskMgr getInstance() {
        if (instance == null) {
            instance = new DownloadTaskMgr();
            MLog.d(TAG, "DownloadTaskMgr任务管理类初始化...");
        }

        return instance;
    }
    
    /**
     * A single thread, so silent installs run one at a time, in the order they were submitted.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
    
    /**
     * Must be called before addApp, download and the database methods, since it creates the
     * collections, DBDao, notifier and toast handler they use.
     */
    public void init(DownloadService service) {


        MLog.d("数据库管理类初始化");
        this.service = service;
        context = service.getApplicationContext();
        downloadNotifier = new DownloadNotifier(service);
        // One observer instance shared by every app, so each app's updates pass through
        // updateDownloadAppInfo under the appList lock.
        dlObserver = new DownloadObserver() {
            @Override
            void updateInBackground(AppBean app) {
                updateDownloadAppInfo(app);
            }
        };

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ToastUtils.show(context, msg.obj.toString());
            }
        };
        appList = Collections
                .synchronizedList(new ArrayList<AppBean>());
        // Initial capacity matches the task limit, because the map is never meant to hold more
        // running tasks than that.
        dlTaskMap = Collections.synchronizedMap(new HashMap<AppBean, DownloadAppTask>(THREAD_MAX_SIZE));

        overDlAppsMap = Collections.synchronizedMap(new HashMap<String, AppBean>());

        dbDao = new DBDao(context);
    }

    public void stopService() {
        service.stopSelf();
    }

    /**
     * A null app is logged and ignored. A package already in appList is skipped, although the
     * passed bean still receives the observer. A database row is created only when none exists for
     * that package and save location, so an existing row is left untouched.
     */
    public void addApp(AppBean app) {

        if (null == app) {
            MLog.e("mylog", "添加下载任务时，出现异常：app对象为空" + app);
            return;
        } else {
            MLog.d("新下载应用的当前状态:" + app.toString());
        }


        synchronized (appList) {
            //将观察者设置到对应的app中
            app.setObserver(dlObserver);
            String pkgName = app.getPkgName();
            // 先将应用放入队列中，再执行下载操作
            if (!isInDownload(pkgName)) {
                appList.add(app);

                boolean isHasInDB = dbDao.isHasDatas(app.getPkgName(),app.getSaveLocation());
                if (!isHasInDB) {
                    StorageUtil.createPkgFile(app.getPkgName(), app.getSaveLocation(), context);
                    dbDao.addRecord(app.getPkgName(), app.getApkTitle(), app.getApkIconUrl(), app.getDownloadedBytes(), app.getApkBytes(), app.getSaveLocation());
                    MLog.d("dbDao", "存入数据库");
                }

                //判断当前下载任务是否已达上限
                MLog.d("当前下载任务中下载数量：" + dlTaskMap.size());
                // At the limit the app stays queued as waiting; download() picks it up later when
                // updateDownloadAppInfo frees a slot.
                if (dlTaskMap.size() >= THREAD_MAX_SIZE) {
                    app.waiting();
                    updateAppUpdateMgrState(pkgName, Application.Action.WAITING);
                } else {
                    download();
                }
            }
        }
    }

    /**
     * 将暂停的应用对象添加到下载列表中
     *
     */
    private void addPauseApp(AppBean app) {
        if (null == app) {
            MLog.e("DownloadTaskMgr", "应用初始化时，要添加的暂停应用对象为空");
            return;
        } else {
            //将观察者设置到对应的app中
            app.setObserver(dlObserver);
            String pkgName = app.getPkgName();
            if (!isInDownload(pkgName)) {
                appList.add(app);
            }

        }
    }

    /**
     * download() starts the first eligible app in list order, which need not be this one; this app
     * waits its turn if an earlier queued app is also eligible.
     */
    public void continueDownload(String pkgName) {
        AppBean app = getAppBean(pkgName);
        if (null == app) {
            MLog.e("DownloadTaskMgr", "执行继续下载操作时，没有取到对应的appBean对象");
            return;
        }
        app.continueDownload();
        MLog.d("继续下载应用当前的状态:" + app.getStatus());
        if (dlTaskMap.size() >= THREAD_MAX_SIZE) {
            app.waiting();
            updateAppUpdateMgrState(pkgName, Application.Action.WAITING);
        } else {
            download();
        }
    }

    /**
     * Adds up the full APK sizes in MiB of every queued app, whatever its progress; e.g. apps of
     * 1,048,576 and 3,145,728 bytes give 1.0 + 3.0 = 4.0.
     */
    public float getAllDlAppMemory() {

        float allMemory = 0;
        if (null != appList) {
            synchronized (appList) {
                int size = appList.size();
                for (int i = 0; i < size; i++) {
                    AppBean tempApp = appList.get(i);
                    allMemory += (float) (tempApp.getApkBytes() * 1.0 / 1024.0 / 1024.0);
                }
            }
        }
        return allMemory;
    }

    /**
     * Linear search that returns the first bean with a matching package, or null when the package
     * is not queued or init has not run.
     */
    public AppBean getAppBean(String pkgName) {
        if (null != appList) {
            synchronized (appList) {
                if (!appList.isEmpty()) {
                    int size = appList.size();
                    for (int i = 0; i < size; i++) {
                        AppBean tempApp = appList.get(i);
                        if (tempApp.getPkgName().equals(pkgName)) {
                            return tempApp;
                                    
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Progress is written to the database before the task is removed, so the row keeps the byte
     * count even when no task is found. The app stays in appList, and the freed slot is not
     * refilled here.
     */
    private void pauseApp(AppBean app) {

        MLog.d("暂停应用时，保存当前下载进度: curSize=" + app.getDownloadedBytes() + " ,totalSize=" + app.getApkBytes());
        String pkgName = app.getPkgName();
        long curSize = app.getDownloadedBytes();

        dbDao.updateDownloadProgress(pkgName, curSize, app.getSaveLocation());
        
        DownloadAppTask task = dlTaskMap.remove(app);
        if (null != task) {
            task.pause();
        } else {
            MLog.e("DownloadTaskMgr", "暂停下载操作时，没有取到对应的task");
        }
    }

    public void pauseApp(String pkgName) {

        AppBean app = getAppBean(pkgName);
        if (null == app) {
            MLog.e("DownloadTaskMgr", "执行暂停下载操作时,AppBean对象为空");
            return;
        } else {
            pauseApp(app);
        }

    }

    /**
     * A running task is cancelled through the task; otherwise the bean is cancelled directly. The
     * database row and package file are then deleted either way, while removing the bean from
     * appList is left to the CANCEL branch of updateDownloadAppInfo.
     */
    public void cancelOperateApp(AppBean app) {

    	String pkgName = app.getPkgName();
		
		DownloadAppTask task = dlTaskMap.remove(app);
		//设置下载状态
		if (null != task) {
			
			task.cancel();
		}else{
			app.cancel();
		}
		
		dbDao.deleteRecord(pkgName,app.getSaveLocation());
		
		StorageUtil.removePkgFile(pkgName, context, app.getSaveLocation());
    }

    /**
     * Uses the queued instance when there is one, so its task can be found in dlTaskMap. An
     * unqueued bean first receives the shared observer, so its updates reach updateDownloadAppInfo
     * the same way.
     */
    public void cancelApp(AppBean appbean) {
        AppBean app = getAppBean(appbean.getPkgName());
        if (null == app) {
            appbean.setObserver(dlObserver);
            cancelOperateApp(appbean);
        } else {
            cancelOperateApp(app);
        }

    }

    /**
     * Returns false for a null or empty name and before init. It logs an error on every match,
     * even when called only as a query.
     */
    public boolean isInDownload(String pkgName) {

        boolean result = false;
        if (null != pkgName && !"".equals(pkgName) && null != appList) {
            synchronized (appList) {
                int size = appList.size();
                for (int i = 0; i < size; i++) {
                    AppBean app = appList.get(i);
                    if (pkgName.equals(app.getPkgName())) {
                        result = true;
                        MLog.e("mylog", "添加下载任务时出现异常：要添加的应用已存在应用队列中");
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A package that is not queued reports DOWNLOAD, meaning no download is under way for it.
     */
    public Application.Action getAppAction(String pkgName) {
        if (null != appList) {
            synchronized (appList) {
                if (!appList.isEmpty()) {
                    int size = appList.size();
                    for (int i = 0; i < size; i++) {
                        AppBean tempApp = appList.get(i);
                        if (tempApp.getPkgName().equals(pkgName)) {
                            return tempApp.AppBean2ApplicationState();
                        }
                    }
                }
            }
        }
        return Application.Action.DOWNLOAD;
    }

    /**
     * Returns 0 for a package that is not queued, the same value as a queued app with no progress.
     */
    public int getAppDownloadPercent(String pkgName) {
        if (null != appList) {
            synchronized (appList) {
                if (!appList.isEmpty()) {
                    int size = appList.size();
                    for (int i = 0; i < size; i++) {
                        AppBean tempApp = appList.get(i);
                        if (tempApp.getPkgName().equals(pkgName)) {
                            MLog.d(pkgName + " ,应用已下载文件百分比:" + tempApp.getDownloadedPercent());
                            return tempApp.getDownloadedPercent();
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 如果任务管理类的任务队列集合收到有下载操作,则运行此方法
     */
    private void download() {

        int count = dlTaskMap.size();
        if (count >= THREAD_MAX_SIZE) {
            MLog.d("当前下载任务超过最大上限，不执行下载操作");
        } else {
            AppBean tempApp = null;
            DownloadAppTask dlTask = null;
            if (null != appList) {
                synchronized (appList) {
                    if (!appList.isEmpty()) {

                        int size = appList.size();
                        for (int i = 0; i < size; i++) {
                            tempApp = appList.get(i);
                            MLog.d("遍历集合size：" + size
                                    + " ," + tempApp.getPkgName() + " ," +
                                    "status状态：" + tempApp.getStatus() +
                                    " ,result:" + tempApp.getResult());
                            if (Status.START != tempApp.getStatus() &&
                                    Result.FAIL_CONNECT_TO_SERVER != tempApp.getResult() &&
                                    Result.FAIL_SD_UNMOUNT != tempApp.getResult() &&
                                    !dlTaskMap.containsKey(tempApp)) {
                                dlTask = new DownloadAppTask(context, tempApp);
                                break;
                            }
                        }

                    }
                }
            }
            // The task is put in the map before start, so the slot is counted even if the task
            // reports back at once.
            if (null != dlTask) {
                dlTaskMap.put(tempApp, dlTask);
                dlTask.start();
                updateAppUpdateMgrState(dlTask.getApp().getPkgName(), Application.Action.DOWNLOADING);
                MLog.d("应用[" + dlTask.getApp().getApkTitle() + "]开始下载");
            } else {
                // The service stops only when no task runs and the queue is empty; a queue holding
                // only ineligible apps keeps the service alive.
                if (dlTaskMap.isEmpty() && (null == appList || appList.isEmpty())) {
                    stopService();
                    MLog.d("当前无下载任务，停止下载服务");
                }
            }
        }
    }

    /**
     * 更新下载任务信息
     */
    private void updateDownloadAppInfo(AppBean app) {

        if (null != appList) {
            synchronized (appList) {
                downloadNotifier.notify(app, handler);

                if (app.getStatus() == Status.FINISHED) {
                    MLog.d("updateDownloadAppInfo方法  应用[" + app.getApkTitle() + "]下载结束result=" + app.getResult() + " status=" + app.getStatus());
                    dlTaskMap.remove(app);

                    // The database row and file are kept after a successful install, and
                    // removeOverDlApp deletes them later.
                    if (Result.SUCCESS == app.getResult()) {
                        String pkgName = app.getPkgName();
                        MLog.d("[" + app.getApkTitle() + "]下载完毕， 执行安装操作");
                        //下载完成的应用放入已下载的应用集合中
                        overDlAppsMap.put(pkgName, app);
                        appList.remove(app);
                        StorageUtil.installPkgByPath(service, pkgName, app.getSaveLocation());

                        updateAppUpdateMgrState(pkgName, Application.Action.INSTALL);
                    } else if (Result.SILENCEINSTALL == app.getResult()) {
                        String pkgName = app.getPkgName();
                        MLog.d("[" + app.getApkTitle() + "]下载完毕， 执行静默安装操作");
                        //下载完成的应用放入已下载的应用集合中
                        overDlAppsMap.put(pkgName, app);
                        appList.remove(app);
                        updateAppUpdateMgrState(pkgName, Application.Action.INSTALL);
                        SilenceInstallTask silenceInstall = new SilenceInstallTask(context, app);
                        
                        mExecutorService.submit(silenceInstall);
                        
                    } else if (Result.CANCEL == app.getResult()) {
                        MLog.d("取消下载任务，删除appList列表中的记录 pkgName=" + app.getPkgName());
                        appList.remove(app);
                        updateAppUpdateMgrState(app.getPkgName(), Application.Action.UPDATE);
                    } else if (Result.PAUSE == app.getResult()) {
                        String pkgName = app.getPkgName();
                        long curSize = app.getDownloadedBytes();
                        MLog.d("暂停时，保存[" + pkgName + "]应用信息, 当前下载进度:" + curSize);
                        dbDao.updateDownloadProgress(pkgName, curSize, app.getSaveLocation());
                        updateAppUpdateMgrState(app.getPkgName(), Application.Action.PAUSE);
                        appList.remove(app);
                    } else if (Result.FAIL_FILE_WRITE_OR_SERVER_CONNECT == app.getResult() ||
                            Result.FAIL_DEVICE_UPSUPPORT == app.getResult() ||
                            Result.FAIL_FILE_WRITE == app.getResult()) {
                        String pkgName = app.getPkgName();
                        dbDao.deleteRecord(pkgName, app.getSaveLocation());
                        appList.remove(app);
                        StorageUtil.removePkgFile(pkgName, context, app.getSaveLocation());
                        MLog.e("DownloadTaskMgr", "下载时出现异常:" + app.getResult() + " ,删除相应的临时文件");
                    } else if (Result.FAIL_CONNECT_TO_SERVER == app.getResult()
                            || Result.FAIL_SD_UNMOUNT == app.getResult()) {
                        //当无法连接到服务地址或者SD卡被移除或无法访问时
                        //将appList列表中的对应任务删除，并暂停执行该任务
                        MLog.e("DownloadTaskMgr", "执行下载任务时，出现网络或无下载设备错误，将下载任务置为暂停状态");
                        String pkgName = app.getPkgName();
                        dbDao.updateDownloadProgress(pkgName, app.getDownloadedBytes(), app.getSaveLocation());
                        appList.remove(app);
                        app.setResult(Result.PAUSE);
                        updateAppUpdateMgrState(app.getPkgName(), Application.Action.PAUSE);
                        MLog.e("DownloadTaskMgr", "下载时出现异常:" + app.getResult()
                                + " ,暂停当前下载任务");
                    }
                    // Refills the freed slot after any FINISHED outcome, or stops the service when
                    // nothing is left.
                    download();
                }
            }
        } else {
            MLog.d("当前下载队列集合为空");
        }
    }

    /**
     * 更新应用管理中相应应用的状态
     */
    private void updateAppUpdateMgrState(String pkgName, Application.Action state) {
        boolean isInUpdate = AppUpdateMgr.getInstance().isUpdate(pkgName);
        if (isInUpdate) {
            AppUpdateMgr.getInstance().updateAppState(pkgName, state);
            int updateCount = AppUpdateMgr.getInstance().getUpdateNum();
            MainPageUpdateReceiver.sendUpdateAppCount(context, updateCount);
        }
    }

    /**
     * Afterwards appList and dlTaskMap are null and the database is closed, so init must run again
     * before the queue is used. The query methods fall back to their defaults while appList is
     * null.
     */
    public void cancelAllTask() {

        //1:停止执行当前进行中的下载操作
        //2:释放所拥有的资源

        synchronized (appList) {
            if (null != appList) {
                appList.clear();
                appList = null;
            }
        }

        if (null != dlTaskMap) {
            Collection<DownloadAppTask> values = dlTaskMap.values();
            // The values are copied to an array first, so destroying tasks does not happen while
            // iterating the live map view.
            DownloadAppTask[] array = values.toArray(new DownloadAppTask[values.size()]);
            for (DownloadAppTask task : array) {
                dbDao.updateDownloadProgress(task.getApp().getPkgName(), task.getApp().getDownloadedBytes(), task.getApp().getSaveLocation());
                task.destory();
            }
            dbDao.closeDB();
            dlTaskMap = null;
        }
    }

    /**
     * Returns the live synchronized list, or null after cancelAllTask; callers that iterate it
     * should lock on it as this class does.
     */
    public List<AppBean> getAppList() {
        return appList;
    }

    /**
     * Returns new DownloadAppBean wrappers, newest first: a queue [A, B, C] yields [C, B, A]. A
     * bean for this application's own package gets the launcher icon before it is wrapped.
     */
    public List<AppBean> cloneAppList() {

        List<AppBean> cloneArr = new ArrayList<AppBean>();
        if (null == appList || appList.size() == 0) {
            return cloneArr;
        }

        // 为了获取最新添加的数据，需要对应用列表进行倒序遍历
        synchronized (appList) {
            for (int i = appList.size() - 1; i >= 0; i--) {
                AppBean app = appList.get(i);
                if (context.getPackageName().equals(app.getPkgName())) {
                    Drawable ic_laucher = context.getResources().getDrawable(R.drawable.ic_launcher);
                    app.setApkIcon(ic_laucher);
                }
                cloneArr.add(new DownloadAppBean(app, context));
            }
        }
        return cloneArr;
    }

    public void removeDBRecord(String pkgName, int saveLocation) {
        if (dbDao != null) {
            dbDao.deleteRecord(pkgName, saveLocation);
        }

    }

    /**
     * Creates the database helper from the given context when init has not done so.
     */
    public List<AppBean> getDBRecordByPkgName(Context context, String pkgName) {
        if (null == dbDao) {
            dbDao = new DBDao(context.getApplicationContext());
        }
        return dbDao.getRecordByPkgName(pkgName);
    }

    public ArrayList<AppBean> getDBRecord(Context context) {
        return dbDao.getDownloadRecord(context);
    }

    /**
     * Deletes the row and package file only when the package was recorded as a completed download.
     */
    public void removeOverDlApp(Context ctx, String pkgName) {

        if (null != overDlAppsMap && overDlAppsMap.size() > 0) {
            AppBean appBean = overDlAppsMap.remove(pkgName);
            if (null != appBean) {
                int saveLoc = appBean.getSaveLocation();
                dbDao.deleteRecord(pkgName, saveLoc);
                StorageUtil.removePkgFile(pkgName, ctx, saveLoc);
            }
        }


    }

    /**
     * Forgets the completed download only in memory, leaving its database row and file in place.
     */
    public void removeOverDlApp(String pkgName) {

        if (null != overDlAppsMap && overDlAppsMap.size() > 0) {
            overDlAppsMap.remove(pkgName);
        }
    }

    /**
     * Replaces any earlier entry for the same package.
     */
    public void addOverDlApp(AppBean appBean) {
        overDlAppsMap.put(appBean.getPkgName(), appBean);
    }
}
