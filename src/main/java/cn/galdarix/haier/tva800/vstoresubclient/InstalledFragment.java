/*
 * Fills the installed-apps management page and keeps each item's look in step with download and
 * install events. Once the activity is created it restarts loader 0, whose InstalledAppsLoader
 * hands the app list to onLoadFinished. That method stores the list and a new adapter in the
 * inherited data and adapter fields, then shows either the grid or the empty layer. Events arrive
 * through setDownloadState, which finds the AppBean by package, changes its result, status, corner
 * or version, and forces a refresh. viewCall then chooses which of the progress, version and state
 * views each cell shows from the item's Result.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.adapter.HorizontalGridViewPagerAdapter;
import cn.galdarix.tv.vstoresubclient.component.HorizontalGridView;
import cn.galdarix.tv.vstoresubclient.component.SelfProgressBar;
import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Result;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Status;
import cn.galdarix.tv.vstoresubclient.download.AppUpdateMgr;
import cn.galdarix.tv.vstoresubclient.download.InstalledAppsLoader;
import cn.galdarix.tv.vstoresubclient.utils.BindViewCallback;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.List;
import java.util.Map;

/**
 * 描述 : 本地已安装应用管理界面的数据填充
 */
@SuppressLint("NewApi")
public class InstalledFragment extends AppMgrAbsFragment implements
		LoaderManager.LoaderCallbacks<List<AppBean>> {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		MLog.d("已安装界面=====onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.d("已安装界面onActivityResult");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.installed_fragment, container,
				false);

		// These inherited fields are set here because onLoadFinished toggles them, and
		// onCreateView runs before onActivityCreated starts the loader.
		this.noDataLayout = view.findViewById(R.id.no_data_layer);
		this.viewContainer = (HorizontalGridView) view
				.findViewById(R.id.installed_grid_view);
		viewContainer.setViewPagerMargin(23, 80);
		viewContainer.setOnItemClickListener(itemClickListener);
		viewContainer.setOnFocusChangeListener(new MyOnFocusChangeListener());
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MLog.d("InstalledFragment已安装管理页销毁组件视图");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		MLog.d("已安装界面=====onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// 开启数据加载
		getLoaderManager().restartLoader(0, null, this);

	}

	@Override
	public Loader<List<AppBean>> onCreateLoader(int id, Bundle args) {
		MLog.d("已安装界面===========onCreateLoader");
		return new InstalledAppsLoader(getActivity());
	}

	@Override
	public void onLoaderReset(Loader<List<AppBean>> loader) {
		MLog.d("已安装界面===========onLoaderReset");
		// Drops the references so nothing keeps using a list the loader has released.
		data = null;
		adapter = null;
	}

	@Override
	public void onLoadFinished(Loader<List<AppBean>> loader,
			List<AppBean> apps) {
		MLog.d("已安装界面========onLoadFinished");
		// A null list is treated the same as an empty one.
		int dataCount = 0;
		if (apps != null) {
			dataCount = apps.size();
		} else {
			dataCount = 0;
		}
		// Only a non-empty list replaces data and adapter; on empty input the previous values stay
		// and only the visibility flips.
		if (dataCount > 0) {
			data = apps;
			// Keys and view ids pair by position: apkTitle goes to txtview_app_title, apkCorner to
			// imgview_corner, and so on through DownloadPct to txtview_download_value, seven each.
			// viewCall is passed so each cell's visibilities are adjusted per item.
			adapter = new HorizontalGridViewPagerAdapter(getActivity(), data,
					R.layout.list_installed_item, new String[] { "apkTitle",
							"apkCorner", "apkIcon", "curVersion", "strStatus",
							"IntDownloadPercent", "DownloadPct" }, new int[] {
							R.id.txtview_app_title, R.id.imgview_corner,
							R.id.imgview_app_icon, R.id.txtview_app_version,
							R.id.txtview_app_state, R.id.progressbar_dl_value,
							R.id.txtview_download_value }, new int[] { 7, 2, 42, 60 }, viewCall, null);
			viewContainer.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			viewContainer.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
		} else {
			noDataLayout.setVisibility(View.VISIBLE);
			viewContainer.setVisibility(View.GONE);
		}
	}

	private BindViewCallback viewCall = new BindViewCallback() {

		@Override
		public View bindView(View v, int position, Map<String, Object> datas) {
			ViewHolder holder = null;
			// The holder is cached in the view's tag so the findViewById lookups run once per
			// reused view.
			if (v.getTag() == null) {
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// Reads data by position, so data must stay the same list the adapter was built from.
			final AppBean app = data.get(position);
			/*
			 * 根据更新的结果，调整查看的视图
			 */
			switch (app.getResult()) {
			case DOWNLOAD:
				break;
			case ADD_DOWNLOAD_ITEM:
				/*
				 * 只有当更新状态为等待的时候,显示等待字段
				 */
				if (app.getStatus() == Status.WAITING) {
					holder.progressBarDlValue.setVisibility(View.GONE);
					holder.txtviewDlValue.setVisibility(View.GONE);
					holder.appVersion.setVisibility(View.GONE);
					holder.appState.setVisibility(View.VISIBLE);
				} else {
					holder.progressBarDlValue.setVisibility(View.VISIBLE);
					holder.txtviewDlValue.setVisibility(View.VISIBLE);
					holder.appVersion.setVisibility(View.GONE);
					holder.appState.setVisibility(View.GONE);
				}
				break;
			case SUCCESS:
			case PAUSE:
			case INSTALL:
			case SILENCEINSTALL:
				/*
				 * 下载状态显示的控件进行显示控制,下载进度条和已安装管理页面的正常状态
				 */
				holder.progressBarDlValue.setVisibility(View.GONE);
				holder.txtviewDlValue.setVisibility(View.GONE);
				holder.appVersion.setVisibility(View.GONE);
				holder.appState.setVisibility(View.VISIBLE);
				break;
			case UPDATE:
				/*
				 * 下载状态显示的控件进行显示控制,升级状态
				 */
				holder.progressBarDlValue.setVisibility(View.GONE);
				holder.txtviewDlValue.setVisibility(View.GONE);
				holder.appVersion.setVisibility(View.VISIBLE);
				holder.appState.setVisibility(View.GONE);
				break;
			case OPEN:
				/*
				 * 下载状态显示的控件进行显示控制,已安装状态
				 */
				holder.progressBarDlValue.setVisibility(View.GONE);
				holder.txtviewDlValue.setVisibility(View.GONE);
				holder.appVersion.setVisibility(View.VISIBLE);
				holder.appState.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			return v;
		}

		class ViewHolder {
			ImageView appCorner;
			ImageView appIcon;
			TextView appTitle;
			TextView appState;
			TextView appVersion;
			TextView txtviewDlValue;
			SelfProgressBar progressBarDlValue;

			public ViewHolder(View convertView) {
				appCorner = (ImageView) convertView
						.findViewById(R.id.imgview_corner);
				appIcon = (ImageView) convertView
						.findViewById(R.id.imgview_app_icon);
				appTitle = (TextView) convertView
						.findViewById(R.id.txtview_app_title);
				appState = (TextView) convertView
						.findViewById(R.id.txtview_app_state);
				appVersion = (TextView) convertView
						.findViewById(R.id.txtview_app_version);
				txtviewDlValue = (TextView) convertView
						.findViewById(R.id.txtview_download_value);
				progressBarDlValue = (SelfProgressBar) convertView
						.findViewById(R.id.progressbar_dl_value);
			}
		}
	};

	/*
	 * 更新下载进度
	 * 
	 * @param pkgName
	 * 
	 * @param pct (下载进度的百分比)
	 */
	@Override
	protected void setDownloadProgress(final String pkgName, final int pct) {
		// Adds only a log line to the inherited progress handling.
		super.setDownloadProgress(pkgName, pct);
		MLog.d("InstalledFragment已安装管理页,更新数据下载进度" + pct);
	}

	/*
	 * 根据下载结果更改对应item的状态
	 * 
	 * @param pkgName
	 * 
	 * @param result
	 * 
	 * @param status
	 */
	@Override
	protected void setDownloadState(String pkgName, Result result, Status status) {
		// A null or empty package name is logged and ignored, since items are looked up by
		// package.
		if (pkgName == null || "".equals(pkgName)) {
			MLog.e("mylog", "已安装管理接收下载状态时发生错误 pkgName为空");
			return;
		}
		MLog.d("InstalledListFragemtnTest已安装管理界面,接收到result结果:" + result + " status:"
				+ status);
		// SUCCESS and FAIL_SILENCE_INSTALL share downloadSusscess, DOWNLOAD returns the item to
		// its update-or-open state, and CANCEL removes the item.
		switch (result) {
		case ADD_DOWNLOAD_ITEM:
			/*
			 * 设置开始下载状态
			 */
			setStartDownloadState(pkgName);
			break;
		case DOWNLOAD:
			/*
			 * 恢复为默认状态
			 */
			setItemDefaultState(pkgName);
			break;
		case SUCCESS:
			downloadSusscess(pkgName);
			break;
		case CANCEL:
			removeItem(pkgName);
			break;
		case PAUSE:
			pauseDownload(pkgName);
			break;
		case INSTALL:
			setInstalledState(pkgName);
			break;
		case SILENCEINSTALL:
			/*
			 * 设置静默安装动画效果
			 */
			startSilenceInstall(pkgName);
			break;
		case FAIL_SILENCE_INSTALL:
			/*
			 * 静默安装异常后调整其状态为普通下载完成
			 */
			downloadSusscess(pkgName);
			break;
		default:
			// 其他状态不处理
			break;
		}
	}

	/**
	 * 开始下载时更改样式
	 * 
	 * @param pkgName
	 */
	private void setStartDownloadState(String pkgName) {
		// A failed lookup leaves everything unchanged.
		AppBean curApp = getItem(pkgName);
		if (null == curApp) {
			MLog.e("mylog", "应用成功安装完毕之后，没有取到对应的app对象");
			return;
		}
		// Swaps the corner for transparent_shape, replacing for example the update_corner set by
		// setItemDefaultState.
		curApp.setApkCorner(R.drawable.transparent_shape);
		// The refresh makes bindView pick the views again for the changed item.
		adapter.forceNotifyDataSetChanged();
	}

	/**
	 * 安装成功后更改样式为打开：更改应用的状态为完成状态，更改应用的动作为打开应用，刷新整个列表数据
	 * 
	 * @param pkgName
	 */
	private void setInstalledState(String pkgName) {
		AppBean curApp = getItem(pkgName);

		if (null == curApp) {
			MLog.e("mylog", "应用成功安装完毕之后，没有取到对应的app对象");
			return;
		}
		curApp.setStatus(Status.FINISHED);
		curApp.setResult(Result.OPEN);
		// The version is re-read from the installed package; if that returns null, the old version
		// text is kept, otherwise it is formatted with installed_app_version_str.
		AppBean installed = InstalledAppsLoader.getCurApp(getActivity(), pkgName);
		curApp.setCurVersion(installed == null ? curApp.getCurVersion()
				: getString(R.string.installed_app_version_str, installed.getCurVersion()));
		adapter.forceNotifyDataSetChanged();
		MLog.d("安装完成成功后,更改应用对应显示状态 strStatus=" + curApp.getStrStatus()
				+ " updateVersin:" + curApp.getUpdateVersion() + "版本号:"
				+ curApp.getCurVersion());
	}

	/**
	 * 根据应用是否有更新，将应用设为升级状态或打开状态
	 * 
	 * @param pkgName
	 */
	public void setItemDefaultState(String pkgName) {
		// Update availability is queried before the lookup, so it is read even when no item
		// matches.
		boolean isUpgrade = AppUpdateMgr.getInstance().isUpdate(pkgName);

		AppBean curApp = getItem(pkgName);
		if (null == curApp) {
			MLog.e("mylog", "设置应用状态时，没有找到对应应用item");
			return;
		}
		curApp.setStatus(Status.FINISHED);
		// Only the update branch sets a corner; the open branch keeps whatever corner the item
		// already has.
		if (isUpgrade) {
			curApp.setResult(Result.UPDATE);
			curApp.setApkCorner(R.drawable.update_corner);
		} else {
			curApp.setResult(Result.OPEN);
		}
		// Resetting the percent to 0 means a later download starts from an empty bar.
		curApp.setDownloadPercent(0);
		adapter.forceNotifyDataSetChanged();
	}

	/**
	 * Acts only when the grid loses focus while the list is empty, telling the owning screen
	 * through a broadcast.
	 */
	private class MyOnFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (data.size() == 0 && !hasFocus) {
				// The receiver is reached by this action string; the extras carry
				// AppMgrFragment.TAG as the target and code 0.
				Intent it = new Intent("cn.galdarix.tv.vstoresubclient.receiver.ApplicationReceiver");
				it.putExtra("target", AppMgrFragment.TAG);
				it.putExtra("code", 0);
				getActivity().sendBroadcast(it);
			}
		}

	}

}
