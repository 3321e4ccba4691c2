/*
 * Hosts a two-tab app management screen. onViewCreated builds a TabLayout with an installed-apps
 * tab and a download-manager tab, each backed by a TabListener. The TabListener creates its child
 * fragment on first selection and afterwards attaches or detaches it as tabs change. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy moves focus to the tab bar when
 * the callback target equals TAG. Clicks on the tab layout are passed back to it through onClick.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galdarix.tv.vstoresubclient.component.TabLayout;
import cn.galdarix.tv.vstoresubclient.component.TabView;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.receiver.ApplicationReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

@SuppressLint("NewApi")
public class AppMgrFragment extends Fragment implements View.OnClickListener {

	/**
	 * The ApplicationReceiver callback compares its target with this value, and only a match moves
	 * focus to the tabs.
	 */
	public final static int TAG = -1743580617; // 应用管理的标记。
	private TabLayout tabLayout;
	private BroadcastReceiver mBroadcastReceiver;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MLog.d("应用管理onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBroadcastReceiver = new ApplicationReceiver(new ApplicationReceiver.CallBack() {
			@Override
			public void onReceive(int target, int stateCode) {
				// tabLayout is assigned only in onViewCreated, so this callback relies on the view
				// existing when a matching broadcast arrives.
				if (TAG == target) {
					tabLayout.requestFocus();
				}
			}
		});
		// Only intents whose action is exactly this string reach the receiver.
		IntentFilter iff = new IntentFilter(
				"cn.galdarix.tv.vstoresubclient.receiver.ApplicationReceiver");
		getActivity().registerReceiver(mBroadcastReceiver, iff);
		MLog.d("应用管理onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_appmgr, container, false);
		MLog.d("应用管理onCreateView");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MLog.d("应用管理onActivityCreated");

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tabLayout = (TabLayout) view.findViewById(R.id.tab_layer);
		tabLayout.init(getActivity());
		tabLayout.setOnClickListener(this);
		// The tags "installed" and "download" serve as fragment manager tags. They are also
		// compared in onTabSelected for click counting, so the two uses must stay identical.
		tabLayout
				.addTab(tabLayout
						.newTab(0)
						.setTitle(R.string.my_app_title)
						.setTabListener(
								new TabListener<InstalledFragment>(
										getActivity(), "installed",
										InstalledFragment.class)));
		tabLayout
				.addTab(tabLayout
						.newTab(1)
						.setTitle(R.string.download_mgr_title)
						.setTabListener(
								new TabListener<DownloadFragment>(
										getActivity(), "download",
										DownloadFragment.class)));
		MLog.d("应用管理onViewCreated========");
	}

	@Override
	public void onStart() {
		super.onStart();
		MLog.d("应用管理onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		MLog.d("应用管理onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		MLog.d("应用管理onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		MLog.d("应用管理onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MLog.d("应用管理onDestoryView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate on the same activity.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		MLog.d("应用管理onDestory");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		MLog.d("应用管理onDeatch");
	}

	/**
	 * 分离当前标签页对应的Fragment
	 */
	public void destroyChildFragment() {
		// Calling this before the view has been created does nothing.
		if (tabLayout != null) {
			tabLayout.deatchCurTabView();
		}
	}

	public static class InterestingConfigChanges {
		final Configuration mLastConfiguration = new Configuration();
		int mLastDensity;

		boolean applyNewConfig(Resources res) {
			// updateFrom returns a bit mask of the changed fields and also stores the new
			// configuration, even when false is returned. For example, the first call at 320 dpi
			// returns true (the stored density starts at 0) and records 320. A later change of
			// orientation alone returns false.
			int configChanges = mLastConfiguration.updateFrom(res
					.getConfiguration());
			boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
			if (densityChanged
					|| (configChanges & (ActivityInfo.CONFIG_LOCALE
							| ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				mLastDensity = res.getDisplayMetrics().densityDpi;
				return true;
			}
			return false;
		}
	}

	@SuppressLint("NewApi")
	public static class TabListener<T extends Fragment> implements
			cn.galdarix.tv.vstoresubclient.component.TabView.TabListener {
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final Bundle mArgs;

		public TabListener(Activity activity, String tag, Class<T> clz) {
			this(activity, tag, clz, null);
		}

		public TabListener(Activity activity, String tag, Class<T> clz,
				Bundle args) {
			super();
			this.mActivity = activity;
			this.mTag = tag;
			this.mClass = clz;
			this.mArgs = args;

			// An attached fragment already registered under this tag is detached at once in its
			// own transaction. It is kept as mFragment, so onTabSelected reattaches it instead of
			// creating a new one.
			mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getFragmentManager()
						.beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(TabView tab, FragmentTransaction ft) {
			MLog.d(tab.toString() + " ,onTabSelected");
			// The transaction comes from the tab view; this method only adds operations to it. The
			// first selection instantiates the class with mArgs into app_mgr_layer; mArgs is null
			// when the three-argument constructor was used.
			if (mFragment == null) {// 如果fragment为空则创建并添加
				mFragment = Fragment.instantiate(mActivity, mClass.getName(),
						mArgs);
				ft.add(R.id.app_mgr_layer, mFragment, mTag);
			} else {// 如果有就是attach一下
				ft.attach(mFragment);
			}

			// 点击次数统计
			if (mTag.equals("installed")) {
				// A click event is counted for each selection of a known tag; any other tag is not
				// counted.
				UserAction.getInstance().addClickEventToEventHash(
						UserAction.appManagerClick);
			} else if (mTag.equals("download")) {
				UserAction.getInstance().addClickEventToEventHash(
						UserAction.downloadManagerClick);
			}
		}

		@Override
		public void onTabUnselected(TabView tab, FragmentTransaction ft) {
			MLog.d(tab.toString() + " ,onTabUnSelected");
			if (mFragment != null) {
				// Detaching keeps the instance in mFragment so that a later selection can attach
				// it again.
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(TabView tab, FragmentTransaction ft) {
			// Reselecting a tab only logs and leaves the fragment as it is.
			MLog.d(tab.toString() + " ,onTabReselected");
		}

	}

	@Override
	public void onClick(View view) {
		// Clicks are handed back to the tab layout so that it can work out which tab was hit.
		tabLayout.isClicked(view);
	}
}
