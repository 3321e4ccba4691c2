/*
 * Drives the download flow through Robolectric screens. Each test opens the main screen and an
 * app's detail page, presses the download button, then follows the button text, the progress
 * views, the APK file on disk and DownloadTaskMgr's database record while StoreServer serves the
 * bytes. StoreServer's delay and fault settings decide whether a download is slow enough to pause
 * or cancel part-way, fails, or gets a short or non-ranged reply. Tests that change a StoreServer
 * record put it back in a finally block, so later tests see the usual catalogue. The helpers at
 * the end check an APK's byte pattern, wait for a percentage to show, and run DownloadService's
 * exit action with System.exit turned into an exception.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.galdarix.haier.tv6a600.vstoresubclient.Main6A600Activity;
import cn.galdarix.tv.vstoresubclient.component.MyUpAlertDialog;
import cn.galdarix.tv.vstoresubclient.download.DownloadService;
import cn.galdarix.tv.vstoresubclient.download.DownloadTaskMgr;
import cn.galdarix.tv.vstoresubclient.download.StorageUtil;
import stubs.StoreServer;

/** Jobs 8, 9, 11, 12: download from the detail page, pause, continue, cancel, the download list, self-update, exit. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends Screens {
	static final String CHESS = "com.example.tvchess"; // free, 1572864 bytes, first on the home tab
	/**
	 * Third entry on the home tab (index 2); its APK is 2097152 bytes, large enough to pause or
	 * interrupt while a delay is set.
	 */
	static final String PLAYER = "com.example.tvplayer";

	@Test
	public void downloadFreeAppFromDetailPage() throws Exception {
		MainActivity main = main();
		Activity detail = detail(main, 0);
		assertEquals("下载", text(detail, R.id.btn_download_app));
		// A delay of 100 slows serving so the pause label and a progress between 1% and 99% can be
		// caught; setting it back to 0 lets the rest arrive at once.
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "暂停");
		untilProgress(detail.getWindow().getDecorView(), R.id.txtview_dl_progress);
		// The download list shows the same running task with its own percentage view.
		untilProgress(downloadList(main), R.id.txtview_download_value);
		StoreServer.setDownloadDelay(0);
		// at the end it is installed silently (utils/Const.SILENCE_INSTALL_STATE) by the pm stand-in; the system reports it
		untilText(detail, R.id.txtview_dl_progress, "正在安装…");
		// The whole APK, all 1572864 bytes, is on disk before installing is reported.
		assertEquals(1572864, new File(StorageUtil.getFilePath(detail, CHESS, 1)).length());
		// install and the PACKAGE_ADDED broadcast act as the system: once the package is present
		// at version 12, the button turns to open.
		install(CHESS, 12, "v12", false);
		system(Intent.ACTION_PACKAGE_ADDED, CHESS);
		untilText(detail, R.id.btn_download_app, "打开");
	}

	@Test
	public void pauseThenContinueAfterRestartFromDownloadList() throws Exception {
		final Activity detail = detail(main(), 2); // 影音播放器, free, 2097152 bytes
		final File apk = new File(StorageUtil.getFilePath(detail, PLAYER, 1));
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "暂停");
		// Waiting for the first bytes on disk makes the pause below stop a download that has
		// really begun.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return apk.length() > 0;
			}
		});
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "继续");
		// The part on disk is short of 2097152 and the database holds a nonzero byte count; both
		// are what continue resumes from.
		long part = apk.length();
		assertTrue(part < 2097152);
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, PLAYER).get(0).getDownloadedBytes() > 0);
		// the app starts again: the download list comes from the database and the part on disk
		final ViewGroup list = downloadList(main());
		untilText(list, R.id.txtview_app_state, "已暂停");
		// Row 0 is the only task in the list, so its continue option resumes PLAYER.
		option(list, 0, R.id.btn_continue);
		StoreServer.setDownloadDelay(0);
		untilText(list, R.id.txtview_app_state, "正在安装…");
		// assertApk checks every byte, so a resume that skipped or repeated bytes fails here.
		assertApk(apk, PLAYER, 2097152);
	}

	@Test
	public void continueAfterTheStoreShrankTheApkDownloadsItAnew() throws Exception {
		Activity detail = detail(main(), 2);
		final File apk = new File(StorageUtil.getFilePath(detail, PLAYER, 1));
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		// Waiting past 16384 bytes makes the part on disk larger than the size the store reports
		// next.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return apk.length() > 16384;
			}
		});
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "继续");
		StoreServer.setDownloadDelay(0);
		// the store's APK is now smaller than the part on disk: it is downloaded anew, not asked for past its end
		StoreServer.record("app", PLAYER).put("size", "16384");
		try {
			// Reopening the detail page makes the client read the store's new size.
			detail = detail(main(), 2);
			untilText(detail, R.id.btn_download_app, "继续");
			click(detail, R.id.btn_download_app);
			untilText(detail, R.id.txtview_dl_progress, "正在安装…");
			// Exactly 16384 bytes in order means the file was written again from offset 0, not
			// appended to the longer part.
			assertApk(apk, PLAYER, 16384);
		} finally {
			// Restores the usual size so other tests that download PLAYER expect 2097152 bytes.
			StoreServer.record("app", PLAYER).put("size", "2097152");
		}
	}

	@Test
	public void cancelFromDetailPageAndDownloadList() throws Exception {
		MainActivity main = main();
		final Activity detail = detail(main, 0);
		final File apk = new File(StorageUtil.getFilePath(detail, CHESS, 1));
		StoreServer.setDownloadDelay(100);
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "暂停");
		// Cancelling mid-download removes both the file and the database record, and the button
		// goes back to download.
		click(detail, R.id.btn_cancel_dl_app);
		untilText(detail, R.id.btn_download_app, "下载");
		assertFalse(apk.exists());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).isEmpty());
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "暂停");
		// Row 0 of the download list drives the same task as the detail page: pausing there shows
		// continue on the detail page, cancelling there resets it.
		final ViewGroup list = downloadList(main);
		untilText(list, R.id.txtview_app_title, "象棋大师");
		option(list, 0, R.id.btn_pause);
		untilText(detail, R.id.btn_download_app, "继续");
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.btn_download_app, "暂停");
		option(list, 0, R.id.btn_cancel);
		untilText(detail, R.id.btn_download_app, "下载");
		assertFalse(apk.exists());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).isEmpty());
		// With its only task cancelled, the main screen shows its no-data layer.
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_layer).getVisibility());
	}

	@Test
	public void errorsTheDownloadChecks() throws Exception {
		final Activity detail = detail(main(), 0);
		// network(null) takes the connection away and returns the old NetworkInfo, which is put
		// back after the first check.
		NetworkInfo network = network(null);
		click(detail, R.id.btn_download_app);
		assertEquals("没有网络连接", last());
		network(network);
		// Card removed and the data directory reporting 100 blocks with 0 free and 0 available:
		// the space check fails and no download service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		click(detail, R.id.btn_download_app);
		assertEquals("存储空间不足", last());
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The "error" fault ends the download as a failure: file and record are both removed and
		// the button reads download again.
		StoreServer.setDownloadFault("error");
		click(detail, R.id.btn_download_app);
		toast("下载失败：文件写入失败或网络已断开");
		untilText(detail, R.id.btn_download_app, "下载");
		assertFalse(new File(StorageUtil.getFilePath(detail, CHESS, 1)).exists());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).isEmpty());
		// the card goes between the choice of the storage and the start of the download
		StoreServer.setDownloadFault(null);
		click(detail, R.id.btn_download_app);
		// The card disappears after the click; the task is kept, and the button offers continue
		// rather than download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		toast("下载失败：没有存储卡");
		untilText(detail, R.id.btn_download_app, "继续");
	}

	@Test
	public void shortReplyIsKeptAsPauseAndWholeReplyRewritesTheFile() throws Exception {
		final Activity detail = detail(main(), 0);
		File apk = new File(StorageUtil.getFilePath(detail, CHESS, 1));
		// The "short" fault cuts the reply at 16384 bytes; that part and one record are kept, as
		// for a pause.
		StoreServer.setDownloadFault("short");
		click(detail, R.id.btn_download_app);
		toast("下载失败：无法连接服务器");
		untilText(detail, R.id.btn_download_app, "继续");
		assertEquals(16384, apk.length());
		assertEquals(1, DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, CHESS).size());
		// "no-range" sends the whole file whatever range is asked for; the client must rewrite
		// from the start, not append to the 16384 bytes already there, for the length to be
		// exactly 1572864.
		StoreServer.setDownloadFault("no-range");
		click(detail, R.id.btn_download_app);
		untilText(detail, R.id.txtview_dl_progress, "正在安装…");
		assertApk(apk, CHESS, 1572864);
	}

	@Test
	public void internalDownloadRefusedByPmStaysReadyToInstallWhenSpaceIsShort() throws Exception {
		MainActivity main = main();
		// With the card removed the download goes to the storage-2 path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity detail = detail(main, 0);
		final File apk = new File(StorageUtil.getFilePath(detail, CHESS, 2));
		// As with the client update below, the ".broken" marker makes the silent install refuse
		// this APK, so the failure toast shows and the file stays.
		new File(apk + ".broken").createNewFile();
		click(detail, R.id.btn_download_app);
		toast("安装失败");
		Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------")); // the app's own files, as on the device
		// the space runs short: the detail page still finds the downloaded file
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		detail = detail(main, 0);
		// The button reads install because the downloaded file is found, though the space check
		// would now fail.
		assertEquals("安装", text(detail, R.id.btn_download_app));
		click(detail, R.id.btn_download_app);
		// Pressing install starts an activity with the APK's file Uri as its data.
		assertEquals(Uri.fromFile(apk), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		until(new Callable<Boolean>() { // the installer may read it; no other app may write it
			public Boolean call() throws Exception {
				return Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ);
			}
		});
		// Exactly rw-r--r--: others gain read only, no write or execute.
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath())));
	}

	@Test
	public void main6A600DownloadsThroughItsOwnServiceActions() throws Exception {
		// The 6A600 build's main activity, opened with no extra intent.
		Activity detail = detail(main(Main6A600Activity.class, null), 0);
		click(detail, R.id.btn_download_app);
		// peekNextStartedService leaves the intent queued; its action carries the 6A600 package's
		// own name.
		assertEquals("cn.galdarix.haier.tv6a600.vstoresubclient.start_download_action",
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		untilText(detail, R.id.txtview_dl_progress, "正在安装…");
		assertEquals(1572864, new File(StorageUtil.getFilePath(detail, CHESS, 1)).length());
	}

	@Test
	public void forcedClientUpdateDownloadsTheClientOrLeavesTheApp() throws Exception {
		// force=1 makes the client update compulsory; the finally block sets it back to 0.
		StoreServer.record("client", null).put("force", "1");
		try {
			MainActivity main = main();
			File apk = new File(StorageUtil.getFilePath(main, main.getPackageName(), 1));
			apk.getParentFile().mkdirs();
			new File(apk + ".broken").createNewFile(); // the device's pm refuses it, so the installer is asked
			Dialog update = untilDialog(MyUpAlertDialog.class, "发现新版本");
			// A forced update dialog hides its cancel button.
			assertEquals(View.GONE, update.findViewById(R.id.date_packer_cancel).getVisibility());
			// Confirming starts downloading the client; the wait below ends when the
			// downloaded-version alert appears.
			update.findViewById(R.id.date_packer_set).performClick();
			until(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
					return install != null && "新版本已下载".equals(Shadows.shadowOf(install).getTitle().toString());
				}
			});
			// The client APK served is 1048576 bytes.
			assertEquals(1048576, apk.length());
			// The positive button hands the file to the installer as an ACTION_VIEW intent.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			Intent installer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals(Uri.fromFile(apk), installer.getData());
			// refused: the app leaves
			main = main();
			// BACK on the forced dialog leaves the app: the exit service is started and the main
			// screen finishes.
			untilDialog(MyUpAlertDialog.class, "发现新版本").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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
		// BACK on the main screen, then confirming the exit dialog, finishes it and queues the
		// exit service.
		back(main);
		clickDialog(R.id.date_packer_set);
		assertTrue(main.isFinishing());
		exitAction();
		// The size unchanged after 500 ms of sleep shows the download stopped; the record keeps
		// its bytes for a later resume.
		long size = apk.length();
		Thread.sleep(500);
		assertEquals(size, apk.length());
		assertTrue(DownloadTaskMgr.getInstance().getDBRecordByPkgName(detail, PLAYER).get(0).getDownloadedBytes() > 0);
		// the system shuts down while the app shows a detail page
		main = main();
		detail = detail(main, 0);
		// ACTION_SHUTDOWN starts the exit service and finishes both the main screen and the detail
		// page.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		assertEquals(DownloadService.EXIT_APPLICATION,
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		assertTrue(main.isFinishing() && detail.isFinishing());
	}

	/** The file holds the store's bytes of that APK (the stand-in's pattern), in order, and no more. */
	static void assertApk(File apk, String pkg, int size) throws Exception {
		// Byte i must equal (byte)(pkg.hashCode() + i * 31): byte 0 is the low 8 bits of the hash,
		// and each next byte adds 31 modulo 256; the message i + "" names the first wrong offset.
		byte[] bytes = Files.readAllBytes(apk.toPath());
		assertEquals(size, bytes.length);
		for (int i = 0; i < size; i++) {
			assertEquals(i + "", (byte) (pkg.hashCode() + i * 31), bytes[i]);
		}
	}

	static void untilProgress(final View screen, final int id) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The regex takes 1% to 99%: "57%" matches, "0%" and "100%" do not; the null check
				// covers list rows not yet built.
				return screen.findViewById(id) != null && text(screen, id).matches("[1-9][0-9]?%");
			}
		});
	}

	/** The host runs DownloadService's exit action for the intent the app started; the JVM refuses its System.exit. */
	static void exitAction() {
		// getNextStartedService removes the intent from the queue, so later checks see only newer
		// ones.
		Intent exit = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.EXIT_APPLICATION, exit.getAction());
		// Every permission passes except exit, which throws with its status so the test can check
		// it.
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
			// Flags 0 and start id 1; the exit action calls System.exit, which throws here.
			Robolectric.buildService(DownloadService.class, exit).startCommand(0, 1);
			// Reached only if the action returned without exiting.
			fail("the exit action ends the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removes the manager so later tests can run normally.
			System.setSecurityManager(null);
		}
	}
}
