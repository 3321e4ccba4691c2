/*
 * Shows list rows through CompatibleAdapterExt and changes only how image URLs are displayed. Each
 * ImageView is passed to AsyncImageLoader.loadAppDetailImg and gets its bitmap only when the load
 * completes.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader;
import cn.galdarix.tv.vstoresubclient.utils.BindViewCallback;
import cn.galdarix.tv.vstoresubclient.utils.CompatibleAdapterExt;

import java.util.List;
import java.util.Map;

public class AppDetailImgAdapter extends CompatibleAdapterExt {
	
	
	
	
	public AppDetailImgAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to, int[] backgroud,
			BindViewCallback callBack) {
		super(context, data, resource, from, to, backgroud, callBack);
		
	}

	@Override
	protected void setImageURL(final ImageView v, String url) {
		AsyncImageLoader asyncImageLoader = AsyncImageLoader
				.getInstance(mContext);
		// The URL tag lets the callback see whether the view has since been rebound to another
		// URL, so a late bitmap is not drawn into the wrong row.
		v.setTag(url);

		asyncImageLoader.loadAppDetailImg(url,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageDrawable,
							String imageUrl) {
						if (imageDrawable != null && imageUrl.equals(v.getTag())) {
							v.setImageBitmap(imageDrawable);
						} 
					}
				});
	}
}
