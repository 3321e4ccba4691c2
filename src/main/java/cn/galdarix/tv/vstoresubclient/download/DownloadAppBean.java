/*
 * Copies an AppBean and adds a Context so the icon can be fetched lazily from apkIconUrl through
 * AsyncImageLoader.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader;

public class DownloadAppBean extends AppBean {
	private Context mContext;
	public DownloadAppBean(AppBean appBean,Context context) {
		super(appBean);
		this.mContext=context;
	}
	private static final long serialVersionUID = -638895930899205247L;
	@Override
	public Drawable getApkIcon() {
		// Loading starts only while no icon is set and a URL exists.
		if (apkIcon==null && apkIconUrl!=null) {
			loadIcon(apkIconUrl);
		}
		return apkIcon;
	}
	private void loadIcon(String url){
		Bitmap icon = AsyncImageLoader.getInstance(mContext).loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap bitmapDrawable, String imageUrl) {
				if(bitmapDrawable!=null){
					apkIcon=new BitmapDrawable(bitmapDrawable);
				}
				
			}
		});
		// A bitmap returned directly is wrapped now. Otherwise apkIcon stays null until the
		// callback sets it, so an early call can return null.
		if(icon!=null){
			this.apkIcon=new BitmapDrawable(icon);
		}
	}
}
