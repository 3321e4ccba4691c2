/*
 * Shows the download-management page: a loader supplies a list of AppBean, and the list fills a
 * horizontal paged grid, or a "no data" layer when it is empty. Download callbacks from the base
 * class remove rows whose result is DOWNLOAD, CANCEL or INSTALL, and the bind callback sets which
 * views of each cell are visible from that bean's result and status. The fields data, adapter,
 * viewContainer, noDataLayout and itemClickListener come from AppMgrAbsFragment and are shared by
 * every callback here. onCreateView must assign viewContainer and noDataLayout before
 * onActivityCreated starts the loader, because onLoadFinished writes to both.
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
import cn.galdarix.tv.vstoresubclient.download.DownloadAppsLoader;
import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader;
import cn.galdarix.tv.vstoresubclient.utils.BindViewCallback;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.List;
import java.util.Map;

/**
 * 下载管理Fragment
 */
@SuppressLint("NewApi")
public class DownloadFragment extends AppMgrAbsFragment implements LoaderManager.LoaderCallbacks<List<AppBean>> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.d("下载管理界面onCreate方法");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_dl_appmgr, container, false);
        noDataLayout = view.findViewById(R.id.no_data_layer);
        viewContainer = (HorizontalGridView) view.findViewById(R.id.download_app_gridview);
        // The click listener is inherited, so what a click does is defined in the base fragment.
        viewContainer.setOnItemClickListener(itemClickListener);
        viewContainer.setOnFocusChangeListener(new MyOnFocusChangeListener());
        viewContainer.setViewPagerMargin(23, 80);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MLog.d("下载管理页销毁组件视图");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 初始化加载器
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MLog.d("onActivityResult================");
    }

    @Override
    public Loader<List<AppBean>> onCreateLoader(int id, Bundle args) {
        MLog.d("下载管理界面-===================onCreateLoader");
        return new DownloadAppsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<AppBean>> loader, List<AppBean> data) {
        // A null result is treated the same as an empty list, so both show the no-data layer.
        int dataSize = data == null ? 0 : data.size();
        MLog.d("刷新下载适配器,下载管理界面显示数量:" + dataSize);
        if (dataSize > 0) {
            // The list must be stored in the shared field before the adapter is built, because
            // viewCall reads rows back with data.get(index) using the adapter's positions.
            this.data = data;
            // The six keys pair with the six view ids by position: apkTitle fills
            // txtview_app_title, IntDownloadPercent fills progressbar_dl_value, and so on.
            // Reordering one array without the other binds values to the wrong views.
            adapter = new HorizontalGridViewPagerAdapter(getActivity(), this.data, R.layout.list_installed_item, new String[] {
            /* 应用标题 */"apkTitle",
            // 应用图标
            "apkIcon",
            // 更新的版本
            "curVersion",
            // 应用状态
            "strStatus",
            // 下载进度值
            "IntDownloadPercent",
            // 下载进度百分比
            "DownloadPct" }, new int[] {
            // 应用标题
            R.id.txtview_app_title,
            // 应用图标
            R.id.imgview_app_icon,
            // 应用版本信息
            R.id.txtview_app_version,
            // 应用状态信息
            R.id.txtview_app_state,
            // 下载进度值
            R.id.progressbar_dl_value,
            // 下载进度百分比
            R.id.txtview_download_value }, new int[] { 7, 2, 42, 60 }, viewCall, null);
            viewContainer.setAdapter(adapter);
            viewContainer.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            viewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AppBean>> loader) {
        MLog.d("下载管理界面============onLoaderReset");
        // Dropping the references stops the page from keeping the loader's list after a reset. The
        // next onLoadFinished sets both fields again.
        data = null;
        adapter = null;
    }

    /**
	 * 更新下载进度条
	 * 
	 * @param pkgName包名
	 * @param progress进度
	 */
    @Override
    protected void setDownloadProgress(String pkgName, int progress) {
        // The base class handles the progress update; this override only adds logging.
        super.setDownloadProgress(pkgName, progress);
        MLog.d("DownloadFragment下载管理页,pkgName=" + pkgName + " ,更新数据下载进度=" + progress);
    }

    /**
     * 接受状态回调
     * 
     * @param result
     * @param status
     */
    @Override
    protected void setDownloadState(String pkgName, Result result, Status status) {
        // A null or empty package name is rejected here, before the base class sees it, so no row
        // lookup runs on a blank key.
        if (pkgName == null || "".equals(pkgName)) {
            MLog.e("mylog", "DownloadFragment下载管理接收下载状态时发生错误 pkgName为空");
            return;
        }
        super.setDownloadState(pkgName, result, status);
        MLog.d("DownloadFragment下载管理界面,接收到result结果:" + result + " status:" + status + " ,pkgName:" + pkgName);
        // Only these three results remove the row for pkgName. Every other result leaves it in
        // place to be redrawn by viewCall.
        switch (result) {
            case DOWNLOAD:
            case CANCEL:
            case INSTALL:
                removeItem(pkgName);
                break;
            default:
                break;
        }
    }

    /***
     * 更新视图状态
     * 
     * @param pkgName
     *            包名
     * @param result
     *            当前状态
     */
    private void updateState(String pkgName, Result result) {

    }

    /**
     * 视图回调,主要用于改变一些视图样式
     */
    private BindViewCallback viewCall = new BindViewCallback() {

        // The holder is cached in the view's tag, so a recycled cell skips the findViewById
        // lookups. index must lie within the shared data list.
        @Override
        public View bindView(View v, int index, Map<String, Object> dataSet) {
            ViewHolder viewHolder = null;
            if (v.getTag() == null) {
                viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            AppBean appBean = data.get(index);
            // In every handled case the version text is hidden. For example, an ADD_DOWNLOAD_ITEM
            // bean with status WAITING shows only the state text. The same result with any other
            // status shows the progress bar and percent instead. Results not listed fall to
            // default and leave the recycled cell's visibility unchanged.
            switch (appBean.getResult()) {
                case ADD_DOWNLOAD_ITEM:
                    // 正在等待 显示“等待”并隐藏进度条
                    if (appBean.getStatus() == Status.WAITING) {
                        viewHolder.progressBarDlValue.setVisibility(View.GONE);
                        viewHolder.txtviewDlValue.setVisibility(View.GONE);
                        viewHolder.appVersion.setVisibility(View.GONE);
                        viewHolder.appState.setVisibility(View.VISIBLE);
                        // 下载中 显示进度条,隐藏状态信息
                    } else {
                        viewHolder.progressBarDlValue.setVisibility(View.VISIBLE);
                        viewHolder.txtviewDlValue.setVisibility(View.VISIBLE);
                        viewHolder.appVersion.setVisibility(View.GONE);
                        viewHolder.appState.setVisibility(View.GONE);
                    }
                    break;
                // Paused, installing and silent-install rows show only the state text, with no
                // progress bar.
                case PAUSE:
                case INSTALL:
                case SILENCEINSTALL:
                    viewHolder.progressBarDlValue.setVisibility(View.GONE);
                    viewHolder.txtviewDlValue.setVisibility(View.GONE);
                    viewHolder.appVersion.setVisibility(View.GONE);
                    viewHolder.appState.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS:
                    // 下载完成
                    viewHolder.progressBarDlValue.setVisibility(View.GONE);
                    viewHolder.txtviewDlValue.setVisibility(View.GONE);
                    viewHolder.appVersion.setVisibility(View.GONE);
                    viewHolder.appState.setVisibility(View.VISIBLE);
                    break;
                case FAIL_CONNECT_TO_SERVER:
                    // 连接服务器失败
                    viewHolder.progressBarDlValue.setVisibility(View.GONE);
                    viewHolder.txtviewDlValue.setVisibility(View.GONE);
                    viewHolder.appVersion.setVisibility(View.GONE);
                    viewHolder.appState.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The icon is fetched asynchronously only when the bean has no icon yet and does have
            // a URL. Otherwise the adapter's "apkIcon" binding is left as it is.
            if (appBean.getApkIcon() == null && appBean.getApkIconUrl() != null) {
                AsyncImageLoader.loadIcon(getActivity(), viewHolder.appIcon, appBean.getApkIconUrl());
            }
            return v;
        }

        // Holds the six views of one grid cell, looked up once per inflated view.
        class ViewHolder {
            // 应用图标
            ImageView appIcon;
            // 应用名称
            TextView appTitle;
            // 应用版本
            TextView appVersion;
            // 应用状态
            TextView appState;
            // 下载进度百分比
            TextView txtviewDlValue;
            // 下载进度条
            SelfProgressBar progressBarDlValue;

            public ViewHolder(View convertView) {
                appIcon = (ImageView) convertView.findViewById(R.id.imgview_app_icon);
                appTitle = (TextView) convertView.findViewById(R.id.txtview_app_title);
                appVersion = (TextView) convertView.findViewById(R.id.txtview_app_version);
                appState = (TextView) convertView.findViewById(R.id.txtview_app_state);
                txtviewDlValue = (TextView) convertView.findViewById(R.id.txtview_download_value);
                progressBarDlValue = (SelfProgressBar) convertView.findViewById(R.id.progressbar_dl_value);
                // The margins are set once when the holder is created, so every cell reusing this
                // holder keeps them.
                progressBarDlValue.setMargins(5, 4, 4, 4);
            }
        }

    };

    /**
     * 焦点监听
     * 
     */
    private class MyOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only when the list is empty and the grid is losing focus does this broadcast the
            // ApplicationReceiver action, with target set to AppMgrFragment's TAG and code 1. A
            // non-empty list or a focus gain sends nothing.
            if (data.size() == 0 && !hasFocus) {
                // 封装事件
                Intent it = new Intent("cn.galdarix.tv.vstoresubclient.receiver.ApplicationReceiver");
                // 设置目标发送到的地方
                it.putExtra("target", AppMgrFragment.TAG);
                it.putExtra("code", 1);
                getActivity().sendBroadcast(it);
            }
        }
    }
}
