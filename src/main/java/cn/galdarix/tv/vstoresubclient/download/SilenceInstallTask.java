/*
 * Installs a downloaded APK through the shell, on a background thread. The APK path is resolved
 * from the app's package name and save location. The file is made world-readable with chmod 644,
 * and then "pm install -r" runs on it. The last line of pm's merged output decides the outcome:
 * anything but "Success" reports FAIL_SILENCE_INSTALL through app.silenceInstallFail. A successful
 * install leaves the AppBean untouched.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.content.Context;

import cn.galdarix.tv.vstoresubclient.download.AppBean.Result;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class SilenceInstallTask implements Runnable{
	private Context mContext;
	private AppBean app;
	
	public SilenceInstallTask(Context context,AppBean app){
		mContext = context;
		this.app = app;
	}
	
	@Override
	public void run() {
		if(app==null){
			MLog.e("mylog", "执行静默安装操作时，app对象为空");
			return;
		}
		String apkInstallPath = StorageUtil.getFilePath(mContext, app.getPkgName(), app.getSaveLocation());
		// An empty or null path fails at once, without running any process.
		if(apkInstallPath==null||"".equals(apkInstallPath)){
			MLog.e("mylog", "在执行静默安装时，安装路径为空:"+apkInstallPath);
			app.silenceInstallFail(Result.FAIL_SILENCE_INSTALL);
			return;
		}
		MLog.d("mylog", "静默安装路径："+apkInstallPath);
		File filePath = new File(apkInstallPath);
		try {
            // A chmod error is only printed, and the install is still attempted.
            Process chmod = Runtime.getRuntime().exec(new String[] { "chmod", "644", filePath.getPath() });
            chmod.waitFor();
            chmod.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
		// -r reinstalls over an existing copy of the package.
		String cmd[] = { "pm", "install", "-r",apkInstallPath};
		ProcessBuilder processBuilder = new ProcessBuilder(cmd);
		// Merges stderr into stdout, so a pm error message can become the last line that is
		// checked.
		processBuilder.redirectErrorStream(true);
		String returnStr = null;
		Process process = null;
		BufferedReader is = null;
		try {
			process = processBuilder.start();
			is = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String tempStr = null;
			// The output is read to the end before waitFor, and only the final line is kept. The
			// exit code is logged but plays no part in the outcome.
			while ((tempStr = is.readLine()) != null) {  //读取静默安装返回值
				returnStr = tempStr;
			}
			int ret = process.waitFor();
			MLog.d("ret=========" + ret);

		} catch (IOException e) {
			MLog.d("IO异常：" + e.toString());
			e.printStackTrace();
		
		} catch (Exception e) {
			MLog.d("EX异常：" + e.toString());
			e.printStackTrace();
			
		} finally {
			// Runs in finally, so an exception, or a process that never started and left returnStr
			// null, is also reported as a failed install.
			if(returnStr==null||!returnStr.trim().equals("Success")){
				app.silenceInstallFail(Result.FAIL_SILENCE_INSTALL);
				MLog.d("静默安装失败，发送广播");
			}
			try {
				if (is != null) {
					is.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MLog.d("执行静默安装后的返回值："+returnStr);
	}
}
