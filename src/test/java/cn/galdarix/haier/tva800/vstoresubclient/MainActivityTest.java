/*
 * Starts MainActivity and its 6A600 build under Robolectric and checks what the start brings: the
 * recommended apps, the no-network layer, the exit dialog, the guide, the notice, the update badge
 * and dialog, the loading image, About, and the usage statistics posted to StoreServer. notice
 * waits for the notice dialog so the start's chain of AsyncTasks is over before a test ends, and
 * settle waits for whatever AsyncTasks are queued so far. Tests that edit StoreServer's client or
 * notice record restore the saved values in finally.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.galdarix.haier.tv6a600.vstoresubclient.Main6A600Activity;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import stubs.Device;
import stubs.StoreServer;

/** The start (issue 4) and the start-time jobs (issue 5): MainActivity, the 6A600 build, guide, notice, updates, About. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Screens {

	/** Waits for the notice too: it ends the start's chain of tasks, so none is left running into the next test. */
	private static <T extends Activity> T notice(T main) throws Exception {
		untilDialog(Dialog.class, "系统公告");
		return main;
	}

	/** Waits until the tasks started so far (AsyncTask runs them one after another) have ended and posted. */
	private static void settle() throws Exception {
		// A one-element array so the anonymous task can set the flag; an empty task queued after
		// the others posts only once they have run.
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	@Test
	public void opensOnHomePageWithRecommendedAppsTheNoticeAndTheNewerClientsUpdateDialog() throws Exception {
		Activity main = notice(main());
		String shown = texts(main.findViewById(R.id.recommend_list_view), true);
		for (String title : new String[] { "象棋大师", "雪地赛车", "影音播放器", "家庭K歌" }) {
			assertTrue(shown, shown.contains(title));
		}
		// Only the four recommended apps show; this fifth title must not.
		assertFalse(shown.contains("益智方块"));
		// The state layer stays hidden when the network is up.
		assertEquals(View.GONE, main.findViewById(R.id.state_layer).getVisibility());
		// nothing installed: no update count
		assertEquals(View.GONE, main.findViewById(R.id.txtview_update_num).getVisibility());
		assertTrue(texts(dialog(Dialog.class, "系统公告").getWindow().getDecorView(), true).contains("欢迎使用应用商店"));
		Dialog update = dialog(Dialog.class, main.getString(R.string.update_dialog_title));
		assertTrue(texts(update.getWindow().getDecorView(), true).contains("新版本"));
		// This update is not forced, so its cancel button is visible.
		assertEquals(View.VISIBLE, update.findViewById(R.id.date_packer_cancel).getVisibility());
	}

	@Test
	public void noNetworkShowsTheNoNetworkLayerWhereBackAsksToExit() throws Exception {
		network(null);
		Activity main = screen(MainActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.state_layer).getVisibility());
		// Offline, the main content is invisible and no download service is started.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_activity).getVisibility());
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		back(main);
		assertNotNull(dialog(Dialog.class, main.getString(R.string.self_alert_dialog_title)));
	}

	@Test
	public void backOnHomePageAsksToExit() throws Exception {
		Activity main = screen(MainActivity.class);
		String title = main.getString(R.string.self_alert_dialog_title);
		// the loading page takes no keys
		back(main);
		assertNull(dialog(Dialog.class, title));
		notice(home(main));
		back(main);
		assertTrue(texts(dialog(Dialog.class, title).getWindow().getDecorView(), true)
				.contains(main.getString(R.string.exit_message)));
		// The exit dialog shows, but the app does not finish until it is confirmed.
		assertFalse(main.isFinishing());
	}

	@Test
	public void settingsOpenAboutWhichShowsTheVersionName() throws Exception {
		click(screen(SetActivity.class), R.id.btn_about);
		Activity about = opened(AboutActivity.class);
		String versionName = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		assertEquals("1.0.10", versionName);
		assertTrue(text(about, R.id.txtview_version_name).contains(versionName));
	}

	@Test
	public void main6A600StartsWithoutGuideWithItsOwnServiceActions() throws Exception {
		// The guide is marked unseen, yet the 6A600 build starts no activity for it.
		guideSeen(false);
		Activity main = screen(Main6A600Activity.class);
		assertEquals("cn.galdarix.haier.tv6a600.vstoresubclient.init_download_data_action",
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
		notice(home(main));
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void updateCountIsTheInstalledAppsWithNewerVersions() throws Exception {
		install("com.example.tvchess", 11, null, false);
		install("com.example.tvplayer", 29, null, false);
		install("com.example.radio", 4, null, false);
		install("org.example.unknown", 1, null, false);
		TextView count = (TextView) notice(main()).findViewById(R.id.txtview_update_num);
		assertEquals(View.VISIBLE, count.getVisibility());
		// Of the four installed packages, two have a newer version in the store, and the badge
		// shows that count.
		assertEquals("2", count.getText().toString());
	}

	@Test
	public void noDialogForBlankNoticeOrNoNewerClientEvenIfForced() throws Exception {
		Map<String, String> client = StoreServer.record("client", null);
		Map<String, String> notice = StoreServer.record("notice", null);
		// Saved so the finally block can restore the records for later tests.
		String vcode = client.get("vcode"), title = notice.get("title");
		try {
			// that a forced update has no cancel button: DownloadTest.forcedClientUpdateDownloadsTheClientOrLeavesTheApp
			client.put("force", "1");
			// vcode 10 is not newer than the running client, so even a forced update shows no
			// dialog.
			client.put("vcode", "10");
			// A blank notice title shows no notice dialog.
			notice.put("title", " ");
			final Activity next = screen(MainActivity.class);
			until(new Callable<Boolean>() {
				public Boolean call() {
					return next.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE;
				}
			});
			// settle lets the start's tasks finish, so a dialog that were coming would be showing
			// by now.
			settle();
			assertNull(dialog(Dialog.class, next.getString(R.string.update_dialog_title)));
			assertNull(dialog(Dialog.class, " "));
		} finally {
			client.put("force", "0");
			client.put("vcode", vcode);
			notice.put("title", title);
		}
	}

	@Test
	public void loadingImageIsDownloadedAndShownAtTheNextStart() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "load");
		notice(main());
		// The first start saves one non-empty image under files/load.
		assertEquals(1, dir.listFiles().length);
		assertTrue(dir.listFiles()[0].length() > 0);
		Activity next = notice(main());
		// The second start shows that saved image as the loading view's background bitmap.
		assertTrue(next.findViewById(R.id.progressing).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void firstRunGuideShowsFourPagesAndClosesOnTheLast() throws Exception {
		guideSeen(false);
		Activity main = screen(MainActivity.class);
		// started asserts the next activity started is GuideActivity and returns its intent.
		Intent toGuide = started(GuideActivity.class);
		// shown once only
		assertTrue(main.getSharedPreferences("GuideActivity", Context.MODE_PRIVATE).getBoolean("flag", false));
		Activity guide = screen(GuideActivity.class, toGuide);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		KeyEvent center = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// Center on the first page and BACK both leave the guide open.
		guide.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, center);
		back(guide);
		assertFalse(guide.isFinishing());
		// Page 3 is the last of four; center there closes the guide with RESULT_OK.
		pager.setCurrentItem(3);
		guide.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, center);
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(guide).getResultCode());
		// 3 s after the guide opened, the home page shows behind it
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity).getVisibility());
		// Handing the guide's result back makes the main screen show the update dialog.
		Shadows.shadowOf(main).receiveResult(toGuide, Activity.RESULT_OK, null);
		assertNotNull(dialog(Dialog.class, main.getString(R.string.update_dialog_title)));
	}

	@Test
	public void usageStatisticsReachTheServer() throws Exception {
		String[] kinds = { "menus", "categorys", "search", "apps", "spaces", "download", "behavior" };
		// Counts taken before the clicks, so only posts made by this test are searched.
		Map<String, Integer> before = new HashMap<String, Integer>();
		for (String kind : kinds) {
			before.put(kind, StoreServer.usage(kind).size());
		}
		Activity main = notice(main());
		tile(main, 0).performClick();
		final View download = opened(AppDetailActivity.class).findViewById(R.id.btn_download_app);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return download.isShown();
			}
		});
		download.performClick();
		// the download itself belongs to the download tests
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		((ViewGroup) main.findViewById(R.id.topic_list_view)).getChildAt(0).performClick();
		opened(TopicDetailActivity.class);
		Activity search = screen(SearchActivity.class);
		type(search, R.id.search_edit, "象棋");
		click(search, R.id.search_btn);
		click(main, R.id.tab_app_category);
		final Activity home = main;
		until(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup titles = (ViewGroup) home.findViewById(R.id.category_title);
				return titles != null && titles.getChildCount() == 3;
			}
		});
		ViewGroup titles = (ViewGroup) main.findViewById(R.id.category_title);
		titles.getChildAt(1).performClick();
		titles.getChildAt(2).performClick();
		click(main, R.id.main_set);
		// the counted clicks go out on UserAction's 3-minute timer: run what it runs
		Method send = UserAction.class.getDeclaredMethod("requestTimerListenerData");
		send.setAccessible(true);
		send.invoke(UserAction.getInstance());

		// expected[i] is the text sought in what was posted for kinds[i].
		String[] expected = { "\"menuId\":2", "\"categoryId\":\"3\"", "\"keywords\":\"象棋\"", "\"pkg\":\"com.example.tvchess\"",
				"\"spaceId\":\"1\"", "\"pkg\":\"com.example.tvchess\"", "\"aid\":44" };
		for (int i = 0; i < kinds.length; i++) {
			assertTrue(kinds[i], posted(kinds[i], before.get(kinds[i]), expected[i]));
		}
	}

	/** Whether a jsonArray posted to /api/feedback/{kind} after the first `from` ones contains text. */
	private static boolean posted(final String kind, final int from, final String text) throws Exception {
		// Device.waitFor gives the callable's final result, so a missing post fails the assertion
		// rather than throwing.
		return Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> sent = StoreServer.usage(kind);
				return sent.size() > from && sent.subList(from, sent.size()).toString().contains(text);
			}
		});
	}
}
