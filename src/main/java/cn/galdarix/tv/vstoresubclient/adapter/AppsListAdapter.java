/*
 * Declares a list adapter that can also show download progress for each package name.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

import android.widget.ListAdapter;

interface AppsListAdapter extends ListAdapter{
	void setDownloadProgress(String packageName,int progress);
	void notifyDataSetChanged();
}
