/*
 * Downloads one apk on its own thread into the file StorageUtil gives, resuming from the bytes
 * already on disk with an HTTP Range header. It reports ready, progress and the final result
 * through the AppBean. pause, cancel and destory may be called from another thread: each sets the
 * volatile stop flag and aborts the request held in the volatile field, which ends the read loop.
 * Once stop is set, fail reports nothing and run returns before success, so the bean's own pause
 * or cancel is the last state it gets.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.content.Context;

import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.config.ConfigurationFactory;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Result;
import cn.galdarix.tv.vstoresubclient.utils.Const;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 下载一个应用（包名为本客户端时下载客户端自身）的apk文件的线程。
 * 从磁盘上已下载的部分继续下载（HTTP Range），通过AppBean报告进度、暂停、取消与结果。
 */
public class DownloadAppTask extends Thread {
	private static final String TAG = "DownloadAppTask";
	private Context context;
	private AppBean app;
	/** 暂停、取消或销毁后为true，下载线程随即结束，不再报告结果 */
	private volatile boolean stop;
	private volatile HttpRequestBase request;

	public DownloadAppTask(Context context, AppBean app) {
		this.context = context;
		this.app = app;
	}

	public AppBean getApp() {
		return app;
	}

	/**
	 * run never deletes the file, so a task started later for the same app continues from its
	 * length.
	 */
	public void pause() {
		stopDownload();
		app.pause();
	}

	/**
	 * join waits at most the API timeout; after that app.cancel runs even if the thread is still
	 * alive.
	 */
	public void cancel() {
		stopDownload();
		try {
			// 等下载线程结束，以免它在文件删除后又建立文件
			join(ConfigurationFactory.getConfig(context).getApiTimeout());
		} catch (InterruptedException e) {
			MLog.e(TAG, e.toString());
		}
		app.cancel();
	}

	/**
	 * 退出应用时结束下载
	 */
	public void destory() {
		stopDownload();
	}

	/**
	 * The field is read once into a local, so a write from the download thread between the null
	 * check and abort cannot lead to a null call.
	 */
	private void stopDownload() {
		stop = true;
		HttpRequestBase req = request;
		if (req != null) {
			req.abort();
		}
	}

	@Override
	public void run() {
		// A task stopped before it ran reports nothing at all, not even ready.
		if (stop) {
			return;
		}
		app.ready();
		String pkgName = app.getPkgName();
		int saveLocation = app.getSaveLocation();
		// Only external storage is checked for being mounted.
		if (saveLocation == Const.EXTERNAL_DEVICE_FLAG && !StorageUtil.getStorageState()) {
			fail(Result.FAIL_SD_UNMOUNT);
			return;
		}
		File file = StorageUtil.createPkgFile(pkgName, saveLocation, context);
		if (file == null) {
			fail(Result.FAIL_FILE_WRITE);
			return;
		}
		// 从已下载的部分继续
		long existing = file.length();
		// Progress starts at the bytes already on disk.
		app.setDownloadedBytes(existing);

		HttpResponse response;
		try {
			AndroidApiService apiService = AndroidApiService.getInstance(context);
			if (context.getPackageName().equals(pkgName)) {
				request = apiService.downloadClient(null);
			} else {
				request = apiService.downloadApp(pkgName, null, null, null,
						UserMgr.getInstance().getAccount(), app.getOrderNo());
			}
			// 文件已完整（或比记录的大小还大）时不续传，整个重新下载
			if (existing > 0 && (existing < app.getApkBytes() || app.getApkBytes() <= 0)) {
				// Example: 1,000 bytes on disk of a 5,000-byte apk sends "bytes=1000-". With 5,000
				// or more on disk, no Range header is sent. When the size is unknown (zero or
				// less), the header is sent whenever any bytes exist.
				request.setHeader("Range", "bytes=" + existing + "-");
			}
			MLog.d(TAG, "开始下载[" + pkgName + "] 已下载:" + existing + " ,总大小:" + app.getApkBytes());
			response = createHttpClient().execute(request);
		} catch (IOException e) {
			MLog.e(TAG, "连接服务器失败:" + e.toString());
			fail(Result.FAIL_CONNECT_TO_SERVER);
			return;
		}

		// 206 means the server honoured the Range and 200 means it sent the whole file. Any other
		// status aborts the request so the connection is released.
		int code = response.getStatusLine().getStatusCode();
		if (code != 200 && code != 206) {
			MLog.e(TAG, "下载[" + pkgName + "]时服务器返回:" + code);
			request.abort();
			fail(Result.FAIL_FILE_WRITE_OR_SERVER_CONNECT);
			return;
		}
		HttpEntity entity = response.getEntity();
		if (code == 200) {
			// 服务器返回整个文件，从头写入
			existing = 0;
			app.setDownloadedBytes(0);
		}
		// A size unknown so far is derived from the body. A 206 carrying 4,000 bytes after 1,000
		// on disk gives 5,000. For a 200, existing is already 0, so it is just the content length.
		if (app.getApkBytes() <= 0 && entity.getContentLength() > 0) {
			app.setApkBytes(existing + entity.getContentLength());
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			try {
				// Appends only for 206. For 200 the file is truncated and rewritten from the
				// start.
				out = new FileOutputStream(file, code == 206);
			} catch (IOException e) {
				fail(Result.FAIL_FILE_WRITE);
				return;
			}
			in = entity.getContent();
			byte[] buffer = new byte[8 * 1024];
			int len;
			// stop is checked before each 8 KB read, so a pause ends the loop after the current
			// chunk.
			while (!stop && (len = in.read(buffer)) != -1) {
				try {
					out.write(buffer, 0, len);
				} catch (IOException e) {
					MLog.e(TAG, "写入文件失败:" + e.toString());
					fail(Result.FAIL_FILE_WRITE);
					return;
				}
				app.addDownloadedBytes(len);
			}
		} catch (IOException e) {
			MLog.e(TAG, "下载中断:" + e.toString());
			fail(Result.FAIL_CONNECT_TO_SERVER);
			return;
		} finally {
			// Runs whether the loop ended normally, by stop, or by an error, so the connection is
			// always released.
			request.abort();
			close(in);
			close(out);
		}
		if (stop) {
			return;
		}
		// Compares the file on disk, which covers resumed and fresh downloads alike. An unknown
		// size skips the check, and a file longer than the size counts as complete.
		if (app.getApkBytes() > 0 && file.length() < app.getApkBytes()) {
			// 服务器提前结束，保留已下载部分以便继续
			MLog.e(TAG, "[" + pkgName + "]下载不完整:" + file.length() + "/" + app.getApkBytes());
			fail(Result.FAIL_CONNECT_TO_SERVER);
			return;
		}
		if (Const.SILENCE_INSTALL_STATE) {
			app.startSilenceInstall();
		} else {
			app.success();
		}
	}

	/**
	 * 报告下载失败；已暂停、取消时不再报告
	 */
	private void fail(Result result) {
		if (!stop) {
			app.fail(result);
		}
	}

	/**
	 * Each call builds a new client that uses the same value for the connect timeout and the
	 * socket read timeout.
	 */
	private DefaultHttpClient createHttpClient() {
		DefaultHttpClient http = new DefaultHttpClient();
		HttpParams params = http.getParams();
		int timeout = ConfigurationFactory.getConfig(context).getApiTimeout();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		return http;
	}

	private void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
