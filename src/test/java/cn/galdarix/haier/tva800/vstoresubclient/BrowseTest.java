/*
 * Browses the store against StoreServer as a user would: home tiles, the ad gallery and topics,
 * the category tab, topic detail, in-app search, and the global search provider, plus the no-data
 * and no-network cases. Most tests start from main() and check, through detailStarted, that a
 * touch starts the detail page for the expected package. find and clickGridItem locate a grid item
 * by the text of its title view so it can be touched through the pager.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.galdarix.tv.vstoresubclient.receiver.AppDataUpdateReceiver;
import stubs.StoreServer;

/** Browsing jobs of issue 5: home tab, category tab, topic detail, search, global search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends Screens {

	@Test
	public void homeShowsRecommendedAdsAndTopicsAndOpensThem() throws Exception {
		Activity main = main();
		final View tile = tile(main, 1);
		// The expected like count comes from StoreServer's record, so the test follows whatever
		// value the record holds.
		shows(tile, "雪地赛车", "6.00元", StoreServer.record("app", "com.example.snowracer").get("like"));
		// The icon arrives asynchronously; the test waits for it before clicking so the image load
		// does not outlive the check.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) tile.findViewById(R.id.recommend_item_icon)).getDrawable() != null;
			}
		});
		tile.performClick();
		detailStarted("com.example.snowracer");

		AdapterView<?> ads = (AdapterView<?>) main.findViewById(R.id.Gallery01);
		assertTrue(ads.getChildCount() > 0);
		// The selected ad is clicked as an item click of the AdapterView, and it leads to the same
		// app as the tile.
		ads.performItemClick(ads.getSelectedView(), ads.getSelectedItemPosition(), 0);
		detailStarted("com.example.snowracer");

		ViewGroup topics = (ViewGroup) main.findViewById(R.id.topic_list_view);
		// StoreServer provides two topics. The first one's title reaches the started activity as
		// an extra.
		assertEquals(2, topics.getChildCount());
		topics.getChildAt(0).performClick();
		assertEquals("合家欢", started(TopicDetailActivity.class).getStringExtra(TopicDetailActivity.KEY_TOPIC_TITLE));
	}

	/** Touches the app with that title on the grid's shown page. */
	static void clickGridItem(View grid, String title) throws Exception {
		View pager = grid.findViewById(R.id.view_pager);
		// The touch is given the pager as well as the item, so it passes through the pager as a
		// real touch would.
		touch(pager, find(pager, title));
	}

	/** The item view whose title view shows that title. */
	static View find(View root, String title) {
		// Depth-first search that returns the parent of the first matching title view, which is
		// the whole item, or null if nothing matches.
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
		Activity main = main();
		click(main, R.id.tab_app_category);
		// idle runs pending tasks so the tab has loaded its data before the texts are checked.
		idle();
		ViewGroup titles = (ViewGroup) main.findViewById(R.id.category_title);
		final View grid = main.findViewById(R.id.category_apps);
		// Each title puts the name and its app count on two lines: 3 games, 3 media, 0 education.
		// "1/1" is one of the texts the grid shows.
		shows(titles, "游戏\n3", "影音\n3", "教育\n0");
		shows(grid, "象棋大师", "雪地赛车", "益智方块", "1/1");

		// The third category has no apps. The wait tells its empty cover from the network cover by
		// the cover's empty text.
		titles.getChildAt(2).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				TextView cover = (TextView) grid.findViewById(R.id.loading_exception_content);
				return cover != null && cover.getText().length() == 0; // the empty cover, not the network one
			}
		});
		titles.getChildAt(1).performClick();
		shows(grid, "影音播放器", "家庭K歌", "网络收音机");
		clickGridItem(grid, "家庭K歌");
		detailStarted("com.example.karaoke");
	}

	@Test
	public void topicDetailShowsDescriptionAndAppsAndOpensOne() throws Exception {
		Activity main = main();
		((ViewGroup) main.findViewById(R.id.topic_list_view)).getChildAt(0).performClick();
		Activity topic = opened(TopicDetailActivity.class);
		shows(topic.getWindow().getDecorView(), "合家欢", "周末和家人一起玩", "家庭K歌", "象棋大师", "益智方块");
		clickGridItem(topic.findViewById(R.id.grid_view), "益智方块");
		detailStarted("com.example.puzzlebox");
	}

	@Test
	public void searchListsMatchesOrSaysNoneAndOpensOne() throws Exception {
		click(main(), R.id.main_search);
		Activity search = opened(SearchActivity.class);
		View grid = search.findViewById(R.id.grid_view);
		type(search, R.id.search_edit, "赛车");
		click(search, R.id.search_btn);
		shows(grid, search.getString(R.string.search_find_apps_str, 1), "雪地赛车");
		clickGridItem(grid, "雪地赛车");
		detailStarted("com.example.snowracer");

		type(search, R.id.search_edit, "潜水艇");
		click(search, R.id.search_btn);
		shows(grid, search.getString(R.string.search_no_content));
	}

	@Test
	public void globalSearchSuggestsMatchesAndOpensTheChosenAppsDetail() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the searchable of SearchIntentActivity names the provider that answers the suggestion queries
		assertEquals(R.xml.searchable, app.getPackageManager().getActivityInfo(new ComponentName(app,
				SearchIntentActivity.class), PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
		XmlResourceParser xml = app.getResources().getXml(R.xml.searchable);
		// Skips ahead to the first start tag, the searchable element, to read its suggestion
		// authority.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		String query = "content://" + xml.getAttributeValue("http://schemas.android.com/apk/res/android",
				"searchSuggestAuthority") + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/";
		Cursor rows = app.getContentResolver().query(Uri.parse(query + "方块"), null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("益智方块", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The intent data column holds what the search intent carries as data, and it is passed
		// back unchanged below.
		String pkg = rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals(null, app.getContentResolver().query(Uri.parse(query + "潜水艇"), null, null, null, null));

		Robolectric.buildActivity(SearchIntentActivity.class, new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(pkg)))
				.setup();
		// SearchIntentActivity starts MainActivity; running that started intent is what opens the
		// chosen app's detail.
		main(MainActivity.class, started(MainActivity.class));
		detailStarted("com.example.puzzlebox");
	}

	@Test
	public void aLikeBeforeTheHomeAppsLoadedIsNoCrash() throws Exception {
		// The static invoker is cleared by reflection, and the server is made unreachable, so the
		// home apps are still unloaded when the update broadcast arrives.
		Field recommend = FeatureFragment.class.getDeclaredField("mRecommendApiInvoker");
		recommend.setAccessible(true);
		recommend.set(null, null); // a fresh process: no home apps loaded yet
		serverInReach(false);
		Activity main = screen(MainActivity.class);
		// The test passes if idle() runs the broadcast's work without throwing.
		AppDataUpdateReceiver.sendUpdateAppTopNum(main, "com.example.snowracer", 1); // as the detail page's like
		idle();
	}

	@Test
	public void searchAndTopicShowTheNetworkCoverOrTheirMessages() throws Exception {
		Activity search = screen(SearchActivity.class);
		click(search, R.id.search_btn);
		// An empty keyword gives a toast and no request.
		toast(search.getString(R.string.search_no_keyword));

		type(search, R.id.search_edit, "赛车");
		String netError = search.getString(R.string.please_check_network);
		// Server out of reach but network present: the grid and the topic page show the network
		// cover. The suggestion provider under that authority returns null.
		serverInReach(false);
		click(search, R.id.search_btn);
		shows(search.findViewById(R.id.grid_view), netError);
		assertEquals(null, search.getContentResolver().query(Uri.parse("content://"
				+ "cn.galdarix.haier.tva918.vstoresubclient.search.intentnet.CloudSearchContentProvider/search_suggest_query/赛车"), null, null, null, null));
		Activity topic = screen(TopicDetailActivity.class, new Intent().putExtra(TopicDetailActivity.KEY_TOPIC_ID, "1"));
		shows(topic.findViewById(R.id.grid_view), netError);
		serverInReach(true);

		// With no network at all, search shows a toast instead, and the button stays enabled for
		// another try. ShadowToast.reset clears earlier toasts so toast() sees only the new one.
		network(null);
		ShadowToast.reset();
		click(search, R.id.search_btn);
		toast(netError);
		assertTrue(search.findViewById(R.id.search_btn).isEnabled());
	}
}
