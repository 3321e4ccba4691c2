package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import cn.galdarix.haier.tv6a600.vstoresubclient.Main6A600Activity;
import cn.galdarix.tv.vstoresubclient.component.HorizontalListView;
import cn.galdarix.tv.vstoresubclient.component.MyUpAlertDialog;
import cn.galdarix.tv.vstoresubclient.download.DownloadService;
import cn.galdarix.tv.vstoresubclient.download.DownloadTaskMgr;
import cn.galdarix.tv.vstoresubclient.download.StorageUtil;
import cn.galdarix.tv.vstoresubclient.receiver.StaticInstallReceiver;
import stubs.Device;
import stubs.StoreServer;

/** Jobs 8, 9, 11, 12: download from the detail page, pause, continue, cancel, the download list, self-update, exit. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final String CHESS = "com.example.tvchess"; // free, 1572864 bytes, first on the home tab
	static final String PLAYER = "com.example.tvplayer";

	@Test
	public void downloadFreeAppFromDetailPage() throws Exception {
		MainActivity main = main();
		Activity detail = detail(main, 0);
		assertEquals("Download", text(detail, R.id.btn_download_app));
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "Pause");
		untilProgress(detail.getWindow().getDecorView(), R.id.txtview_dl_progress);
		untilProgress(downloadList(main), R.id.txtview_download_value);
		StoreServer.setDownloadDelay(0);
		// at the end it is installed silently (utils/Const.SILENCE_INSTALL_STATE) by the pm stand-in; the system reports it
		untilText(detail, R.id.txtview_dl_progress, "Installing…");
		assertEquals(1572864, new File(StorageUtil.getFilePath(detail, CHESS, 1)).length());
		install(CHESS, 12, false);
		system(Intent.ACTION_PACKAGE_ADDED, CHESS);
		untilText(detail, R.id.btn_download_app, "Open");
	}

	@Test
	public void pauseThenContinueAfterRestartFromDownloadList() throws Exception {
		final Activity detail = detail(main(), 2); // 影音播放器, free, 2097152 bytes
		final File apk = new File(StorageUtil.getFilePath(detail, PLAYER, 1));
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "Pause");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return apk.length() > 0;
			}
		});
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "Continue");
		long part = apk.length();
		assertTrue(part < 2097152);
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, PLAYER).get(0).getDownloadedBytes() > 0);
		// the app starts again: the download list comes from the database and the part on disk
		final ViewGroup list = downloadList(main());
		untilText(list, R.id.txtview_app_state, "已暂停");
		option(list, 0, R.id.btn_continue);
		StoreServer.setDownloadDelay(0);
		untilText(list, R.id.txtview_app_state, "Installing…");
		assertApk(apk, PLAYER, 2097152);
	}

	@Test
	public void cancelFromDetailPageAndDownloadList() throws Exception {
		MainActivity main = main();
		final Activity detail = detail(main, 0);
		final File apk = new File(StorageUtil.getFilePath(detail, CHESS, 1));
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "Pause");
		click(detail, R.id.btn_cancel_dl_app);
		untilText(detail, R.id.btn_download_app, "Download");
		assertFalse(apk.exists());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).isEmpty());
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "Pause");
		final ViewGroup list = downloadList(main);
		untilText(list, R.id.txtview_app_title, "象棋大师");
		option(list, 0, R.id.btn_pause);
		untilText(detail, R.id.btn_download_app, "Continue");
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "Pause");
		option(list, 0, R.id.btn_cancel);
		untilText(detail, R.id.btn_download_app, "Download");
		assertFalse(apk.exists());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_layer).getVisibility());
	}

	@Test
	public void errorsTheDownloadChecks() throws Exception {
		final Activity detail = detail(main(), 0);
		ConnectivityManager cm = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		click(detail, R.id.btn_download_app);
		assertEquals("No network connection", toast());
		Shadows.shadowOf(cm).setActiveNetworkInfo(network);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		click(detail, R.id.btn_download_app);
		assertEquals("Not enough storage space", toast());
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StoreServer.setDownloadFault("error");
		click(detail, R.id.btn_download_app);
		untilToast("Download failed: could not write the file or the network was lost");
		untilText(detail, R.id.btn_download_app, "Download");
		assertFalse(new File(StorageUtil.getFilePath(detail, CHESS, 1)).exists());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).isEmpty());
		// the card goes between the choice of the storage and the start of the download
		StoreServer.setDownloadFault(null);
		click(detail, R.id.btn_download_app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		untilToast("Download failed: no storage card");
		untilText(detail, R.id.btn_download_app, "Continue");
	}

	@Test
	public void shortReplyIsKeptAsPauseAndWholeReplyRewritesTheFile() throws Exception {
		final Activity detail = detail(main(), 0);
		File apk = new File(StorageUtil.getFilePath(detail, CHESS, 1));
		StoreServer.setDownloadFault("short");
		click(detail, R.id.btn_download_app);
		untilToast("Download failed: could not connect to the server");
		untilText(detail, R.id.btn_download_app, "Continue");
		assertEquals(16384, apk.length());
		assertEquals(1, DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).size());
		StoreServer.setDownloadFault("no-range");
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.txtview_dl_progress, "Installing…");
		assertApk(apk, CHESS, 1572864);
	}

	@Test
	public void main6A600DownloadsThroughItsOwnServiceActions() throws Exception {
		Activity detail = detail(main(Main6A600Activity.class), 0);
		click(detail, R.id.btn_download_app);
		assertEquals("cn.galdarix.haier.tv6a600.vstoresubclient.start_download_action",
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		untilText(detail, R.id.txtview_dl_progress, "Installing…");
		assertEquals(1572864, new File(StorageUtil.getFilePath(detail, CHESS, 1)).length());
	}

	@Test
	public void forcedClientUpdateDownloadsTheClientOrLeavesTheApp() throws Exception {
		StoreServer.start();
		StoreServer.record("client", null).put("force", "1");
		try {
			MainActivity main = main();
			File apk = new File(StorageUtil.getFilePath(main, main.getPackageName(), 1));
			apk.getParentFile().mkdirs();
			new File(apk + ".broken").createNewFile(); // the device's pm refuses it, so the installer is asked
			Dialog update = updateDialog();
			assertEquals(View.GONE, update.findViewById(R.id.date_packer_cancel).getVisibility());
			update.findViewById(R.id.date_packer_set).performClick();
			until(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
					return install != null && "New version downloaded".equals(Shadows.shadowOf(install).getTitle().toString());
				}
			});
			assertEquals(1048576, apk.length());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			Intent installer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals(Uri.fromFile(apk), installer.getData());
			// refused: the app leaves
			main = main();
			updateDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals(DownloadService.EXIT_APPLICATION,
					Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
			assertTrue(main.isFinishing());
		} finally {
			StoreServer.record("client", null).put("force", "0");
		}
	}

	@Test
	public void exitDialogAndShutdownStopTheDownloadsAndCloseTheScreens() throws Exception {
		MainActivity main = main();
		Activity detail = detail(main, 2);
		final File apk = new File(StorageUtil.getFilePath(detail, PLAYER, 1));
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return apk.length() > 0;
			}
		});
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.date_packer_set).performClick();
		assertTrue(main.isFinishing());
		exitAction();
		long size = apk.length();
		Thread.sleep(500);
		assertEquals(size, apk.length());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, PLAYER).get(0).getDownloadedBytes() > 0);
		// the system shuts down while the app shows a detail page
		main = main();
		detail = detail(main, 0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		assertEquals(DownloadService.EXIT_APPLICATION,
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		assertTrue(main.isFinishing() && detail.isFinishing());
	}

	@After
	public void goodServer() {
		StoreServer.setDownloadDelay(0);
		StoreServer.setDownloadFault(null);
	}

	/** The main page, home loaded, first-run guide seen. */
	static MainActivity main() throws Exception {
		return main(MainActivity.class);
	}

	static <T extends MainActivity> T main(Class<T> build) throws Exception {
		Device.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE)
				.edit().putBoolean("flag", true).commit();
		final T main = Robolectric.buildActivity(build).setup().get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup list = (ViewGroup) main.findViewById(R.id.recommend_list_view);
				return main.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE && list.getChildCount() > 0;
			}
		});
		return main;
	}

	/** Chooses the home tab's recommended app at index and opens the detail page the app starts. */
	static Activity detail(Activity main, int index) throws Exception {
		HorizontalListView list = (HorizontalListView) main.findViewById(R.id.recommend_list_view);
		list.performItemClick(list.getChildAt(index), index, index);
		return opened(AppDetailActivity.class);
	}

	/** The app manager tab, its download list; returns the list's view. */
	static ViewGroup downloadList(Activity main) throws Exception {
		click(main, R.id.tab_my_app);
		idle();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_layer);
		tabs.getChildAt(1).performClick();
		idle();
		return (ViewGroup) main.findViewById(R.id.download_app_gridview);
	}

	/** The host installs a package as Android would: known to the package manager, with its file and launcher activity. */
	static void install(String pkg, int versionCode, boolean system) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = "v" + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.applicationInfo.publicSourceDir = "/data/app/" + pkg + ".apk";
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	/** The host sends the system's broadcast about a package to the receiver the manifest declares for it. */
	static void system(String action, String pkg) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg))
				.setClass(RuntimeEnvironment.getApplication(), StaticInstallReceiver.class));
	}

	/** The screen the app opened (Robolectric only records it), started as Android would. */
	static <T extends Activity> T opened(Class<T> screen) throws Exception {
		return Robolectric.buildActivity(screen, started(screen.getName())).setup().get();
	}

	/** Waits for the next activity the app starts (Robolectric only records it) and returns its intent. */
	static Intent started(final String className) throws Exception {
		final Intent[] found = new Intent[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The file holds the store's bytes of that APK (the stand-in's pattern), in order, and no more. */
	static void assertApk(File apk, String pkg, int size) throws Exception {
		byte[] bytes = Files.readAllBytes(apk.toPath());
		assertEquals(size, bytes.length);
		for (int i = 0; i < size; i++) {
			assertEquals(i + "", (byte) (pkg.hashCode() + i * 31), bytes[i]);
		}
	}

	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : text(toast.getView(), R.id.message);
	}

	static void untilToast(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(Callable<Boolean> done) throws Exception {
		assertTrue(Device.waitFor(done));
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void untilText(Activity screen, int id, String text) throws Exception {
		untilText(screen.getWindow().getDecorView(), id, text);
	}

	static void untilText(final View screen, final int id, final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(id) != null && text.equals(text(screen, id));
			}
		});
	}

	static void untilProgress(final View screen, final int id) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(id) != null && text(screen, id).matches("[1-9][0-9]?%");
			}
		});
	}

	/** The update dialog (the notice's may be shown over it). */
	static Dialog updateDialog() throws Exception {
		final Dialog[] found = new Dialog[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d instanceof MyUpAlertDialog && d.isShowing() && "Update available".equals(text(d.getWindow().getDecorView(), R.id.alert_title))) {
						found[0] = d;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The host runs DownloadService's exit action for the intent the app started; the JVM refuses its System.exit. */
	static void exitAction() {
		Intent exit = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.EXIT_APPLICATION, exit.getAction());
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Robolectric.buildService(DownloadService.class, exit).startCommand(0, 1);
			fail("the exit action ends the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** Clicks the list's item at index (a touch, as the user's) and, in the option dialog it opens, the button. */
	static void option(ViewGroup list, int index, int button) {
		ViewGroup pager = (ViewGroup) list.findViewById(R.id.view_pager);
		View item = ((ViewGroup) pager.getChildAt(0)).getChildAt(index);
		int[] at = new int[2];
		item.getLocationOnScreen(at);
		float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
		pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}
}
