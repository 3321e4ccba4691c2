/*
 * Builds the featured-recommendation screen from three independent background loads: a row of
 * recommended apps, an ad gallery and a row of topic spaces. Each loader stores its network call
 * in a static invoker field and returns null. For that reason onLoadFinished ignores its data
 * argument, and the response methods read the static invoker instead. Because the invokers are
 * static, a later fragment instance finds earlier results, and its loaders deliver at once without
 * a new request. Taps on the rows open an app detail task or a topic screen, and a broadcast
 * receiver registered with the view keeps the recommended row current.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.galdarix.tv.vstoresubclient.adapter.ImageAdapter;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.AppsRet;
import cn.galdarix.tv.vstoresubclient.api.AppsRet.App;
import cn.galdarix.tv.vstoresubclient.api.BaseRet;
import cn.galdarix.tv.vstoresubclient.api.FeatureAdsRet;
import cn.galdarix.tv.vstoresubclient.api.SpaceAppsRet;
import cn.galdarix.tv.vstoresubclient.api.SpaceAppsRet.Space;
import cn.galdarix.tv.vstoresubclient.component.HorizontalListView;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.receiver.AppDataUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.task.LoadAppDetailTask;
import cn.galdarix.tv.vstoresubclient.utils.AppStateCallback;
import cn.galdarix.tv.vstoresubclient.utils.CompatibleAdapterExt;
import cn.galdarix.tv.vstoresubclient.utils.GalleryFlow;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 精品推荐页面
 */
@SuppressLint("NewApi")
public class FeatureFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<BaseRet>> {
	// 推荐应用的loader id
	private static final int LOADER_ID_RECOMMAND = 1;
	// 广告应用的loader id
	private static final int LOADER_ID_AD = 2;
	// 主题应用的loader id
	private static final int LOADER_ID_TOPIC = 3;

