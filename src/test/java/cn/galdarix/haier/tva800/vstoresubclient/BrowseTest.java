package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application;
import cn.galdarix.tv.vstoresubclient.config.ConfigurationFactory;
import cn.galdarix.tv.vstoresubclient.download.AppUpdateMgr;
import stubs.Device;
import stubs.StoreServer;

/** Browsing jobs of issue 5: home tab, category tab, topic detail, search, global search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Before
	public void setUp() throws Exception {
		Device.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE).edit()
				.putBoolean("flag", true).commit();
		// the update list is a singleton that outlives a test: start from none installed, as a fresh process does
		AppUpdateMgr.getInstance().destory();
	}

	@After
	public void tearDown() {
		serverInReach(true);
	}

	/** Points the app at the store stand-in, or at a closed port (the server out of reach). */
	static void serverInReach(boolean inReach) {
		ConfigurationFactory.getConfig(RuntimeEnvironment.getApplication()).setApiHttpPort(inReach ? StoreServer.PORT : 1);
	}

	/** Opens the main screen with that intent and waits for the home page's recommended apps. */
	static Activity main(Intent intent) throws Exception {
		final Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup list = (ViewGroup) main.findViewById(R.id.recommend_list_view);
				return main.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE
						&& list.getChildCount() > 0;
			}
		}));
		return main;
	}

	static String text(View root) {
		StringBuilder sb = new StringBuilder();
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) root).getText()).append('\n');
		}
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				sb.append(text(((ViewGroup) root).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	static void shows(final View root, final String... texts) throws Exception {
		assertTrue(text(root), Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String t : texts) {
					if (!text(root).contains(t)) {
						return false;
					}
				}
				return true;
			}
		}));
	}

	/** The next screen the app starts, waited for. */
	static Intent started() throws Exception {
		final Intent[] next = new Intent[1];
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertNotNull(next[0]);
		return next[0];
	}

	/** Waits for AppDetailActivity to be started with that app's detail. */
	static Intent detailStarted(String pkg) throws Exception {
		Intent next = started();
		assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(pkg, ((Application) next.getSerializableExtra("application_obj")).getPkg());
		return next;
	}

	@Test
	public void homeShowsRecommendedAdsAndTopicsAndOpensThem() throws Exception {
		Activity main = main(new Intent());
		ViewGroup list = (ViewGroup) main.findViewById(R.id.recommend_list_view);
		final View tile = list.getChildAt(1);
		shows(tile, "雪地赛车", "6.00元", StoreServer.record("app", "com.example.snowracer").get("like"));
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) tile.findViewById(R.id.recommend_item_icon)).getDrawable() != null;
			}
		}));
		tile.performClick();
		detailStarted("com.example.snowracer");

		AdapterView<?> ads = (AdapterView<?>) main.findViewById(R.id.Gallery01);
		assertTrue(ads.getChildCount() > 0);
		ads.performItemClick(ads.getSelectedView(), ads.getSelectedItemPosition(), 0);
		detailStarted("com.example.snowracer");

		ViewGroup topics = (ViewGroup) main.findViewById(R.id.topic_list_view);
		assertEquals(2, topics.getChildCount());
		topics.getChildAt(0).performClick();
		Intent topic = started();
		assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("合家欢", topic.getStringExtra(TopicDetailActivity.KEY_TOPIC_TITLE));
	}

	/** Touches the app with that title on the grid's shown page. */
	static void clickGridItem(View grid, String title) throws Exception {
		View pager = grid.findViewById(R.id.view_pager);
		View item = find(pager, title);
		int[] at = new int[2];
		item.getLocationOnScreen(at);
		float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The item view whose title view shows that title. */
	static View find(View root, String title) {
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View child = ((ViewGroup) root).getChildAt(i);
				if (child.getId() == R.id.recommend_item_title && title.equals(((TextView) child).getText().toString())) {
					return root;
				}
				View found = find(child, title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void categoryTabShowsTitlesAndEachCategorysApps() throws Exception {
		Activity main = main(new Intent());
		main.findViewById(R.id.tab_app_category).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ViewGroup titles = (ViewGroup) main.findViewById(R.id.category_title);
		final View grid = main.findViewById(R.id.category_apps);
		shows(titles, "游戏\n3", "影音\n3", "教育\n0");
		shows(grid, "象棋大师", "雪地赛车", "益智方块", "1/1");

		titles.getChildAt(2).performClick();
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView cover = (TextView) grid.findViewById(R.id.loading_exception_content);
				return cover != null && cover.getText().length() == 0; // the empty cover, not the network one
			}
		}));
		titles.getChildAt(1).performClick();
		shows(grid, "影音播放器", "家庭K歌", "网络收音机");
		clickGridItem(grid, "家庭K歌");
		detailStarted("com.example.karaoke");
	}

	@Test
	public void topicDetailShowsDescriptionAndAppsAndOpensOne() throws Exception {
		Activity main = main(new Intent());
		((ViewGroup) main.findViewById(R.id.topic_list_view)).getChildAt(0).performClick();
		Activity topic = Robolectric.buildActivity(TopicDetailActivity.class, started()).setup().get();
		shows(topic.getWindow().getDecorView(), "合家欢", "周末和家人一起玩", "家庭K歌", "象棋大师", "益智方块");
		clickGridItem(topic.findViewById(R.id.grid_view), "益智方块");
		detailStarted("com.example.puzzlebox");
	}

	@Test
	public void searchListsMatchesOrSaysNoneAndOpensOne() throws Exception {
		Activity main = main(new Intent());
		main.findViewById(R.id.main_search).performClick();
		Activity search = Robolectric.buildActivity(SearchActivity.class, started()).setup().get();
		View grid = search.findViewById(R.id.grid_view);
		((TextView) search.findViewById(R.id.search_edit)).setText("赛车");
		search.findViewById(R.id.search_btn).performClick();
		shows(grid, search.getString(R.string.search_find_apps_str, 1), "雪地赛车");
		clickGridItem(grid, "雪地赛车");
		detailStarted("com.example.snowracer");

		((TextView) search.findViewById(R.id.search_edit)).setText("潜水艇");
		search.findViewById(R.id.search_btn).performClick();
		shows(grid, search.getString(R.string.search_no_content));
	}

	@Test
	public void globalSearchSuggestsMatchesAndOpensTheChosenAppsDetail() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the searchable of SearchIntentActivity names the provider that answers the suggestion queries
		assertEquals(R.xml.searchable, app.getPackageManager().getActivityInfo(new ComponentName(app,
				SearchIntentActivity.class), PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
		XmlResourceParser xml = app.getResources().getXml(R.xml.searchable);
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		String query = "content://" + xml.getAttributeValue("http://schemas.android.com/apk/res/android",
				"searchSuggestAuthority") + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/";
		Cursor rows = app.getContentResolver().query(Uri.parse(query + "方块"), null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("益智方块", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String pkg = rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals(null, app.getContentResolver().query(Uri.parse(query + "潜水艇"), null, null, null, null));

		Robolectric.buildActivity(SearchIntentActivity.class, new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(pkg)))
				.setup();
		Intent toMain = started();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		main(toMain);
		detailStarted("com.example.puzzlebox");
	}

	/** Waits for a toast with that text. */
	static void toast(final String text) throws Exception {
		assertTrue(text, Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Toast t = ShadowToast.getLatestToast();
				return t != null && text.equals(((TextView) t.getView().findViewById(R.id.message)).getText().toString());
			}
		}));
	}

	@Test
	public void searchAndTopicShowTheNetworkCoverOrTheirMessages() throws Exception {
		Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.findViewById(R.id.search_btn).performClick();
		toast(search.getString(R.string.search_no_keyword));

		((TextView) search.findViewById(R.id.search_edit)).setText("赛车");
		String netError = search.getString(R.string.please_check_network);
		serverInReach(false);
		search.findViewById(R.id.search_btn).performClick();
		shows(search.findViewById(R.id.grid_view), netError);
		Activity topic = Robolectric.buildActivity(TopicDetailActivity.class,
				new Intent().putExtra(TopicDetailActivity.KEY_TOPIC_ID, "1")).setup().get();
		shows(topic.findViewById(R.id.grid_view), netError);
		serverInReach(true);

		Shadows.shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ShadowToast.reset();
		search.findViewById(R.id.search_btn).performClick();
		toast(netError);
		assertTrue(search.findViewById(R.id.search_btn).isEnabled());
	}
}
