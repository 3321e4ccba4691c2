/*
 * Tests the installed-apps list on the main page against Robolectric's package manager: install()
 * puts packages on the device, system() sends package broadcasts, and StoreServer supplies newer
 * versions. The list pages through a view pager. page, item and untilItem find an app's item by
 * its title on the pager's first child and wait for a text in it, since the list fills and changes
 * asynchronously.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.galdarix.tv.vstoresubclient.download.StorageUtil;

/** Job 10: the installed list: open, uninstall, update with its silent install. */
@RunWith(RobolectricTestRunner.class)
public class AppMgrTest extends Screens {
	static final String RADIO = "com.example.radio", PUZZLE = "com.example.puzzlebox"; // free, not on the home tab

	@Test
	public void installedListOpensAndUninstallsTheUsersApps() throws Exception {
		// The settings package goes in with the last flag true and must not show in the list.
		install(RADIO, 4, "v4", false);
		install("com.example.settings", 1, "v1", true);
		MainActivity main = main();
		final ViewGroup list = installedList(main);
		untilText(list, R.id.txtview_app_title, RADIO);
		assertEquals(1, page(list).getChildCount()); // not the system's app, nor this one
		option(list, 0, R.id.btn_open);
		// getNextStartedActivity removes the intent it returns, so each check reads the one
		// started by the button just pressed.
		Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(RADIO, RADIO + ".Main"), open.getComponent());
		option(list, 0, R.id.btn_uninstall);
		Intent delete = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + RADIO, delete.getDataString());
		// Robolectric does not act on the delete intent, so the test removes the package and sends
		// the broadcast itself. With no user apps left, the whole list hides.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(RADIO);
		system(Intent.ACTION_PACKAGE_REMOVED, RADIO);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void updateFromInstalledListInstallsSilently() throws Exception {
		install(RADIO, 1, "v1", false);
		install(PUZZLE, 1, "v1", false);
		final MainActivity main = main();
		final ViewGroup list = installedList(main);
		// Both apps sit at version 1 and the store has newer ones, so the count is 2. The item
		// shows the store's version name, 1.4.
		untilText(main, R.id.txtview_update_num, "2");
		untilText(list, R.id.txtview_app_version, "从 v1 更新到 1.4");
		// the item of the radio: the update downloads and the pm stand-in installs it
		option(list, page(list).indexOfChild(item(list, RADIO)), R.id.btn_update);
		Activity detail = opened(AppDetailActivity.class);
		click(detail, R.id.btn_update_app);
		untilItem(list, RADIO, R.id.txtview_app_state, "正在安装…");
		// Installing version 4 and broadcasting PACKAGE_REPLACED is what the list reacts to,
		// dropping the count to 1.
		install(RADIO, 4, "v4", false);
		system(Intent.ACTION_PACKAGE_REPLACED, RADIO);
		untilText(main, R.id.txtview_update_num, "1");
		until(new Callable<Boolean>() {
			public Boolean call() { // installed: the item can be opened, its state is no longer shown
				return item(list, RADIO).findViewById(R.id.txtview_app_state).getVisibility() == View.GONE;
			}
		});
		// the device's pm refuses the puzzle's APK: failure shown, the installer is asked for that file
		File apk = new File(StorageUtil.getFilePath(main, PUZZLE, 1));
		// The ".broken" file beside the puzzle's APK path is added before its update, and the
		// steps after expect the install to be refused.
		apk.getParentFile().mkdirs();
		new File(apk + ".broken").createNewFile();
		option(list, page(list).indexOfChild(item(list, PUZZLE)), R.id.btn_update);
		detail = opened(AppDetailActivity.class);
		click(detail, R.id.btn_update_app);
		toast("安装失败");
		untilItem(list, PUZZLE, R.id.txtview_app_state, "已下载");
		// After the refused silent install, the detail button offers a manual install. It starts
		// the system installer with ACTION_VIEW, the APK's file URI and the package-archive MIME
		// type.
		untilText(detail, R.id.btn_download_app, "安装");
		click(detail, R.id.btn_download_app);
		Intent installer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// after a restart the downloaded update waits for its install
		untilItem(installedList(main()), PUZZLE, R.id.txtview_app_state, "已下载");
	}

	static ViewGroup page(ViewGroup list) {
		// getChildAt returns null while the pager has no pages, which item checks for.
		return (ViewGroup) ((ViewGroup) list.findViewById(R.id.view_pager)).getChildAt(0);
	}

	static void untilItem(final ViewGroup list, final String title, final int id, final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				View item = item(list, title);
				return item != null && text.equals(text(item, id));
			}
		});
	}

	static ViewGroup item(ViewGroup list, String title) {
		// page(list) is looked up again on each step. The result is null when there is no page or
		// no title matches, and untilItem keeps polling it.
		for (int i = 0; page(list) != null && i < page(list).getChildCount(); i++) {
			if (title.equals(text(page(list).getChildAt(i), R.id.txtview_app_title))) {
				return (ViewGroup) page(list).getChildAt(i);
			}
		}
		return null;
	}
}