	/**
	 * Static invokers hold the last request and its parsed result for each section. Loaders write
	 * them on a background thread and UI code reads them, so they stay null until the first load
	 * has run.
	 */
	private static ApiInvoker<FeatureAdsRet> adApiInvoker;
	private static ApiInvoker<SpaceAppsRet> mTopicApiInvoker;
	private static ApiInvoker<AppsRet> mRecommendApiInvoker;
	/**
	 * Kept in a field so the receiver can refresh the recommended row; it is null until
	 * recommended data has been shown.
	 */
	private CompatibleAdapterExt recommendAdapterExt;
	private AppDataUpdateReceiver dataUpdateReceiver;
	private HorizontalListView mRecommendListView;
	private HorizontalListView mTopicListView;
	private GalleryFlow galleryFlow;
	private ImageAdapter adapter;
	/**
	 * Display width in pixels, read once in onCreate and passed to the ad gallery adapter.
	 */
	private int width;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ids given here must match the cases in onCreateLoader and onLoadFinished, or the
		// loader is never created or its result is dropped.
		getLoaderManager().initLoader(LOADER_ID_RECOMMAND, null, this);
		getLoaderManager().initLoader(LOADER_ID_AD, null, this);
		getLoaderManager().initLoader(LOADER_ID_TOPIC, null, this);
		Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
		width = display.getWidth();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_feature, container, false);
		// 广告位
		galleryFlow = (GalleryFlow) view.findViewById(R.id.Gallery01);

		// 为新品推荐控件设置点击事件
		mRecommendListView = (HorizontalListView) view.findViewById(R.id.recommend_list_view);
		mRecommendListView.setHorizontalSpacing(30);
		mRecommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The position indexes straight into the invoker's app list, the same list the
				// adapter was built from in displayApps.
				String pkgName = mRecommendApiInvoker.getRet().getApps().get(position).getPkg();
				new LoadAppDetailTask(FeatureFragment.this.getActivity()).execute(pkgName);
			}
		});

		// 为主题推荐控件设置点击事件
		mTopicListView = (HorizontalListView) view.findViewById(R.id.topic_list_view);
		mTopicListView.setEvaluateDisplaySize(4.3f);
		mTopicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Topic details need a network fetch, so without a connection only a toast is
				// shown and no screen opens.
				if (!NetworkUtils.isNetworkOpen(getActivity())) {
					ToastUtils.show(getActivity(), R.string.please_check_network);
				} else {
					// This spaces array is the one the topic adapter was built from, so the
					// position maps directly to a space.
					Space space = mTopicApiInvoker.getRet().getSpaces()[position];
					Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
					intent.putExtra(TopicDetailActivity.KEY_TOPIC_ID, space.getId());
					intent.putExtra(TopicDetailActivity.KEY_TOPIC_TITLE, space.getTitle());
					startActivity(intent);
				}
			}
		});
		// The receiver is registered with each new view and unregistered in onDestroyView, so
		// these two calls must stay paired.
		addReceiver();
		return view;
	}

	@Override
	public void onDestroyView() {
		if (dataUpdateReceiver != null) {
			getActivity().unregisterReceiver(dataUpdateReceiver);
		}
		super.onDestroyView();
	}

	// 处理广告位
	private void responseAdApp() {
		// A missing, failed or empty ad result builds no gallery adapter, and the gallery keeps
		// whatever it had before.
		FeatureAdsRet adAppsRet = adApiInvoker.getRet();
		if (adAppsRet == null || !adAppsRet.isSuccess() || adAppsRet.getAds() == null
				|| adAppsRet.getAds().size() <= 0) {
			return;
		}

		final ArrayList<FeatureAdsRet.Ads> ads = adAppsRet.getAds();
		displayAds(ads);
	}

	// 展示广告应用
	private void displayAds(final ArrayList<FeatureAdsRet.Ads> ads) {

		adapter = new ImageAdapter(getActivity(), ads, galleryFlow, width);

		galleryFlow.setAdapter(adapter);
		// 设置是否支持gallery渐变模式
		galleryFlow.setAlphaMode(false);
		// 设置控件是否循环选择
		galleryFlow.setCircleMode(false);
		// 设置间距
		galleryFlow.setSpacing(-14);
		// 设置gallery的默认选项
		galleryFlow.setSelection(Integer.MAX_VALUE / 2);

		// 设置galleryFlow中Item的点击事件
		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is reduced modulo the ad count so any gallery position maps into
				// the list; with 3 ads, position 7 gives index 1.
				int index = position % ads.size();
				FeatureAdsRet.Ads app = ads.get(index);
				new LoadAppDetailTask(getActivity()).execute(app.getPkg());
				// The ad click is recorded with the shared user action tracker after the detail
				// task starts.
				UserAction.getInstance().addClickEventToEventHash(UserAction.adsClick);
			}
		});

	}

	@Override
	public Loader<List<BaseRet>> onCreateLoader(int id, Bundle args) {
		// An unknown id falls through and returns a null loader.
		Loader<List<BaseRet>> loader = null;
		switch (id) {
		case LOADER_ID_RECOMMAND:
			MLog.e("11", "LOADER_ID_RECOMMAND++++++++");
			loader = new RecommandDataLoader(getActivity());
			break;
		case LOADER_ID_AD:
			loader = new AdDataLoader(getActivity());
			break;
		case LOADER_ID_TOPIC:
			loader = new TopicDataLoader(getActivity());
			break;
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<BaseRet>> loader, List<BaseRet> data) {
		// The data argument is always null from these loaders, so each branch reads its static
		// invoker instead.
		switch (loader.getId()) {
		case LOADER_ID_RECOMMAND:
			responseHomeApp();
			break;
		case LOADER_ID_AD:
			responseAdApp();
			break;
		case LOADER_ID_TOPIC:
			responsetNewSpaceApps();
			break;
		default:
			break;
		}
	}

	private void responsetNewSpaceApps() {
		SpaceAppsRet spaceRet = mTopicApiInvoker.getRet();
		// A failed or missing topic result leaves the topic row untouched.
		if (spaceRet == null || !spaceRet.isSuccess()) {
			return;
		}
		Space[] spaces = spaceRet.getSpaces();
		displayApps(spaces);
	}

	/**
	 * 主题推荐
	 */
	private void displayApps(Space[] spaces) {
		// Each space becomes a one-entry map keyed "icon", the only key the topic item layout
		// binds.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Space space : spaces) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", space.getMicon());
			data.add(map);
		}
		CompatibleAdapterExt adapterExt = new CompatibleAdapterExt(getActivity(), data,
				R.layout.topic_app_item, new String[] { "icon" },
				new int[] { R.id.topic_icon }, null, null);
		adapterExt.setReuseConvertView(false);

		mTopicListView.setAdapter(adapterExt);
	}

	/**
	 * 处理精品推荐应用
	 */
	private void responseHomeApp() {
		AppsRet appsRet = mRecommendApiInvoker.getRet();
		// A null app list is rejected here, but an empty one still builds an empty adapter.
		if (appsRet == null || !appsRet.isSuccess() || appsRet.getApps() == null) {
			return;
		}
		displayApps(appsRet.getApps());
	}

	private void displayApps(ArrayList<App> apps) {
		// The adapter binds App objects directly and is stored in the field so the receiver can
		// notify it later.
		recommendAdapterExt = new CompatibleAdapterExt(getActivity(), apps,
				R.layout.catrgory_app_item, new String[] { "icon", "title", "price",
						"supportCount", "pkg" }, new int[] { R.id.recommend_item_icon,
						R.id.recommend_item_title, R.id.app_item_pay_price, R.id.app_support_count },
				new AppStateCallback(getActivity()));

		recommendAdapterExt.setReuseConvertView(false);
		mRecommendListView.setEvaluateDisplaySize(7.3f);
		mRecommendListView.setAdapter(recommendAdapterExt);
		MLog.d("推荐应用的数量:" + apps.size());
	}

	/**
	 * There is nothing to release, since results live in the static invokers rather than in loader
	 * data.
	 */
	@Override
	public void onLoaderReset(Loader<List<BaseRet>> arg0) {
	}

	/**
	 * 为精品推荐界面添加广播
	 */
	private void addReceiver() {
		dataUpdateReceiver = new AppDataUpdateReceiver() {
			@Override
			protected void updateAppTopCount(String pkgName, int flag) {
				// Only flag 1 raises the in-memory support count by one, for example from 12 to
				// 13, and then refreshes the row; other flags are only logged.
				if (flag == 1) {
					AppsRet.App app = getAppByPkgName(pkgName);
					if (app != null) {
						int supportCount = app.getSupportCount();
						app.setSupportCount(supportCount + 1);
						if (recommendAdapterExt != null) {
							recommendAdapterExt.notifyDataSetChanged();
						}
					}
				}
				MLog.d("精品推荐页面接收到更改顶数量广播 pkgName:" + pkgName + " ,flag:" + flag);
			}

			@Override
			protected void updateAppState(String pkgName) {
				// Any state change refreshes the whole recommended row, whatever package it names.
				if (recommendAdapterExt != null) {
					recommendAdapterExt.notifyDataSetChanged();
				}
				MLog.d("精品推荐页面接收到更改顶数量广播 postion:+++++++++++++++++++++==notifyDataSetChanged");
			}
		};
		dataUpdateReceiver.register(getActivity());
	}

	/**
	 * 根据包名获取应用
	 */
	private App getAppByPkgName(String pkgName) {
		// Returns null before data has loaded or when no app matches. Null entries are skipped and
		// the first matching package wins. pkgName must not be null because equals is called on
		// it.
		if (mRecommendApiInvoker == null || mRecommendApiInvoker.getRet() == null) {
			return null;
		}
		ArrayList<App> apps = mRecommendApiInvoker.getRet().getApps();
		if (apps != null) {
			int size = apps.size();
			for (int i = 0; i < size; i++) {
				App curApp = apps.get(i);
				if (null == curApp) {
					continue;
				}
				if (pkgName.equals(curApp.getPkg())) {
					return curApp;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 获取广告应用数据的加载器
	 */
	private static class AdDataLoader extends AsyncTaskLoader<List<BaseRet>> {

		public AdDataLoader(Context context) {
			super(context);
		}

		@Override
		public List<BaseRet> loadInBackground() {
			AndroidApiService apiService = AndroidApiService.getInstance(getContext());
			// The invoker is stored in the static field before invoke runs, so the UI can read its
			// result once delivery happens.
			adApiInvoker = apiService.adsApps(null, 0);
			adApiInvoker.invoke();
			// Returning null is expected, because onLoadFinished ignores the data and reads
			// adApiInvoker.
			return null;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			try {
				// Cached, non-empty ads are delivered at once without a request, while an empty
				// list forces a reload. The NullPointerException catch covers a null invoker,
				// result or list on first start, which also forces a load.
				if (adApiInvoker.getRet().getAds().size() > 0) {
					deliverResult(null);
				} else {
					forceLoad();
				}
			} catch (NullPointerException e) {
				forceLoad();
			}
		}

	}

	/**
	 * 精品推荐应用数据的加载器
	 */
	private static class RecommandDataLoader extends AsyncTaskLoader<List<BaseRet>> {

		public RecommandDataLoader(Context context) {
			super(context);
		}

		@Override
		public List<BaseRet> loadInBackground() {
			AndroidApiService apiService = AndroidApiService.getInstance(getContext());
			// Written before invoke so responseHomeApp and the click handler see this request's
			// result.
			mRecommendApiInvoker = apiService.featureApps(null, 0);
			mRecommendApiInvoker.invoke();
			return null;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			try {
				// This is the same cache check as the ad loader, applied to the recommended app
				// list.
				if (mRecommendApiInvoker.getRet().getApps().size() > 0) {
					deliverResult(null);
				} else {
					forceLoad();
				}
			} catch (NullPointerException e) {
				forceLoad();
			}
		}

	}

	/**
	 * 主题推荐加载
	 */
	private static class TopicDataLoader extends AsyncTaskLoader<List<BaseRet>> {

		public TopicDataLoader(Context context) {
			super(context);
		}

		@Override
		public List<BaseRet> loadInBackground() {
			AndroidApiService apiService = AndroidApiService.getInstance(getContext());
			// Written before invoke so responsetNewSpaceApps and the topic click handler see this
			// request's result.
			mTopicApiInvoker = apiService.spaceApps(0);
			mTopicApiInvoker.invoke();
			return null;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			try {
				// This is the same cache check, applied to the length of the spaces array.
				if (mTopicApiInvoker.getRet().getSpaces().length > 0) {
					deliverResult(null);
				} else {
					forceLoad();
				}
			} catch (NullPointerException e) {
				forceLoad();
			}
		}

	}

}
