/*
 * Binds a list of app entries to list rows that show an icon, a title, a version, a status text
 * and a download progress bar, and picks which of these are visible from each entry's result and
 * status. setData swaps in a new list and triggers a redraw. getCount, getItem and getView all
 * read that same list. Rows are inflated once and then reused, with a ViewHolder kept in each
 * row's tag.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.download.AppBean;

import java.util.List;

public class InstalledAppsAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	/**
	 * Holds the caller's list itself, and only setData calls notifyDataSetChanged, so later edits
	 * to that list need another setData call before they show.
	 */
	private List<AppBean> data;
	
	public InstalledAppsAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setData(List<AppBean> data) { 
		this.data = data; 
		this.notifyDataSetChanged(); 
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list can be shown before any data arrives.
		return data==null?0:data.size();
	}

	@Override
	public AppBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id stays tied to a row only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its child views are cached in the tag, while a recycled row
		// reuses the cached holder and skips findViewById.
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.list_installed_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AppBean app =  data.get(position);
		if(app!=null){
			viewHolder.appIcon.setBackgroundDrawable(app.getApkIcon());
			viewHolder.appTitle.setText(app.getApkTitle());
			viewHolder.appVersion.setText(app.getCurVersion());
			viewHolder.appState.setText(app.getStrStatus());
			// Each case sets the visibility of all four status views, because a recycled row keeps
			// whatever visibility the previous entry left. Only a download that isn't waiting
			// shows the bar and the percentage, UPDATE shows the version instead of the status
			// text, and the other cases show only the status text.
			switch(app.getResult()){
			case ADD_DOWNLOAD_ITEM: //添加下载
				if(app.getStatus() == AppBean.Status.WAITING){//处于等待状态
					viewHolder.progressBarDlValue.setVisibility(View.GONE);
					viewHolder.txtviewDlValue.setVisibility(View.GONE);
					viewHolder.appVersion.setVisibility(View.GONE);
					viewHolder.appState.setVisibility(View.VISIBLE);
				}else{
					viewHolder.progressBarDlValue.setVisibility(View.VISIBLE);
					viewHolder.txtviewDlValue.setVisibility(View.VISIBLE);
					viewHolder.appVersion.setVisibility(View.GONE);
					viewHolder.appState.setVisibility(View.GONE);
					// One percent value drives both views, so 42 sets the bar's progress to 42 and
					// the label to the prefix followed by 42.
					viewHolder.progressBarDlValue.setProgress(app.getIntDownloadPercent());
					viewHolder.txtviewDlValue.setText("已下载:" + app.getIntDownloadPercent());
				}
				break;
			case SUCCESS: //下载完成
				viewHolder.progressBarDlValue.setVisibility(View.GONE);
				viewHolder.txtviewDlValue.setVisibility(View.GONE);
				viewHolder.appVersion.setVisibility(View.GONE);
				viewHolder.appState.setVisibility(View.VISIBLE);
				break;
			case PAUSE: //暂停下载
				viewHolder.progressBarDlValue.setVisibility(View.GONE);
				viewHolder.txtviewDlValue.setVisibility(View.GONE);
				viewHolder.appVersion.setVisibility(View.GONE);
				viewHolder.appState.setVisibility(View.VISIBLE);
				break;
			case UPDATE: //更新下载
				viewHolder.progressBarDlValue.setVisibility(View.GONE);
				viewHolder.txtviewDlValue.setVisibility(View.GONE);
				viewHolder.appVersion.setVisibility(View.VISIBLE);
				viewHolder.appState.setVisibility(View.GONE);
				break;
			case INSTALL: //更新完成未安装
				viewHolder.progressBarDlValue.setVisibility(View.GONE);
				viewHolder.txtviewDlValue.setVisibility(View.GONE);
				viewHolder.appVersion.setVisibility(View.GONE);
				viewHolder.appState.setVisibility(View.VISIBLE);
				break;
				
			}
		}
		return convertView;
	}
	
	
	private class ViewHolder{
		ImageView appIcon;
		TextView appTitle;
		TextView appVersion;
		TextView appState;
		TextView txtviewDlValue;
		ProgressBar progressBarDlValue;
		
		public ViewHolder(View convertView){
			appIcon = (ImageView) convertView.findViewById(R.id.imgview_app_icon);
			appTitle = (TextView) convertView.findViewById(R.id.txtview_app_title);
			appVersion = (TextView) convertView.findViewById(R.id.txtview_app_version);
			appState = (TextView) convertView.findViewById(R.id.txtview_app_state);
			txtviewDlValue = (TextView) convertView.findViewById(R.id.txtview_download_value);
			progressBarDlValue = (ProgressBar) convertView.findViewById(R.id.progressbar_dl_value);
		}
	}

}
