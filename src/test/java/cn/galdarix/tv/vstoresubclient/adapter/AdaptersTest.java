/*
 * Calls list adapters and utilities directly on a bare Robolectric activity. It pumps the main
 * looper by hand with short sleeps, so results from background threads can post back. Two tests
 * cover paging: the grid pager must ask for a missing page once even when the page is built twice,
 * and the list adapter's filter must keep each match once while more pages arrive. Other tests
 * cover clearing the select-mode highlight, laying out an empty ads gallery, and masking a short
 * name.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.galdarix.tv.vstoresubclient.api.FeatureAdsRet;
import cn.galdarix.tv.vstoresubclient.utils.BindViewCallback;
import cn.galdarix.tv.vstoresubclient.utils.CompatibleAdapterExt;
import cn.galdarix.tv.vstoresubclient.utils.GalleryFlow;
import cn.galdarix.tv.vstoresubclient.utils.MethodUtils;

/** Adapters and utils of issue 18, called directly: no screen reaches these cases. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	/**
	 * Each row map's "name" goes to text1 and its "title" goes to text2 of the platform's two-line
	 * item layout.
	 */
	private static final int ROW = android.R.layout.simple_list_item_2;
	private static final String[] FROM = { "name", "title" };
	private static final int[] TO = { android.R.id.text1, android.R.id.text2 };
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void gridPagerCountsAndRequestsEachPageOfItsTotalOnce() throws Exception {
		final List<Map<String, Object>> data = rows("Abc", "Bcd");
		// Without a total, the count is just the rows given: 2.
		assertEquals(2, new HorizontalGridViewPagerAdapter(activity, data, ROW, FROM, TO).getCount());

		final AtomicInteger requests = new AtomicInteger();
		final CountDownLatch answer = new CountDownLatch(1);
		// The total 3 passed last makes getCount report 3 although the data holds only 2 rows.
		HorizontalGridViewPagerAdapter pager = new HorizontalGridViewPagerAdapter(activity, data, ROW, FROM, TO,
				new int[] { 1, 1, 0, 0 }, new HorizontalGridViewPagerAdapter.RequestData() {
					public List<Map<String, Object>> requestData(int pageIndex) {
						requests.incrementAndGet();
						try {
							// The request blocks on the latch, so the second instantiateItem of
							// page 2 happens while the first request is still pending.
							answer.await();
						} catch (InterruptedException e) {
							// An interrupted wait returns no rows.
							return null;
						}
						return rows("Cde");
					}
				}, 3);
		assertEquals(3, pager.getCount());
		FrameLayout pages = new FrameLayout(activity);
		pager.instantiateItem(pages, 2);
		pager.instantiateItem(pages, 2);
		// The 300 ms pause lets any second request start before the answer is released, so a
		// duplicate would be counted.
		Thread.sleep(300);
		answer.countDown();
		// Up to 300 rounds of about 10 ms each pass until the one new row lands; the extra idle
		// runs anything posted after it.
		for (int i = 0; i < 300 && data.size() < 3; i++)
			idle();
		idle();
		assertEquals(1, requests.get());
		// The single answer adds one row to the shared list: 2 + 1 = 3.
		assertEquals(3, data.size());
	}

	@Test
	public void filterKeepsEachMatchingRowOnceWithPagesLoadedMeanwhile() throws Exception {
		CompatibleAdapterExt list = new CompatibleAdapterExt(activity, ROW, FROM, TO, null, new ListView(activity),
				2, 0, new CompatibleAdapterExt.AdapterLoadData() {
					public List<Map<String, Object>> loadData(int pageIndex, CompatibleAdapterExt adapter) {
						// Page 0 gives Abc and Bcd; every other page gives Abd and Cde.
						return pageIndex == 0 ? rows("Abc", "Bcd") : rows("Abd", "Cde");
					}
				});
		until(list, 2);
		list.getFilter().filter("ab");
		// "ab" matches regardless of case, so of Abc and Bcd only Abc stays.
		assertEquals(1, until(list, 1));
		// Asking for row 0's view leads the adapter to load another page while the filter is
		// active.
		list.getView(0, null, new ListView(activity));
		until(list, 3);
		list.getFilter().filter("");
		// Clearing the filter shows all four rows with no duplicates: Abc, Bcd, Abd and Cde.
		assertEquals(4, until(list, 4));

		// Beans instead of maps: the filter must still keep only Abc for "ab".
		CompatibleAdapterExt apps = new CompatibleAdapterExt(activity, Arrays.asList(new App("Abc"), new App("Bcd")),
				ROW, new String[] { "icon", "name" }, TO, (BindViewCallback) null);
		apps.getFilter().filter("ab");
		assertEquals(1, until(apps, 1));
	}

	@Test
	public void selectingAnotherRowClearsTheHighlight() {
		CompatibleAdapterExt list = new CompatibleAdapterExt(activity, rows("Abc", "Bcd"), ROW, FROM, TO);
		ListView parent = new ListView(activity);
		list.setEnableSelectMode(true);
		list.selectItem(0);
		// Row 0's view is made while row 0 is selected, and then reused for row 0 after row 1 is
		// chosen.
		View row = list.getView(0, null, parent);
		list.selectItem(1);
		Drawable back = list.getView(0, row, parent).findViewById(android.R.id.text1).getBackground();
		// The reused view's text must no longer have a yellow color background.
		assertFalse(back instanceof ColorDrawable && ((ColorDrawable) back).getColor() == Color.YELLOW);
	}

	@Test
	public void adsGalleryWithNoAdsLaysOut() {
		GalleryFlow gallery = new GalleryFlow(activity);
		gallery.setAdapter(new ImageAdapter(activity, new ArrayList<FeatureAdsRet.Ads>(), gallery, 1280));
		gallery.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		gallery.layout(0, 0, 1280, 300);
		// With no ads, measuring and laying out at 1280×300 must create no children.
		assertEquals(0, gallery.getChildCount());
	}

	@Test
	public void shortUserNameIsMasked() {
		// "abcd" keeps its first three characters and masks the last.
		assertEquals("abc*", MethodUtils.convertPhoneHide("abcd"));
	}

	/** An app as the store lists it: a name and an icon id. */
	public static class App {
		private final String name;

		App(String name) { this.name = name; }

		public String getName() { return name; }

		/**
		 * Every app returns the same icon id, 7.
		 */
		public Integer getIcon() { return 7; }
	}

	/**
	 * Builds one map per name, with the same value under "name" and "title".
	 */
	private static List<Map<String, Object>> rows(String... names) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String name : names) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", name);
			row.put("title", name);
			rows.add(row);
		}
		return rows;
	}

	/** Runs the main looper until the adapter holds that many rows, or 3 s have passed. */
	private static int until(BaseAdapter adapter, int count) throws InterruptedException {
		// 300 rounds with a 10 ms sleep each is about 3 s; the count is returned even if it never
		// reached the target, so the caller asserts on it.
		for (int i = 0; i < 300 && adapter.getCount() != count; i++)
			idle();
		return adapter.getCount();
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep gives background loader threads time to post their results before the next
		// pass.
		Thread.sleep(10);
	}
}
