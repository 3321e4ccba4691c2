/*
 * Shows one topic: its id and title come from the launching intent, then two background requests
 * fetch the topic's description and icon and its app list, and each hands its result to a response
 * method on the UI thread. mTopicAppsInvoker is the shared state: the grid's click handler,
 * responseTopicApps and getAppByPkgName all read the app list it holds. A receiver registered in
 * onCreate and unregistered in onDestroy redraws the grid when app state or support-count
 * broadcasts arrive.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.adapter.HorizontalGridViewPagerAdapter;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.AppsRet;
import cn.galdarix.tv.vstoresubclient.api.AppsRet.App;
import cn.galdarix.tv.vstoresubclient.api.SpaceDetailRet;
import cn.galdarix.tv.vstoresubclient.api.SpaceDetailRet.SpaceDetail;
import cn.galdarix.tv.vstoresubclient.component.HorizontalGridView;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.receiver.AppDataUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.task.LoadAppDetailTask;
import cn.galdarix.tv.vstoresubclient.utils.AppStateCallback;
import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader;
import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader.ImageCallback;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.ArrayList;

public class TopicDetailActivity extends BaseActivity {

	/**
	 * Intent extra keys that initData reads; callers put the topic id and display title under
	 * these names before starting this activity.
	 */
	public static final String KEY_TOPIC_ID = "topicId";
	public static final String KEY_TOPIC_TITLE = "topicTitle";

	private String mTopicId;
	private String mTopicTitle;

	private ImageView mTopicIconView;
	private TextView mTopicTitleView;
	private TextView mTopicDescView;
	private HorizontalGridView mTopicAppView;
	/**
	 * Assigned on a worker thread in requestTopicApps and read afterwards on the UI thread, so it
	 * stays null until that task has started.
	 */
	private ApiInvoker<AppsRet> mTopicAppsInvoker;
	private ApiInvoker<SpaceDetailRet> mTopicTitleDetailInvoker;
	private AppDataUpdateReceiver dataUpdateReceiver;
	private HorizontalGridViewPagerAdapter adapter;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_detail_activity);
		this.initView();
		this.initData();
		// The receiver is registered after the requests start, so a broadcast can arrive before
		// the app list exists; getAppByPkgName returns null in that case.
		this.addReceiver();

	}

	private void initView() {
		mTopicIconView = (ImageView) findViewById(R.id.topic_pic);
		mTopicTitleView = (TextView) findViewById(R.id.topic_title);
		mTopicDescView = (TextView) findViewById(R.id.topic_description);
		mTopicAppView = (HorizontalGridView) findViewById(R.id.grid_view);
		mTopicAppView.setViewPagerMargin(5,5);

		mTopicAppView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes straight into the invoker's app list, which depends
				// on the grid showing that list in the same order.
				String pkgName = mTopicAppsInvoker.getRet().getApps().get(position).getPkg();
				LoadAppDetailTask loadAppDetailTask = new LoadAppDetailTask(TopicDetailActivity.this);
				loadAppDetailTask.execute(pkgName);
			}

		});

	}

	private void initData() {

		mTopicId = this.getIntent().getStringExtra(KEY_TOPIC_ID);
		mTopicTitle = this.getIntent().getStringExtra(KEY_TOPIC_TITLE);
		// The intent title is shown at once, before either request returns.
		mTopicTitleView.setText(mTopicTitle);
		this.requestTopicTitleDetail();
		this.requestTopicApps();
		// Reports a visit to this topic, passing the current time in milliseconds as a string.
		UserAction.getInstance().listenerSpaceAction(mTopicId, String.valueOf(System.currentTimeMillis()));

	}

	private void requestTopicApps() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				AndroidApiService apiService = AndroidApiService.getInstance(getApplicationContext());
				// invoke() runs here on the worker thread; its result is read only in
				// onPostExecute, after this method has returned.
				mTopicAppsInvoker = apiService.getTopicApps(mTopicId, 0);
				mTopicAppsInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				TopicDetailActivity.this.responseTopicApps();
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before doInBackground, so the loading cover shows while
				// the request is in flight.
				mTopicAppView.showCoverView(HorizontalGridView.COVER_TYPE_LOADING);
			}

		}.execute();
	}

	private void responseTopicApps() {
		
		ArrayList<App> apps;
		// A null invoker or result surfaces as a NullPointerException and shows the network-error
		// cover, while a result whose app list is null returns without touching the grid.
		try {
			apps = mTopicAppsInvoker.getRet().getApps();
			if(apps == null){
				return;
			}
		} catch (NullPointerException e) {
			mTopicAppView.showCoverView(HorizontalGridView.COVER_TYPE_NET_ERROR);
			return;
		}

		// The adapter is kept in a field so the broadcast handlers can force a redraw after app
		// data changes.
		adapter = new HorizontalGridViewPagerAdapter(this,
				apps, R.layout.catrgory_app_item,
				new String[] { "icon", "title", "price", "supportCount","pkg" },
				new int[] { R.id.recommend_item_icon, R.id.recommend_item_title, R.id.app_item_pay_price, R.id.app_support_count },
				new int[] { 7, 2, 33, 16 },
				new AppStateCallback(TopicDetailActivity.this), null);
		mTopicAppView.setAdapter(adapter);
		
	}

	private void requestTopicTitleDetail() {
		
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
		
				AndroidApiService apiService = AndroidApiService.getInstance(getApplicationContext());
				// Same pattern as requestTopicApps: the invoker is stored in a field on the worker
				// thread and read by responseTopicTitleDetail on the UI thread.
				mTopicTitleDetailInvoker = apiService.getTopicTitleDetail(mTopicId,0);
				mTopicTitleDetailInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				TopicDetailActivity.this.responseTopicTitleDetail();

			}

		}.execute();

	
	}
	
	
	private void responseTopicTitleDetail(){
		
		SpaceDetail spaceDetail;
		// Catches a null invoker, result or detail; in any of these cases the description stays
		// unchanged and no icon is loaded.
		try {
			spaceDetail = mTopicTitleDetailInvoker.getRet().getSpaceDetail();
			mTopicDescView.setText(spaceDetail.getIntro());
		} catch (NullPointerException e) {
			return;
		}
		
		// The icon loads asynchronously, and a null bitmap leaves the current background in place.
		AsyncImageLoader.getInstance(this).asyncLoadDrawable(spaceDetail.getWicon(), new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					mTopicIconView.setBackgroundDrawable(new BitmapDrawable(TopicDetailActivity.this.getResources(), imageDrawable));
				}

			}
		});
		
	
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver that addReceiver registered with register(this); the null check
		// skips this if it was never created.
		if (dataUpdateReceiver != null) {
			this.unregisterReceiver(dataUpdateReceiver);
		}
		super.onDestroy();

	}

	private void addReceiver() {
		dataUpdateReceiver = new AppDataUpdateReceiver() {

			@Override
			protected void updateAppTopCount(String pkgName, int flag) {
				MLog.d("专题详情页面接收到更改顶数量广播 pkgName:" + pkgName + " ,flag:" + flag);
				// Only flag 1 raises the local count by one, for example 12 to 13, and then
				// redraws the grid; other flag values change nothing.
				if (flag == 1) {
					App app = getAppByPkgName(pkgName);
					if (app != null) {
						int curSupport = app.getSupportCount() + 1;
						app.setSupportCount(curSupport);
						if (adapter != null) {
							adapter.forceNotifyDataSetChanged();
						}
					}
				}
			}

			@Override
			protected void updateAppState(String pkgName) {
				if (adapter != null) {
					adapter.forceNotifyDataSetChanged();
				}

			}

		};

		dataUpdateReceiver.register(this);

	}

	/**
	 * Linear search of the fetched apps by package name that returns the first match, or null when
	 * the list is not loaded yet or no app matches; pkgName must not be null.
	 */
	private App getAppByPkgName(String pkgName) {

		if (mTopicAppsInvoker == null || mTopicAppsInvoker.getRet() == null || mTopicAppsInvoker.getRet().getApps() == null) {
			return null;
		}

		int size = mTopicAppsInvoker.getRet().getApps().size();
		for (int i = 0; i < size; i++) {
			App app = mTopicAppsInvoker.getRet().getApps().get(i);
			if (app != null && pkgName.equals(app.getPkg())) {
				return app;
			}
		}

		return null;

	}

}
