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
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.galdarix.haier.tv6a600.vstoresubclient.Main6A600Activity;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.download.AppUpdateMgr;
import cn.galdarix.tv.vstoresubclient.download.DownloadService;
import stubs.Device;
import stubs.StoreServer;

/** The start (issue 4) and the start-time jobs (issue 5): MainActivity, the 6A600 build, guide, notice, updates, About. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Device.start();
		guideSeen(true);
		AppUpdateMgr.getInstance().destory();
	}

	/** The update list is a singleton that outlives a test: none stays for the next, as in a fresh process. */
	@After
	public void tearDown() {
		AppUpdateMgr.getInstance().destory();
	}

	private static void guideSeen(boolean seen) {
		RuntimeEnvironment.getApplication().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE).edit()
				.putBoolean("flag", seen).commit();
	}

	/** Opens the screen and waits until the home page shows the recommended apps and the start is done. */
	private static <T extends Activity> T home(Class<T> start) throws Exception {
		return home(Robolectric.buildActivity(start).setup().get());
	}

	private static <T extends Activity> T home(final T main) throws Exception {
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup list = (ViewGroup) main.findViewById(R.id.recommend_list_view);
				return main.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE && list != null
						&& list.getChildCount() > 0;
			}
		}));
		// the notice ends the start's chain of tasks: none is left running into the next test
		assertTrue(waitForDialog("系统公告"));
		return main;
	}

	/** The shown dialog (MyAlertDialog, MyUpAlertDialog) whose title is that text, or null. */
	private static Dialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = (TextView) d.findViewById(R.id.alert_title);
			if (d.isShowing() && t != null && title.equals(t.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	private static String text(View root) {
		StringBuilder sb = new StringBuilder();
		if (root instanceof TextView) {
			sb.append(((TextView) root).getText()).append('\n');
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				sb.append(text(((ViewGroup) root).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static boolean waitForDialog(final String title) throws Exception {
		return Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(title) != null;
			}
		});
	}

	/** Waits until the tasks started so far (AsyncTask runs them one after another) have ended and posted. */
	private static void settle() throws Exception {
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		}));
	}

	@Test
	public void opensOnHomePageWithRecommendedApps() throws Exception {
		Activity main = home(MainActivity.class);
		String shown = text(main.findViewById(R.id.recommend_list_view));
		for (String title : new String[] { "象棋大师", "雪地赛车", "影音播放器", "家庭K歌" }) {
			assertTrue(shown, shown.contains(title));
		}
		assertFalse(shown.contains("益智方块"));
		assertEquals(View.GONE, main.findViewById(R.id.state_layer).getVisibility());
		// nothing installed: no update count
		assertEquals(View.GONE, main.findViewById(R.id.txtview_update_num).getVisibility());
	}

	@Test
	public void noNetworkShowsTheNoNetworkLayerWhereBackAsksToExit() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.state_layer).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_activity).getVisibility());
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(dialog(main.getString(R.string.self_alert_dialog_title)));
	}

	@Test
	public void backOnHomePageAsksToExit() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String title = main.getString(R.string.self_alert_dialog_title);
		// the loading page takes no keys
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(dialog(title));
		home(main);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(text(dialog(title).getWindow().getDecorView()).contains(main.getString(R.string.exit_message)));
		assertFalse(main.isFinishing());
	}

	@Test
	public void settingsOpenAboutWhichShowsTheVersionName() throws Exception {
		Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		set.findViewById(R.id.btn_about).performClick();
		Intent next = Shadows.shadowOf(set).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		String versionName = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		assertEquals("1.0.10", versionName);
		assertTrue(((TextView) about.findViewById(R.id.txtview_version_name)).getText().toString().contains(versionName));
	}

	@Test
	public void main6A600StartsWithoutGuideWithItsOwnServiceActions() throws Exception {
		Map<Field, Object> actions = new HashMap<Field, Object>();
		for (Field f : DownloadService.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				actions.put(f, f.get(null));
			}
		}
		try {
			guideSeen(false);
			Activity main = Robolectric.buildActivity(Main6A600Activity.class).setup().get();
			assertEquals("cn.galdarix.haier.tv6a600.vstoresubclient.init_download_data_action",
					Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
			home(main);
			assertNull(Shadows.shadowOf(main).getNextStartedActivity());
		} finally {
			// the 6A600 build's actions are static: the A800 build's come back for the other tests
			for (Map.Entry<Field, Object> e : actions.entrySet()) {
				e.getKey().set(null, e.getValue());
			}
		}
	}

	@Test
	public void updateCountIsTheInstalledAppsWithNewerVersions() throws Exception {
		install("com.example.tvchess", 11);
		install("com.example.tvplayer", 29);
		install("com.example.radio", 4);
		install("org.example.unknown", 1);
		TextView count = (TextView) home(MainActivity.class).findViewById(R.id.txtview_update_num);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("2", count.getText().toString());
	}

	private static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void noticeIsShown() throws Exception {
		home(MainActivity.class);
		assertTrue(text(dialog("系统公告").getWindow().getDecorView()).contains("欢迎使用应用商店"));
	}

	@Test
	public void newerClientShowsTheUpdateDialog() throws Exception {
		Activity main = home(MainActivity.class);
		Dialog d = dialog(main.getString(R.string.update_dialog_title));
		assertTrue(text(d.getWindow().getDecorView()).contains("新版本"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.date_packer_cancel).getVisibility());
	}

	@Test
	public void forcedUpdateHasNoCancelAndNoDialogForBlankNoticeOrNoNewerClient() throws Exception {
		Map<String, String> client = StoreServer.record("client", null);
		Map<String, String> notice = StoreServer.record("notice", null);
		String vcode = client.get("vcode"), title = notice.get("title");
		try {
			client.put("force", "1");
			Activity main = home(MainActivity.class);
			String update = main.getString(R.string.update_dialog_title);
			assertEquals(View.GONE, dialog(update).findViewById(R.id.date_packer_cancel).getVisibility());
			dialog(update).dismiss();
			dialog("系统公告").dismiss();

			client.put("vcode", "10");
			notice.put("title", " ");
			final Activity next = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(Device.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return next.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE;
				}
			}));
			settle();
			assertNull(dialog(update));
			assertNull(dialog(" "));
		} finally {
			client.put("force", "0");
			client.put("vcode", vcode);
			notice.put("title", title);
		}
	}

	@Test
	public void loadingImageIsDownloadedAndShownAtTheNextStart() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "load");
		home(MainActivity.class);
		assertEquals(1, dir.listFiles().length);
		assertTrue(dir.listFiles()[0].length() > 0);
		Activity next = home(MainActivity.class);
		assertTrue(next.findViewById(R.id.progressing).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void firstRunGuideShowsFourPagesAndClosesOnTheLast() throws Exception {
		guideSeen(false);
		final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Intent[] started = new Intent[1];
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = Shadows.shadowOf(main).getNextStartedActivity();
				return started[0] != null;
			}
		}));
		assertEquals(GuideActivity.class.getName(), started[0].getComponent().getClassName());
		// shown once only
		assertTrue(main.getSharedPreferences("GuideActivity", Context.MODE_PRIVATE).getBoolean("flag", false));
		Activity guide = Robolectric.buildActivity(GuideActivity.class, started[0]).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		KeyEvent center = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		guide.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, center);
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(guide.isFinishing());
		pager.setCurrentItem(3);
		guide.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, center);
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(guide).getResultCode());
		// 3 s after the guide opened, the home page shows behind it
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity).getVisibility());
		Shadows.shadowOf(main).receiveResult(started[0], Activity.RESULT_OK, null);
		assertNotNull(dialog(main.getString(R.string.update_dialog_title)));
	}

	@Test
	public void usageStatisticsReachTheServer() throws Exception {
		String[] kinds = { "menus", "categorys", "search", "apps", "spaces", "download", "behavior" };
		Map<String, Integer> before = new HashMap<String, Integer>();
		for (String kind : kinds) {
			before.put(kind, StoreServer.usage(kind).size());
		}
		Activity main = home(MainActivity.class);
		ViewGroup recommended = (ViewGroup) main.findViewById(R.id.recommend_list_view);
		recommended.getChildAt(0).performClick();
		Activity detail = Robolectric.buildActivity(AppDetailActivity.class, next(AppDetailActivity.class)).setup().get();
		final View download = detail.findViewById(R.id.btn_download_app);
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return download.isShown();
			}
		}));
		download.performClick();
		// the download itself belongs to the download tests
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		((ViewGroup) main.findViewById(R.id.topic_list_view)).getChildAt(0).performClick();
		Robolectric.buildActivity(TopicDetailActivity.class, next(TopicDetailActivity.class)).setup();
		Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((TextView) search.findViewById(R.id.search_edit)).setText("象棋");
		search.findViewById(R.id.search_btn).performClick();
		main.findViewById(R.id.tab_app_category).performClick();
		final Activity home = main;
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup titles = (ViewGroup) home.findViewById(R.id.category_title);
				return titles != null && titles.getChildCount() == 3;
			}
		}));
		ViewGroup titles = (ViewGroup) main.findViewById(R.id.category_title);
		titles.getChildAt(1).performClick();
		titles.getChildAt(2).performClick();
		main.findViewById(R.id.main_set).performClick();
		// the counted clicks go out on UserAction's 3-minute timer: run what it runs
		Method send = UserAction.class.getDeclaredMethod("requestTimerListenerData");
		send.setAccessible(true);
		send.invoke(UserAction.getInstance());

		String[] expected = { "\"menuId\":2", "\"categoryId\":\"3\"", "\"keywords\":\"象棋\"", "\"pkg\":\"com.example.tvchess\"",
				"\"spaceId\":\"1\"", "\"pkg\":\"com.example.tvchess\"", "\"aid\":44" };
		for (int i = 0; i < kinds.length; i++) {
			assertTrue(kinds[i], posted(kinds[i], before.get(kinds[i]), expected[i]));
		}
	}

	private static Intent next(Class<? extends Activity> screen) throws Exception {
		final Intent[] next = new Intent[1];
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		}));
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Whether a jsonArray posted to /api/feedback/{kind} after the first `from` ones contains text. */
	private static boolean posted(final String kind, final int from, final String text) throws Exception {
		return Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> sent = StoreServer.usage(kind);
				return sent.size() > from && sent.subList(from, sent.size()).toString().contains(text);
			}
		});
	}
}
