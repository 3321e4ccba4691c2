/*
 * Holds one application's download record: package and display data, byte counts, price and order
 * fields, and a Status/Result pair that together describe where the download stands. State methods
 * such as ready, waiting, addDownloadedBytes, pause, success and cancel set that pair and then
 * push the bean to its DownloadObserver. The guarded methods do nothing once status is FINISHED,
 * while ready, fail and silenceInstallFail still apply. The class is Serializable with the icon
 * transient, and its copy constructors serve in-memory and stored use. AppBean2ApplicationState
 * maps the pair onto ApplicationRet.Application.Action values.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.graphics.drawable.Drawable;

import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.io.Serializable;

public class AppBean implements Serializable {
	private static final long serialVersionUID = -5754032076231900745L;
	/**
	 * Progress phase; FINISHED is the terminal phase that blocks the guarded transitions, and why
	 * it finished is kept in result.
	 */
	public enum Status {
		/*
		 * 初始状态, PENDING状态, WATING状态, RUNNING状态, FINISHED状态。
		 */
		START,

		PENDING,

		WAITING,

		RUNNING,

		FINISHED
	};

	/**
	 * Outcome or last requested action, always read together with status, e.g. FINISHED with PAUSE
	 * means paused rather than done.
	 */
	public enum Result {
		/*
		 * 新添加的下载项, 下载, 下载成功, 下载取消, 下载暂停, 下载更新,
		 * 打开, 安装, 静默安装, 静默安装失败, 设备不支持,
		 * 连接服务器失败, SD卡未挂载, 文件写入失败, 文件写入或服务器连接失败
		 */
		ADD_DOWNLOAD_ITEM,

		DOWNLOAD,

		SUCCESS,

		CANCEL,

		PAUSE,

		UPDATE,

		OPEN,

		INSTALL,

		SILENCEINSTALL,

		FAIL_SILENCE_INSTALL,

		FAIL_DEVICE_UPSUPPORT,

		FAIL_CONNECT_TO_SERVER,

		FAIL_SD_UNMOUNT,

		FAIL_FILE_WRITE,

		FAIL_FILE_WRITE_OR_SERVER_CONNECT

	};

	protected String pkgName;

	protected String apkTitle;

	protected String strStatus;
	
	protected transient Drawable apkIcon; // Drawable不可序列化，序列化时不保存图标

	protected String apkIconUrl;

	protected long apkBytes; // 如果服务器不给保存0
	
	protected long downloadedBytes; // 下载了的字节数，在下载后记录

	/**
	 * Counts addDownloadedBytes calls so the observer is told only on every 50th call; the copy
	 * constructors carry it over, so the throttling continues on the copy.
	 */
	protected int addDownloadedBytesTimes;
		
	protected String curVersion; 		//当前版本号
     
	protected String updateVersion;		//可升版本号
	
	protected String fileCreateData;
	
	protected String orderNo;
	
	protected int priceType;
	
	private int apkCorner;
	
	private float price;
	
	protected boolean bought;
	
	protected String downloadPct;
	
	/**
	 * New beans start as PENDING, not START; ready() moves them to START.
	 */
	protected Status status = Status.PENDING;

	protected Result result;

	protected int saveLocation;
	
	/**
	 * Percentage set only through setDownloadPercent, separate from the value getDownloadedPercent
	 * computes from the byte counts.
	 */
	private int downloadPercent;

    /**
     * Receives notifyUpdate(this) after each guarded state change.
     */
    protected DownloadObserver observer;

	public AppBean() {

	}

	/**
	 * 根据已有对象复制属性生成一个新对象
	 * */
	public AppBean(AppBean app) {
		// Shares the same icon Drawable and observer as the source, so the copy reports to the
		// same observer; downloadPercent is taken from the source's computed byte percentage, not
		// its stored one.
		pkgName = app.getPkgName();
		apkTitle = app.getApkTitle();
		apkIcon = app.getApkIcon();
		apkIconUrl = app.getApkIconUrl();
		curVersion = app.getCurVersion();
		updateVersion = app.getUpdateVersion();
		apkBytes = app.getApkBytes();
		downloadedBytes = app.getDownloadedBytes();
		addDownloadedBytesTimes = app.getAddDownloadedBytesTimes();
		bought = app.isBought();
		priceType = app.priceType;
		status = app.getStatus();
		result = app.getResult();
		strStatus = app.getStrStatus();
		saveLocation = app.getSaveLocation();
		orderNo = app.getOrderNo();
		price = app.getPrice();
		apkCorner = app.getApkCorner();
		fileCreateData = app.getFileCreateData();
		setDownloadPercent(app.getDownloadedPercent());
		downloadPct = app.getDownloadPct();
		observer = app.getObserver();
		MLog.d("副本值:" + toString());
	}
	
	/**
	 * 创建一个可序列化本地存储的对象
	 */
	public AppBean(AppBean app, boolean isCanSer) {
		// Leaves out icon, observer, orderNo, price, apkCorner and fileCreateData, so this copy
		// has no observer and its state changes only log an error.
		pkgName = app.getPkgName();
		apkTitle = app.getApkTitle();
		apkIconUrl = app.getApkIconUrl();
		curVersion = app.getCurVersion();
		updateVersion = app.getUpdateVersion();
		apkBytes = app.getApkBytes();
		bought = app.isBought();
		priceType = app.priceType;
		downloadedBytes = app.getDownloadedBytes();
		addDownloadedBytesTimes = app.getAddDownloadedBytesTimes();
		status = app.getStatus();
		result = app.getResult();
		strStatus = app.getStrStatus();
		saveLocation = app.getSaveLocation();
		setDownloadPercent(app.getDownloadedPercent());
		downloadPct = app.getDownloadPct();
		MLog.d("副本值:" + toString());
	}

	/**
	 * 首先传入包名和应用名
	 * 
	 * @param pkgName
	 * @param apkTitle
	 */
	public AppBean(String pkgName, String apkTitle) {
		this.pkgName = pkgName;
		this.apkTitle = apkTitle;
	}

	/**
	 * 复制另一个对象的属性
	 */
	public void obj2Serializable(AppBean app) {
		// Copies most fields onto this existing bean in place, including the icon, but leaves
		// orderNo, price, apkCorner, fileCreateData, downloadPercent and the observer unchanged.
		pkgName = app.getPkgName();
		apkTitle = app.getApkTitle();
		apkIcon = app.getApkIcon();
		apkIconUrl = app.getApkIconUrl();
		curVersion = app.getCurVersion();
		bought = app.isBought();
		priceType = app.priceType;
		updateVersion = app.getUpdateVersion();
		apkBytes = app.getApkBytes();
		downloadedBytes = app.getDownloadedBytes();
		addDownloadedBytesTimes = app.getAddDownloadedBytesTimes();
		status = app.getStatus();
		result = app.getResult();
		strStatus = app.getStrStatus();
		downloadPct = app.getDownloadPct();
		saveLocation = app.getSaveLocation();
	}

	public Status getStatus() {
		return status;
	}

	public Result getResult() {
		return result;
	}

	public void startSilenceInstall() {
		// Skipped once FINISHED, so a cancelled or paused download is not turned into an install.
		if (modifiable()) {
			MLog.d("应用[" + getApkTitle() + "]下载完毕，开始执行静默安装操作");
			status = Status.FINISHED;
			result = Result.SILENCEINSTALL;
			notifyObserver();
		}
	}

	public void ready() {
		MLog.d("应用[" + getApkTitle() + "]开始准备下载");
		// No modifiable() check, so this also restarts a FINISHED bean, e.g. after PAUSE or a
		// failure.
		status = Status.START;
		result = Result.ADD_DOWNLOAD_ITEM;
		notifyObserver();
	}

	public void continueDownload() {

		// Resets to PENDING without notifying the observer.
		status = Status.PENDING;
		result = Result.ADD_DOWNLOAD_ITEM;
	}

	public void waitState() {
		// Same state as waiting(), but it also applies after FINISHED and notifies nobody.
		status = Status.WAITING;
		result = Result.ADD_DOWNLOAD_ITEM;
	}

	public void waiting() {
		if (modifiable()) {
			MLog.d("下载队列已满, [" + getApkTitle() + "]排队等待中");
			status = Status.WAITING;
			result = Result.ADD_DOWNLOAD_ITEM;
			notifyObserver();
		}
	}

	public void pause() {
		if (modifiable()) {
			MLog.d("暂停[" + getApkTitle() + "]下载任务");
			status = Status.FINISHED;
			result = Result.PAUSE;
			notifyObserver();
		}
	}

	public void cancel() {
		// A paused bean is already FINISHED, so the extra PAUSE check is what lets a paused
		// download still be cancelled.
		if (result == Result.PAUSE || modifiable()) {
			MLog.d("取消[" + getApkTitle() + "]下载任务");
			status = Status.FINISHED;
			result = Result.CANCEL;
			notifyObserver();
		}
	}

	public void success() {
		if (modifiable()) {
			MLog.d("应用[" + getApkTitle() + "]下载成功");
			result = Result.SUCCESS;
			status = Status.FINISHED;
			notifyObserver();
		}
	}

	public void fail(Result fail) {

		MLog.d("应用[" + getApkTitle() + "]下载失败:" + fail);
		// No modifiable() check, so a failure overwrites any earlier outcome, even SUCCESS or
		// CANCEL.
		result = fail;
		status = Status.FINISHED;
		notifyObserver();
	}

	public void silenceInstallFail(Result fail) {

		MLog.d("应用[" + getApkTitle() + "]静默安装失败:" + fail);
		// Like fail, this applies in any state and overwrites the previous result.
		result = fail;
		status = Status.FINISHED;
		notifyObserver();
	}

	public void addDownloadedBytes(int addBytes) {
		if (modifiable()) {
			// Bytes are added only while not FINISHED, so chunks arriving after pause or cancel
			// are dropped; each accepted chunk forces status to RUNNING.
			downloadedBytes += addBytes;
			status = Status.RUNNING;
			// Post-increment tests the old count: from a counter of 0, calls 1, 51, 101 and so on
			// notify, and the rest only add bytes.
			if (addDownloadedBytesTimes++ % 50 == 0) {
				notifyObserver();
			}
		}
	}

	public int getDownloadedPercent() {
		int percent = 0;

		if (apkBytes > 0) {
			// Multiplies before dividing to keep integer precision, e.g. 500 of 2000 bytes gives
			// 50000 / 2000 = 25; the result stays 0 while the size is unknown (0).
			percent = (int) (downloadedBytes * 100 / apkBytes);
		}
		return percent;
	}

	public int getIntDownloadPercent() {
		return downloadPercent;
	}
	
	public void setDownloadPercent(int downloadPercent) {
		this.downloadPercent = downloadPercent;
	}
	
	private boolean modifiable() {
		return Status.FINISHED != status;
	}

	/**
	 * The observer is called synchronously on the caller's thread; with no observer the change is
	 * only logged.
	 */
	private void notifyObserver() {
		if (observer != null) {
			observer.notifyUpdate(this);
		} else {
			MLog.e("mylog", "监控下载对象状态变化时,observer对象为空");
		}
	}

	public void setObserver(DownloadObserver obs) {
		observer = obs;
	}

	public String getCurVersion() {
		return curVersion;
	}

	public void setCurVersion(String curVersion) {
		this.curVersion = curVersion;
	}

	public String getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(String updateVersion) {
		this.updateVersion = updateVersion;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getApkTitle() {
		return apkTitle;
	}

	public void setApkTitle(String apkTitle) {
		this.apkTitle = apkTitle;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public int getAddDownloadedBytesTimes() {
		return addDownloadedBytesTimes;
	}

	public void setAddDownloadedBytesTimes(int addDownloadedBytesTimes) {
		this.addDownloadedBytesTimes = addDownloadedBytesTimes;
	}

	public void setApkBytes(long apkSize) {
		this.apkBytes = apkSize;
	}

	public long getApkBytes() {
		return apkBytes;
	}

	public boolean isDlSuccess() {
		// Compares the counts exactly, so a bean whose size is 0 with nothing downloaded also
		// counts as successful.
		return downloadedBytes == apkBytes ? true : false;
	}

	public DownloadObserver getObserver() {
		return observer;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	public void setResult(Result result) {
		this.result = result;
	}
	public Drawable getApkIcon() {
		return apkIcon;
	}
	public void setApkIcon(Drawable apkIcon) {
		this.apkIcon = apkIcon;
	}
	public int getApkCorner() {
		return apkCorner;
	}
	public void setApkCorner(int apkCorner) {
		this.apkCorner = apkCorner;
	}
	public String getApkIconUrl() {
		return apkIconUrl;
	}
	public void setApkIconUrl(String apkIconUrl) {
		this.apkIconUrl = apkIconUrl;
	}
	public int getSaveLocation() {
		return saveLocation;
	}
	public void setSaveLocation(int saveLocation) {
		this.saveLocation = saveLocation;
	}
	public String getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	public String getStrStatus() {
		// WAITING, and a PAUSE or FAIL_CONNECT_TO_SERVER result, overwrite the stored label; in
		// every other state the last value set is returned.
		if(status == Status.WAITING){
			strStatus = "等待中...";
		}
		else if(result == Result.PAUSE || result == Result.FAIL_CONNECT_TO_SERVER){
			strStatus = "已暂停";
		}
		return strStatus;
	}
	public void setStrStatus(String strStatus) {
		this.strStatus = strStatus;
	}
	public String getDownloadPct() {
		// Rebuilt from the stored downloadPercent on each call, e.g. 25 becomes "25%".
		downloadPct = getIntDownloadPercent()+"%";
		return downloadPct;
	}
	public String getFileCreateData() {
		return fileCreateData;
	}
	public void setFileCreateData(String fileCreateData) {
		this.fileCreateData = fileCreateData;
	}
	public int getPriceType() {
		return priceType;
	}
	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public boolean isBought() {
		return bought;
	}
	public void setBought(boolean bought) {
		this.bought = bought;
	}
	public ApplicationRet.Application.Action AppBean2ApplicationState(){
		ApplicationRet.Application.Action action = null;
		MLog.d("转换状态时的当前数据:" +"state=" + status + " result=" + result);
		// START, PENDING and RUNNING all map to DOWNLOADING. FINISHED maps to PAUSE only when
		// paused and otherwise falls through to DOWNLOAD, so success, cancel and failures all show
		// DOWNLOAD again.
		switch (status) {
		case START:
		case PENDING:	
		case RUNNING:
			action = ApplicationRet.Application.Action.DOWNLOADING;
			break;

		case WAITING:
			action = ApplicationRet.Application.Action.WAITING;
			break;
			
		case FINISHED:
			if(result == Result.PAUSE){
				action = ApplicationRet.Application.Action.PAUSE;
				break;
			}
		default:
			action = ApplicationRet.Application.Action.DOWNLOAD;
			break;
		}
		return action;
	}
	@Override
	public String toString() {
		// Price, order number, icon and percent fields are not included.
		return    "pkgName:"   + pkgName + " ," 
				+ "pkgTitle:"  + apkTitle + " ," 
				+ "status:"    + status + " ,"
				+ "result:"	   + result + " ,"
				+ "strStatus:" + strStatus + " ,"
				+ "totalSize:" + apkBytes + " ," 
				+ "downloadSize:" + downloadedBytes + " ," 
				+ "curVersion: " + curVersion + " ," 
				+ "updateVersion: " + updateVersion + " ,"
				+ "saveLocation:" + saveLocation
				;
	}
	
}
