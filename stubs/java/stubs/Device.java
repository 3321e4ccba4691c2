/*
 * Stand-in for the device's system side that Robolectric, the app's host here, leaves to its host
 * (../shared/GUIDE.md): grants the permissions the manifest asks, mounts the storage with free space,
 * runs DownloadService for the intents the app starts, and lets the main thread's work run.
 * Used by the tests and the start example, with the store stand-in StoreServer.
 */
package stubs;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.galdarix.tv.vstoresubclient.download.DownloadService;

public class Device {
	private static ServiceController<DownloadService> service;

	/** Starts the store stand-in and makes the device ready for the app. */
	public static void start() throws Exception {
		StoreServer.start();
		service = null;
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
	}

	/** Runs DownloadService for each intent the app has started, as Android would; the exit action ends the process, so it is left. */
	public static void runServices() {
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (DownloadService.EXIT_APPLICATION.equals(intent.getAction())) {
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(DownloadService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Lets the main thread and the services run until done answers true (15 s at most). */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 750; i++) {
			runServices();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
