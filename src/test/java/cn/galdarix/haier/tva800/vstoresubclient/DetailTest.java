/*
 * Opens the app detail page the way the lists do, through LoadAppDetailTask, and checks what it
 * shows for price, install state, download state and votes. StoreServer serves the data and
 * Robolectric's package manager plays the device. Votes are checked both on screen and in
 * StoreServer's record, and failures by their toasts.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galdarix.tv.vstoresubclient.download.AppUpdateMgr;
import cn.galdarix.tv.vstoresubclient.task.LoadAppDetailTask;
import stubs.StoreServer;

/** The app detail page of issue 5: info, the download button's text per state, like and dislike. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends Screens {

	/** Opens that app's detail page from the given screen, as its lists do (LoadAppDetailTask). */
	private static Activity detail(Activity from, String pkg) throws Exception {
		// The task loads the detail and then starts AppDetailActivity. detailStarted returns that
		// intent, and screen builds the activity from it. The wait covers the button, which
		// appears only after the page is filled.
		new LoadAppDetailTask(from).execute(pkg);
		final Activity detail = screen(AppDetailActivity.class, detailStarted(pkg));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.btn_download_app) != null;
			}
		});
		return detail;
	}

	@Test
	public void detailShowsTheAppsInfoAndScreenshots() throws Exception {
		Activity main = main();
		Activity detail = detail(main, "com.example.snowracer");
		// The page shows the price as "6.0元", while the home tile shows "6.00元". A paid app's main
		// button reads as buy.
		shows(detail.getWindow().getDecorView(), "雪地赛车", "6.0元", detail.getString(R.string.version_str, "1.5"),
				detail.getString(R.string.app_size_str, "3.0M"), "在雪山赛道上驾驶越野车");
		assertEquals(4, ((ViewGroup) detail.findViewById(R.id.app_imgs_list_view)).getChildCount());
		assertEquals(detail.getString(R.string.buttonStatusBuy), text(detail, R.id.btn_download_app));

		// A free app shows the price string and a plain download button.
		detail = detail(main, "com.example.puzzlebox");
		shows(detail.findViewById(R.id.txtview_app_paystate), detail.getString(R.string.app_price_str));
		assertEquals(detail.getString(R.string.download_str), text(detail, R.id.btn_download_app));
	}

	@Test
	public void downloadButtonFollowsInstalledAndNewerVersionStates() throws Exception {
		install("com.example.puzzlebox", 3, "0.3", false);
		install("com.example.radio", 1, "0.1", false);
		Activity main = main();
		// Waiting until AppUpdateMgr knows of the radio's update ensures the update check has
		// finished before its page is opened.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return AppUpdateMgr.getInstance().isUpdate("com.example.radio");
			}
		});
		// Version 3 counts as current, so the page shows open and no update button. The radio at
		// 0.1 gets open plus update, and its pay-state line names both versions.
		Activity detail = detail(main, "com.example.puzzlebox");
		assertEquals(detail.getString(R.string.open_app_str), text(detail, R.id.btn_download_app));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_update_app).getVisibility());

		detail = detail(main, "com.example.radio");
		assertEquals(detail.getString(R.string.open_app_str), text(detail, R.id.btn_download_app));
		shows(detail.findViewById(R.id.btn_update_app), detail.getString(R.string.update_str));
		shows(detail.findViewById(R.id.txtview_app_paystate), detail.getString(R.string.update_version_str, "0.1", "1.4"));
	}

	@Test
	public void downloadButtonFollowsDownloadingAndPausedStates() throws Exception {
		// Slows StoreServer's download so the downloading and paused texts can be seen before it
		// finishes.
		StoreServer.setDownloadDelay(200);
		Activity main = main();
		Activity detail = detail(main, "com.example.tvchess");
		View button = detail.findViewById(R.id.btn_download_app);
		button.performClick();
		shows(button, detail.getString(R.string.pause_download_str));
		button.performClick();
		shows(button, detail.getString(R.string.continue_download_str));
		// A new page for the same app reads the paused state. Cancelling then brings back the
		// plain download text.
		detail = detail(main, "com.example.tvchess");
		button = detail.findViewById(R.id.btn_download_app);
		assertEquals(detail.getString(R.string.continue_download_str), text(detail, R.id.btn_download_app));
		click(detail, R.id.btn_cancel_dl_app);
		shows(button, detail.getString(R.string.download_str));
	}

	@Test
	public void likeAndDislikeSendTheVoteAndChangeTheShownCounts() throws Exception {
		String likes = StoreServer.record("app", "com.example.karaoke").get("like");
		// Counts are parsed as long, and the expected value is the record's count plus one.
		String more = String.valueOf(Long.parseLong(likes) + 1);
		Activity main = main();
		View tile = tile(main, 3);
		shows(tile, "家庭K歌", likes);
		tile.performClick();
		Activity detail = screen(AppDetailActivity.class, detailStarted("com.example.karaoke"));
		TextView like = (TextView) detail.findViewById(R.id.appdetail_btn_ding);
		assertEquals(likes, like.getText().toString());
		like.performClick();
		shows(like, more);
		assertEquals(more, StoreServer.record("app", "com.example.karaoke").get("like"));
		// After a like, the dislike button is no longer clickable.
		assertFalse(detail.findViewById(R.id.appdetail_btn_cai).isClickable());
		// The home tile's text joins title, price and like count with newlines, and it already
		// shows the new count.
		shows(main.findViewById(R.id.recommend_list_view), "家庭K歌\n12.00元\n" + more);

		String dislikes = StoreServer.record("app", "com.example.tvplayer").get("dislike");
		detail = detail(main, "com.example.tvplayer");
		TextView dislike = (TextView) detail.findViewById(R.id.appdetail_btn_cai);
		dislike.performClick();
		shows(dislike, String.valueOf(Long.parseLong(dislikes) + 1));
		assertEquals(String.valueOf(Long.parseLong(dislikes) + 1),
				StoreServer.record("app", "com.example.tvplayer").get("dislike"));
	}

	@Test
	public void unknownAppFailedVoteOrNoNetworkShowTheirMessages() throws Exception {
		Activity from = main();
		// An unknown package opens no page, only a toast.
		new LoadAppDetailTask(from).execute("com.example.nosuchapp");
		toast(from.getString(R.string.no_app_detail_infos));

		TextView like = (TextView) detail(from, "com.example.radio").findViewById(R.id.appdetail_btn_ding);
		String likes = like.getText().toString();
		// With the server out of reach, the vote fails with a toast. The count stays as it was,
		// and the like button stays clickable for another try.
		serverInReach(false);
		like.performClick();
		toast("顶踩操作失败");
		serverInReach(true);
		assertEquals(likes, like.getText().toString());
		assertTrue(like.isClickable());

		// With no network, loading a detail gives the check-network toast instead.
		network(null);
		new LoadAppDetailTask(from).execute("com.example.radio");
		toast(from.getString(R.string.please_check_network));
	}
}
