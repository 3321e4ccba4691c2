/*
 * Keeps an on-screen list of app downloads in step with download broadcasts. setDownloadState
 * sends each result code to a handler that finds the item by package name through getItem, updates
 * its status, result and label, and refreshes the grid adapter. An item that is not yet in the
 * list is fetched from DownloadTaskMgr and inserted at the top. The grid and the empty-state
 * layout are swapped when the list gains its first item or loses its last. Tapping an item opens
 * an option dialog, which is dismissed on pause and on every state broadcast.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import cn.galdarix.tv.vstoresubclient.adapter.HorizontalGridViewPagerAdapter;
import cn.galdarix.tv.vstoresubclient.component.AppMgrOptionDialog;
import cn.galdarix.tv.vstoresubclient.component.HorizontalGridView;
import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Result;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Status;
import cn.galdarix.tv.vstoresubclient.download.DownloadAppBean;
import cn.galdarix.tv.vstoresubclient.download.DownloadTaskMgr;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.List;

@SuppressLint("NewApi")
public class AppMgrAbsFragment extends AbsDownloadFragment{
	
	protected HorizontalGridViewPagerAdapter adapter;
	protected List<AppBean> data;
	protected HorizontalGridView viewContainer;
	protected View noDataLayout;
	private AppMgrOptionDialog optionDialog;
	@Override
	public void onPause() {
		super.onPause();
		this.closeOptionDialog();
	}
	
	@Override
	protected void setDownloadProgress(String pkgName, int progress) {
		// A progress update changes only the item's percent, so a package missing from the list is
		// logged and otherwise ignored.
		AppBean app = this.getItem(pkgName);
		if(app != null){
			app.setDownloadPercent(progress);
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}else{
				MLog.d("下载管理中，刷新下载进度时，adapter为空");
			}
		}else{
			MLog.d("应用管理更新进度时,没有找到对应app对象");
		}
	}

	@Override
	protected void setDownloadState(String pkgName, Result result, Status status) {

		MLog.d("应用管理界面：" + pkgName + "收到广播后，当前result状态:" + result);
		// Any open option dialog is dismissed on every state broadcast, whatever the result,
		// before the item is changed.
		this.closeOptionDialog();
		switch(result){
		case ADD_DOWNLOAD_ITEM:
			this.startDownld(pkgName, status);
			break;
		case SUCCESS:
			this.downloadSusscess(pkgName);
			break;
		case PAUSE:
			this.pauseDownload(pkgName);
			break;
		case INSTALL:
			//下载完成后除去安装包
			AppBean app = this.getItem(pkgName);
			if(app != null)
				this.deletePkFile(pkgName, app.getSaveLocation());
			break;
		case SILENCEINSTALL:
			this.startSilenceInstall(pkgName);
			break;
		case FAIL_SILENCE_INSTALL:
			//处理静默安装失败的情况
			this.downloadSusscess(pkgName);
			break;
		default:
			break;
		}
	}
	
	/**
	 * An item already in the list gets waitState and the waiting label when status is WAITING, and
	 * continueDownload for any other status. Otherwise the app is taken from DownloadTaskMgr,
	 * wrapped in a DownloadAppBean and inserted at index 0. If data is null or the manager has no
	 * such app, the method returns early and leaves visibility unchanged.
	 */
	private void startDownld(String pkgName,Status status) {
		AppBean app = this.getItem(pkgName);
		if(app != null){
			if(AppBean.Status.WAITING == status){
				app.waitState();
				app.setStrStatus(this.getString(R.string.waiting_str));
			}else{
				app.continueDownload();
			}
			adapter.forceNotifyDataSetChanged();
			MLog.d("下载管理页面接收到下载操作时的当前状态 :" + app.toString());
		}else{
			
			AppBean newApp = DownloadTaskMgr.getInstance().getAppBean(pkgName);
			if(newApp != null){
				if(this.data != null){
					DownloadAppBean appBean = new DownloadAppBean(newApp,getActivity());
					MLog.d("mylog", "data===========AppMgrAbsFragment==============" + this.data);
					this.data.add(0,appBean);
					adapter.forceNotifyDataSetChanged();
				}else{
					MLog.d("下载管理页面,接收到添加下载任务通知时，data为空");
					return;
				}
				MLog.d("执行开始下载时，当前列表中没有找到对应项，重新从下载集合中获取该对象");
				
			}else{
				MLog.e("mylog", "DownloadFragment执行开始下载操作时，app对象为空");
				return;
			}
		}
		
		// This is reached only after an item was updated or inserted. For example, the first
		// download added to an empty list makes the grid visible and hides the empty layout.
		if(viewContainer.getVisibility() != View.VISIBLE){
			viewContainer.setVisibility(View.VISIBLE);
			this.noDataLayout.setVisibility(View.GONE);
		}
		
	
		
	}

	protected void pauseDownload(String pkgName) {
		AppBean app = this.getItem(pkgName);
		if(app != null){
			// A paused item also gets status FINISHED, so the result PAUSE is what separates it
			// from downloaded or silent-install items.
			app.setStatus(Status.FINISHED);
			app.setResult(Result.PAUSE);
			app.setStrStatus(this.getString(R.string.yet_pause_str));
			adapter.forceNotifyDataSetChanged();
		}else{
			MLog.e("mylog", "DownloadFragment执行暂停下载操作时，app对象为空");
		}
	}
	
	/**
	 * 更新指定应用的下载状态为静默安装状态
	 * @param pkgName
	 */
	protected void startSilenceInstall(String pkgName) {
		AppBean app = this.getItem(pkgName);
		if(app != null){
			app.setStatus(Status.FINISHED);
			app.setResult(Result.SILENCEINSTALL);
			app.setStrStatus(this.getString(R.string.start_silence_install));
			MLog.d(pkgName + "下载成功，刷新适配器更改状态");
			adapter.forceNotifyDataSetChanged();
		}else{
			MLog.d("应用管理页，执行开始静默安装操作时，没有取到对应的app对象");
		}
		
	}

	
	
	protected void downloadSusscess(String pkgName) {
		AppBean app = this.getItem(pkgName);
		if(app != null){
			
			app.setStatus(Status.FINISHED);
			app.setResult(Result.INSTALL);
			app.setStrStatus(this.getString(R.string.download_success_str));
			MLog.d("下载成功，刷新适配器更改状态");
			adapter.forceNotifyDataSetChanged();
		}else{
			MLog.e("mylog", "应用管理页，更新应用下载成功状态时，app对象为空");
		}
		
	}
	
	@SuppressLint("NewApi")
	protected OnItemClickListener itemClickListener = new OnItemClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is used directly as an index into data, so the adapter's order must
			// match the list order. Items in SILENCEINSTALL get no dialog. The dialog is kept in
			// optionDialog so that closeOptionDialog can dismiss it later.
			AppBean app = data.get(position);
			MLog.d("点击item当前的状态:" + app.toString());
			if(app.getResult() != AppBean.Result.SILENCEINSTALL){
				optionDialog = new AppMgrOptionDialog(AppMgrAbsFragment.this, app);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(optionDialog,"optiondialog");
				ft.commitAllowingStateLoss();
			}else{
				MLog.d("当前状态为静默安装状态，不执行任何操作");
			}
			
			
			
		}
	};

	/**
	 * 继续下载后，刷新item状态
	 * @param pkgName 应用包名
	 */
	public void continueItem(String pkgName) {
		// Only the label is reset to waiting here; status and result stay as they are until a
		// later broadcast updates them.
		AppBean app = this.getItem(pkgName);
		app.setStrStatus(this.getString(R.string.waiting_str));
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * 删除指定item项
	 * @param pkgName
	 */
	public void removeItem(String pkgName) {
		// Only the first item with a matching package name is removed. The loop breaks right after
		// removing it, because the cached size and later indices are no longer valid. An empty or
		// null list still goes through checkNoneData, so the empty layout is shown.
		if(this.data != null && this.data.size() > 0){
			int size = this.data.size();
			AppBean temp = null;
			for(int i=0;i<size;i++){
				temp = this.data.get(i);
				MLog.d("应用名称:" + temp.getPkgName());
				if(pkgName.equals(temp.getPkgName())){
					this.data.remove(i);
					this.checkNoneData();
					adapter.forceNotifyDataSetChanged();
					MLog.d("下载管理删除应用 pkgname=" + pkgName);
					break;
				}
			}
		}else{
			MLog.e("mylog", "删除某项item时，data集合为空");
			this.checkNoneData();
		}
	}

	/**
	 * Only the result field changes; the status and the label text are left as they are.
	 */
	protected void setItemState(String pkgName, Result update) {
		AppBean app = this.getItem(pkgName);
		if(app == null){
			MLog.e("mylog", "设置应用状态时，没有找到对应应用item" );
		}else{
			app.setResult(update);
			adapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * 获取当前集合中指定的app对象
	 * @param pkgName 应用包名
	 */
	protected AppBean getItem(String pkgName) {
		// This is a linear search that returns the first item whose package name equals pkgName.
		// It returns null when data is null, empty or has no match. pkgName must not be null,
		// because equals is called on it.
		if(this.data != null && this.data.size() > 0){
			int size = this.data.size();
			AppBean temp = null;
			for(int i=0;i<size;i++){
				temp = this.data.get(i);
				if(pkgName.equals(temp.getPkgName())){
					return temp;
				}
			}
			MLog.e("mylog", "应用管理界面，没有找到对应的item");
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * 删除item后检查是否全部item都被删空了
	 */
	private void checkNoneData() {
		// This only switches to the empty state; startDownld makes the grid visible again once an
		// item is added.
		if(this.data == null || this.data.size() <= 0){
			this.noDataLayout.setVisibility(View.VISIBLE);
			this.viewContainer.setVisibility(View.GONE);
		}
		
	}
	
	private void closeOptionDialog(){
		if(this.optionDialog != null){
			// Clearing the field after dismissing makes repeated calls do nothing.
			this.optionDialog.dismiss();
			this.optionDialog = null;
		}
	}
}
