/*
 * Static helpers that manage downloaded APK files for the store client. They choose between
 * external and internal storage for a download, build each package's ".apk" path, create, check
 * and delete those files, and start the install, open and uninstall activities. getAppInDevice and
 * getDownloadedApps join download records from DownloadTaskMgr with files on disk through
 * getDeviceFile, which sets a bean's status and result by comparing the file length with the
 * recorded APK size. Each path built here is a storage directory plus pkgName + ".apk", so
 * creating, reading and removing a file must use the same package name and saveLocation.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.utils.Const;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StorageUtil
{
    private static final String TAG = "StorageUtil";
    
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /** 
     * 判断是否有可用的外部存储介质
     * @return
     */
    public static boolean getStorageState()
    {
        // 判断当前存储介质是否可用
        String dirState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as available, so a volume mounted read-only makes this return
        // false.
        if(Environment.MEDIA_MOUNTED.equals(dirState))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 判断应用是否可以下载
     * @return 如果能下载，则返回要下载的存储介质的saveLocation，不能下载，则返回-1
     * 
     */
    public static int isCanDownload(Context context, long sizeByte)
    {
        // -1 is kept when there is no network or neither medium has room, and each of those cases
        // shows a toast. Callers must check for -1 before using the value as a saveLocation.
        int saveLocation = -1;
        
        //----------------判断是否有可用的网络环境------------------
        boolean isCanNetWork = NetworkUtils.isNetworkOpen(context);
        if(!isCanNetWork)
        {
            // Without a network no storage checks run at all.
            ToastUtils.show(context, R.string.none_network_info);
        }
        else
        {
            //----------------判断是否有可用的存储介质-------------------
            boolean isStorage = StorageUtil.getStorageState();
            // External storage is preferred. Internal storage is tried only when external is not
            // mounted or lacks room for the new file plus all downloaded apps.
            if(isStorage)
            {
                //----------------判断是否有足够的存储空间------------------
                if(StorageUtil.hasEnoughMemory(Const.EXTERNAL_DEVICE_FLAG, sizeByte))
                {
                    saveLocation = Const.EXTERNAL_DEVICE_FLAG;
                }
                else
                {
                    if(StorageUtil.hasEnoughMemory(Const.INTERNAL_DEVICE_FLAG, sizeByte))
                    {
                        saveLocation = Const.INTERNAL_DEVICE_FLAG;
                    }
                    else
                    {
                        ToastUtils.show(context, R.string.none_enough_memory_str);
                    }
                }
            }
            else {
                //----------------判断是否有足够的存储空间------------------
                if(StorageUtil.hasEnoughMemory(Const.INTERNAL_DEVICE_FLAG, sizeByte))
                {
                    // The internal fallback when external storage is not mounted uses the same
                    // cumulative space rule as above.
                    saveLocation = Const.INTERNAL_DEVICE_FLAG;
                } else
                {
                    ToastUtils.show(context, R.string.none_enough_memory_str);
                }
            }
        }
        return saveLocation;
    }
    
    /**
     * 安装指定应用的apk文件
     * 
     * @param pkgName 应用包名
     * @param saveLocation 存储介质
     */
    public static void installPkgByPath(Context context, String pkgName, int saveLocation)
    {
        // Resolves the path exactly as createPkgFile does, so the file found here is the one the
        // download wrote.
        String path = getFilePath(context, pkgName, saveLocation);
        File apkFile = new File(path);
        // new File never yields null, so existence is the real check. A missing file is only
        // logged and no installer is started.
        if(apkFile != null && apkFile.exists())
        {
            
            MLog.d("安装路径：" + path + " ,文件大小：" + apkFile.length());
            
            // 修改文件权限：安装程序可读，其他应用不可写
            if (saveLocation == Const.INTERNAL_DEVICE_FLAG)
            {
                try
                {
                    // waitFor blocks until chmod ends, so the new mode is set before the installer
                    // reads the file. A failure is only printed and the install intent is still
                    // sent.
                    Runtime.getRuntime().exec(new String[] { "chmod", "644", apkFile.getPath() }).waitFor();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
            // application or service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
            context.startActivity(intent);
        }
        else
        {
            MLog.e(TAG, "没有找到要安装的文件:" + path);
        }
    }
    
    /** 
     * 获取某个app对应的apk的物理存储路径
     * 
     * @param pkgName
     * @param saveLocation
     * @return saveLocation为外部存储时返回外部存储路径；否则就返回内置存储路径
     */
    public static String getFilePath(Context context, String pkgName, int saveLocation)
    {
        // Any saveLocation other than EXTERNAL_DEVICE_FLAG, including -1, selects internal
        // storage. For example, EXTERNAL and "com.a" give <external root>/Android/data/<this app's
        // package>/files/apk/com.a.apk.
        String savePath = saveLocation == Const.EXTERNAL_DEVICE_FLAG ?
            StorageUtil.getExternalStoragePath(context) : StorageUtil.getInternalStoragePath(context);
        return savePath + pkgName + ".apk";
    }
    
    /**
     * 打开APK程序代码
     * 
     * @param context
     * @param packageName
     */
    public static void openApk(Context context, String packageName)
    {
        Intent intent = new Intent();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which leads to the error log below.
        intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else
        {
            MLog.e("mylog", "errr: 在打开应用程序时，没有找到对应应用程序!");
        }
    }
    
    
    /**
     * 卸载apk
     * 
     * @param context
     * @param packageName
     */
    public static void uninstallApk(Context context, String packageName) {  
        // The "package:" URI names the app that ACTION_DELETE targets, and the system then asks
        // the user to confirm the uninstall.
        Uri packageURI = Uri.parse("package:" + packageName);  
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI); 
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);  
    }  

    
    /**
     * 从存储介质中删除本地文件
     * @param pkgName
     * @param context
     */
    public static boolean removePkgFile(String pkgName, Context context, int saveLocation)
    {
        // Returns false both when the file is absent and when deletion fails, so false does not
        // mean the file still exists.
        boolean flag = false;
        String savePath = saveLocation == Const.EXTERNAL_DEVICE_FLAG ? 
            StorageUtil.getExternalStoragePath(context) : StorageUtil.getInternalStoragePath(context);
        
        savePath += pkgName + ".apk";
        File file = new File(savePath);
        if(file != null && file.exists())
        {
            MLog.d(TAG, "删除磁盘中的存储文件:" + pkgName+ " ,saveLocation:" + saveLocation);
            flag = file.delete();
        }
        return flag;
    }
    
    /** 
     * 在缓存介质中创建空文件
     * @return 返回 null，表示创建文件失败
     */
    public static File createPkgFile(String pkgName, int saveLocation, Context context)
    {
        // The location rule matches getFilePath: only EXTERNAL_DEVICE_FLAG selects external
        // storage.
        String savePath = saveLocation == Const.EXTERNAL_DEVICE_FLAG ? 
            StorageUtil.getExternalStoragePath(context) : StorageUtil.getInternalStoragePath(context);
        savePath += pkgName + ".apk";
        File file = null;
        try
        {
            file = new File(savePath);
            File parfile = file.getParentFile();
            // The external apk/ directory may not exist yet. The mkdirs result is ignored, and a
            // parent that still cannot be made causes createNewFile to throw, which returns null.
            if (!parfile.exists())
            {
                parfile.mkdirs();
            }
            // An existing file is left as it is, not truncated, so earlier bytes stay in place.
            if (!file.exists())
            {
                file.createNewFile();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            file = null;
        }
        return file;
    }
    
    
    /** 
     * 判断目录中指定的apk是否已存在，即是否有残留的未下载完毕的apk文件
     * @param pkgName
     */
    public static boolean isAppExit(String pkgName, Context context)
    {
        // Checks only the external path, whatever medium the download was saved to.
        String savePath = StorageUtil.getExternalStoragePath(context);
        savePath += pkgName + ".apk";
        File apk = new File(savePath);
        // length() is 0 for a missing file, so the log shows 0 in that case.
        MLog.d("未下载完毕文件的大小: pkgName=" + pkgName + " ,size=" + apk.length());
        return (apk != null && apk.exists()) ? true : false;
    }
    
    /** 
     * 获取指定应用程序在设备中的apk文件
     * @param context
     * @param pkgName
     * @param saveLocation
     * @return
     */
    public static File getApkFile(Context context, String pkgName, int saveLocation)
    {
        // Returns the File without checking that it exists. getDeviceFile does that check.
        String path = saveLocation == Const.EXTERNAL_DEVICE_FLAG ?
            StorageUtil.getExternalStoragePath(context) : StorageUtil.getInternalStoragePath(context);
        path += pkgName + ".apk";
        File apkFile = new File(path);
        return apkFile;
    }
    
    
    /** 
     * 判断指定应用程序是否在设备目录中
     * @param pkgName
     * @param context
     * @param apkBytes
     */
    public static AppBean getAppInDevice(Context context, String pkgName, long apkBytes)
    {
        //下载记录所在的存储介质：外部存储可用且有其记录时为外部存储，否则为内置存储
        int saveLocation = getStorageState() && getAppInDb(context, pkgName, Const.EXTERNAL_DEVICE_FLAG) != null ? Const.EXTERNAL_DEVICE_FLAG : Const.INTERNAL_DEVICE_FLAG;
        //1、先查询数据库中是否存在下载记录
        AppBean app = getAppInDb(context, pkgName, saveLocation);
        //2、如果数据库中存在下载记录，再判断应用是否下载完毕
        if(app != null)
        {
            //3、设备中的文件
            app = getDeviceFile(context, pkgName, saveLocation, app);
        }
        // Returns null when there is no record for the chosen medium or when its file is gone.
        // Otherwise the record comes back with size, location, status and result filled in by
        // getDeviceFile.
        return app;
    }
    


    /**
     * 获取设备文件
     * @param context
     * @param pkgName
     * @param saveLocation
     * @param app
     * @return
     */
    private static AppBean getDeviceFile(Context context, String pkgName, int saveLocation, AppBean app)
    {
        // A record whose file is missing yields null, so callers treat it as not downloaded.
        File file = getApkFile(context, pkgName, saveLocation);
        if (isExistFile(file))
        {
            //添加文件大小
            app.setDownloadedBytes(file.length());
            // saveLocation is set before the oversize branch because removePkgFile reads it back
            // from the bean.
            app.setSaveLocation(saveLocation);
            
            //如果是下载完毕
            if(app.isDlSuccess())
            {
                app.setStatus(AppBean.Status.FINISHED);
                app.setResult(AppBean.Result.INSTALL);
                app.setStrStatus(context.getString(R.string.download_success_str));
                // A completed download is also registered with DownloadTaskMgr's list of finished
                // apps.
                DownloadTaskMgr.getInstance().addOverDlApp(app);
            }
            else
            {
                //本地文件比数据库记录大，表示下载出现异常
                if(app.getDownloadedBytes()>app.getApkBytes())
                {
                    MLog.d("删除磁盘中的损坏文件 downloadBytes=" + app.getDownloadedBytes() + " ,apkBytes=" + app.getApkBytes());
                    StorageUtil.removePkgFile(app.getPkgName(),context,app.getSaveLocation());
                    app.setResult(AppBean.Result.DOWNLOAD);
                }
                else
                {
                    app.setStrStatus(context.getString(R.string.yet_pause_str));
                    app.setStatus(AppBean.Status.FINISHED);
                    app.setResult(AppBean.Result.PAUSE);
                }
            }
        }
        else
        {
            app = null;
        }
        return app;
    }

    /**
     * 在数据库中获取app
     * @param context
     * @param pkgName
     * @param saveLocation
     * @return
     */
    public static AppBean getAppInDb(Context context, String pkgName, int saveLocation)
    {
        // The returned list is expected to be non-null. The first record matching both package and
        // medium wins, and later duplicates are ignored.
        List<AppBean> dbApps = DownloadTaskMgr.getInstance().getDBRecordByPkgName(context, pkgName);
        
        int count = dbApps.size();
        for (int i = 0; i < count; i++)
        {
            AppBean temp = dbApps.get(i);
            if(pkgName.equals(temp.getPkgName()) && temp.getSaveLocation() == saveLocation)
            {
                return temp;
            }
        }
        return null;
    }
    
    
    /**
     * 判断应用是否已安装
     * 
     * @param pkgName
     * @return
     */
    public static boolean isAppInstall(String pkgName, Context context)
    {
        boolean isExist = false;
        try
        {
            // getPackageInfo throws NameNotFoundException for packages that are not installed, and
            // that exception is the false path.
            PackageInfo pckInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (pckInfo != null)
            {
                isExist = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            isExist = false;
        }
        return isExist;
    }
    
    
    /**
     * 获取外部存储路径
     * @return /mnt/sdcard/Android/data/<包名>/files/apk/
     */
    public static String getExternalStoragePath(Context context)
    {
        // The path ends with a separator so callers can append "<pkg>.apk" directly. It lies in
        // this app's own directory on the external volume.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android"
            + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "files"
            + File.separator + "apk" + File.separator;
        return path;
    }
    
    
    /**
     * 内置存储路径
     * @return /data/data/<包名>/files/
     */
    public static String getInternalStoragePath(Context context)
    {
        // The trailing separator has the same purpose as in getExternalStoragePath.
        String path = context.getFilesDir().getAbsolutePath() + File.separator;
        return path;
    }
    
    /**
     * 获取指定存取介质的剩余可用空间
     * @param flag
     * @return 默认以兆为单位
     */
    public static float getMemorySize(int flag)
    {
        File path;
        if (flag == Const.EXTERNAL_DEVICE_FLAG)
        {
            path = Environment.getExternalStorageDirectory();
        }
        else
            path = Environment.getDataDirectory();
        // StatFs reports on the filesystem holding the chosen root: external storage or the /data
        // partition.
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        
        // availableBlocks counts blocks usable by apps. For example, 25,600 blocks of 4,096 bytes
        // give 104,857,600 bytes, or 100.0 MB.
        return (availableBlocks * blockSize) * 1.0f / (1024 * 1024);
    }
    
    
    
    
    /**
     * 指定存储介质的剩余空间是否足够
     * @param sizeMb 文件的大小，以兆为单位
     * @return　True 表示存储可用，False 表示不可用
     */
    public static boolean isAvaiableSpace(int flag, float sizeMb)
    {
        float availableSpare = getMemorySize(flag);
        // The comparison is strict, so free space exactly equal to the requirement counts as not
        // enough.
        if (availableSpare > sizeMb)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * 判断指定存储介质剩余空间是否足够存储文件。这里是对已下载的存储文件的累积判断，存储空间必须大于全部文件大小
     * @param flag
     * @param sizeByte 以字节为单位
     * @return
     */
    private static boolean hasEnoughMemory(int flag, long sizeByte)
    {
        // The requirement is cumulative: the total from getAllDlAppMemory, added to as megabytes,
        // plus this file is checked against the single medium named by flag.
        boolean hasSpace = false;
        //获取当前已下载的所有文件大小
        float all = DownloadTaskMgr.getInstance().getAllDlAppMemory();
        //将当前文件大小转换为Mb，并与已下载文件的大小累加
        float sizeMb = (float) (sizeByte * 1.0 / (1024 * 1024));
        // For example, sizeByte 52,428,800 is 50 MB, and with 30 already recorded the medium must
        // have more than 80 MB free.
        all += sizeMb;
        hasSpace = isAvaiableSpace(flag, all);
        return hasSpace;
    }
    
    /** 
     * 获取应用对应的action：可更新、已安装或需下载
     * @return
     */
    public static ApplicationRet.Application.Action getAppState(Context context, String pkgName)
    {
        // DOWNLOAD is the default. An available update takes precedence over installed, so an
        // installed app with an update reports UPDATE, not OPEN.
        ApplicationRet.Application.Action action = ApplicationRet.Application.Action.DOWNLOAD;
        if(AppUpdateMgr.getInstance().isUpdate(pkgName))
        {
            action = ApplicationRet.Application.Action.UPDATE;
        }
        else if(StorageUtil.isAppInstall(pkgName, context))
        {
            action = ApplicationRet.Application.Action.OPEN;
        }
        return action;
    }

    
    /**
     * Lists download records that still have APK files on disk. Only one directory is scanned:
     * external when mounted, otherwise internal, so files on the other medium are not listed.
     */
    public static ArrayList<AppBean> getDownloadedApps(Context context)
    {
        ArrayList<AppBean> downloadList = new ArrayList<AppBean>();
        
        // The initial values are always replaced by one of the two branches below.
        int saveLocation = 0;
        String storagePath = "";
        String pkgName = "";
        if (getStorageState()) // sdcard存在就从sdcard中搜索包名
        {
            saveLocation = Const.EXTERNAL_DEVICE_FLAG;
            storagePath = StorageUtil.getExternalStoragePath(context);
        } else
        // sdcard不存在就从手机内存中搜索
        {
            saveLocation = Const.INTERNAL_DEVICE_FLAG;
            storagePath = StorageUtil.getInternalStoragePath(context);
        }
        //数据库中获取已下载完毕但未安装的数据
        ArrayList<AppBean> dbAppList = DownloadTaskMgr.getInstance().getDBRecord(context);
        // With no records nothing can match, so the directory is not read at all.
        if (dbAppList == null || dbAppList.size() <= 0)
        {
            return downloadList;
        }
        File file = new File(storagePath);
        // listFiles returns null when the directory does not exist or cannot be read.
        File[] files = file.listFiles();
        if (files == null)
        {
            return downloadList;
        }
        
        for (File f : files)
        {
            String fileName = f.getName();
            boolean isFile = f.isFile();
            boolean isApk = fileName.endsWith(".apk");
            String createDate = "0";
            if (isFile && isApk)
            {
                // The package name is the file name up to its last dot, so "com.a.b.apk" gives
                // "com.a.b".
                pkgName = fileName.substring(0, fileName.lastIndexOf("."));
                
                // 判断是否是在下载的apk
                boolean isInDownLoading = DownloadTaskMgr.getInstance().isInDownload(pkgName);
                // Files of downloads still in progress are skipped so partial data is not shown as
                // a finished or paused item.
                if (isInDownLoading)
                {
                    MLog.d("mylog", "存储目录中有未下载完毕的apk: " + pkgName);
                    continue;
                }
                
                //如果本地apk文件在数据库中获取不到数据，则认为是损坏文件，不加载到UI上
                AppBean dbBean = getAppInDB(dbAppList, pkgName);
                if (dbBean != null)
                {
                    AppBean app = getDeviceFile(context, pkgName, saveLocation, dbBean);
                    if (app != null)
                    {
                        // An INSTALL result means the download is complete, so the bean is rebuilt
                        // by parsing the APK itself to take its icon and label. Other results are
                        // wrapped in a DownloadAppBean.
                        if (app.getResult() == AppBean.Result.INSTALL)
                        {
                            app = getApkFileInfo(context, f.getAbsolutePath());
                        }
                        else
                        {
                            app = new DownloadAppBean(app, context);
                        }
                        // apk文件无法解析时跳过
                        if (app == null)
                        {
                            continue;
                        }
                        // These are set after the rebuild because a bean from getApkFileInfo
                        // carries no location, size or date.
                        app.setSaveLocation(saveLocation);
                        app.setDownloadedBytes(f.length());
                        // The last-modified time in milliseconds, as text, is the sort key used by
                        // sorList.
                        createDate = Long.toString(f.lastModified());
                        app.setFileCreateData(createDate);
                        downloadList.add(app);
                    }
                }
            }
        }
        
        if (downloadList.size() > 0)
        {
            //按照下载时间顺序排列
            downloadList = sorList(downloadList);
        }
        return downloadList;
    }

    /**
     * Sorts in place in descending key order, so the newest file comes first. Strings compare
     * character by character, so this matches time order only while both values have the same
     * number of digits. A null element compares equal to everything.
     */
    public static ArrayList<AppBean> sorList(ArrayList<AppBean> downloadList)
    {
        Comparator<AppBean> comparator = new Comparator<AppBean>()
        {
            @Override
            public int compare(AppBean lhs, AppBean rhs)
            {
                if (lhs != null && rhs != null)
                {
                    return rhs.getFileCreateData().compareTo(lhs.getFileCreateData());
                }
                else
                {
                    return 0;
                }
                
            }
        };
        Collections.sort(downloadList, comparator);
        return downloadList;
    }

    /**
     * Returns the first non-null record with the same package name on any medium, or null.
     */
    private static AppBean getAppInDB(ArrayList<AppBean> dbAppList, String pkgName)
    {
        int count = dbAppList.size();
        for (int i = 0; i < count; i++)
        {
            AppBean temp = dbAppList.get(i);
            if (temp != null)
            {
                if (pkgName.equals(temp.getPkgName()))
                {
                    return temp;
                }
            }
        }
        return null;
    }
    private static boolean isExistFile(File file)
    {
        return (file != null && file.exists()) ? true : false;
    }
    /**
     * 获取apk文件信息
     *
     * @param context
     * @param apkPath
     *          apk文件绝对路径
     * @return
     */
    public static AppBean getApkFileInfo(Context context, String apkPath)
    {
        // Reads an APK that is not installed through the hidden PackageParser and AssetManager
        // classes via reflection. Any missing class, method or field, or any parse failure, throws
        // and is turned into null by the catch below.
        AppBean appInfoData = null;
        File apkFile = new File(apkPath);
        // The extension check ignores case, so ".APK" is accepted too.
        if (!apkFile.exists() || !apkPath.toLowerCase().endsWith(".apk"))
        {
            return null;
        }

        String PATH_PackageParser = "android.content.pm.PackageParser";
        String PATH_AssetManager = "android.content.res.AssetManager";
        try
        {
            // 反射得到pkgParserCls对象并实例化,有参数
            Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
            Class<?>[] typeArgs = new Class<?>[1];
            typeArgs[0] = String.class;
            Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);
            Object[] valueArgs = new Object[1];
            valueArgs[0] = apkPath;
            // This uses the PackageParser constructor that takes the archive path.
            Object pkgParser = pkgParserCt.newInstance(valueArgs);

            // 这个是与显示有关的, 里面涉及到一些像素显示等等, 我们使用默认的情况
            DisplayMetrics metrics = new DisplayMetrics();
            // Default metrics are enough because only manifest data and resource ids are read
            // here.
            metrics.setToDefaults();

            // 调用 pkgParser 类中的 parsePackage 方法
            typeArgs = new Class<?>[4];
            typeArgs[0] = File.class;
            typeArgs[1] = String.class;
            typeArgs[2] = DisplayMetrics.class;
            typeArgs[3] = int.class;
            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);

            valueArgs = new Object[4];
            valueArgs[0] = new File(apkPath);
            valueArgs[1] = apkPath;
            valueArgs[2] = metrics;
            // The last argument, 0, passes no parse flags.
            valueArgs[3] = 0;

            Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);

            // --------------------application属性
            if (pkgParserPkg == null)
            {
                return null;
            }
            // applicationInfo on the parsed package holds the icon and label resource ids and the
            // package name.
            Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");

            if (appInfoFld.get(pkgParserPkg) == null)
            {
                return null;
            }
            ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);

            // 通过AssetManager加载apk中的资源
            Class<?> assetMagCls = Class.forName(PATH_AssetManager);
            // A fresh AssetManager given the APK path through addAssetPath lets the APK's own
            // resources be resolved, since the package is not installed.
            Object assetMag = assetMagCls.newInstance();

            typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
            valueArgs = new Object[1];
            valueArgs[0] = apkPath;
            assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);

            Resources res = context.getResources();
            typeArgs = new Class[3];
            typeArgs[0] = assetMag.getClass();
            typeArgs[1] = res.getDisplayMetrics().getClass();
            typeArgs[2] = res.getConfiguration().getClass();
            // The Resources object uses this app's display metrics and configuration, so drawables
            // and strings resolve for the current screen and locale.
            Constructor<Resources> resCt = Resources.class.getConstructor(typeArgs);
            valueArgs = new Object[3];
            valueArgs[0] = assetMag;
            valueArgs[1] = res.getDisplayMetrics();
            valueArgs[2] = res.getConfiguration();
            Resources res1 = resCt.newInstance(valueArgs);

            // 获取apk图标icon
            PackageManager pm = context.getPackageManager();
            appInfoData = new AppBean();
            if (info != null)
            {
                // An icon id of 0 means the manifest names no icon, so no icon is set.
                if (info.icon != 0)
                {
                    Drawable icon = res1.getDrawable(info.icon);
                    appInfoData.setApkIcon(icon);
                }
                // A label resource is read from the APK's own resources. Otherwise loadLabel gives
                // the plain label, and an empty one falls back to the file name without ".apk".
                if (info.labelRes != 0)
                {
                    String name = res1.getText(info.labelRes).toString();
                    appInfoData.setApkTitle(name);
                }
                else
                {
                    String loadLabelName = info.loadLabel(pm).toString();
                    if (loadLabelName == null || "".equals(loadLabelName))
                    {
                        String apkName = apkFile.getName();
                        appInfoData.setApkTitle(apkName.substring(0, apkName.lastIndexOf(".")));
                    }
                    else
                    {
                        appInfoData.setApkTitle(loadLabelName);
                    }
                }
                // The bean is marked as a finished download ready to install, matching what
                // getDeviceFile sets for completed files.
                appInfoData.setPkgName(info.packageName);
                appInfoData.setStatus(AppBean.Status.FINISHED);
                appInfoData.setResult(AppBean.Result.INSTALL);
                appInfoData.setStrStatus(context.getString(R.string.download_success_str));
            }
            else
            {
                appInfoData = null;
            }
        }
        catch (Exception e)
        {
            // Any failure in parsing or loading resources yields null, and getDownloadedApps then
            // skips the file.
            e.printStackTrace();
            appInfoData = null;
        }
        return appInfoData;
    }
}
