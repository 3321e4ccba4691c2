/*
 * Runs the shared main screen for this TV model. Before the inherited setup runs, it rewrites the
 * download service's static action strings to names under this package. It also reports that no
 * guide page should be shown.
 */
package cn.galdarix.haier.tv6a600.vstoresubclient;

import android.os.Bundle;

import cn.galdarix.haier.tva800.vstoresubclient.MainActivity;
import cn.galdarix.tv.vstoresubclient.download.DownloadService;

public class Main6A600Activity extends MainActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate so that any download intent built during the inherited
		// setup already carries the new action names.
		resetDownloadServiceName();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean showGuidePage() {
		return false;
	}
	private void resetDownloadServiceName(){
		DownloadService.INIT_DOWNLOAD_DATA_ACTION = "cn.galdarix.haier.tv6a600.vstoresubclient.init_download_data_action";
		DownloadService.START_DOWNLOAD_ACTION = "cn.galdarix.haier.tv6a600.vstoresubclient.start_download_action";
		DownloadService.PAUSE_DOWNLOAD_ACTION = "cn.galdarix.haier.tv6a600.vstoresubclient.pause_download_action";
		DownloadService.CANCEL_DOWNLOAD_ACTION = "cn.galdarix.haier.tv6a600.vstoresubclient.cancel_download_action";
		DownloadService.EXIT_APPLICATION = "cn.galdarix.haier.tv6a600.vstoresubclient.exit_application";
	}


}
