/*
 * Pager adapter that shows one full-size ImageView per element of the JSON array, taking the image
 * resource id from each element's "resid" key.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;

/**
 * 引导页的适配器, 每页显示一张图片(json中的resid)
 */
public class GuideAdapter extends PagerAdapter {
	private Context mContext;
	private JSONArray mJsonArray;

	public GuideAdapter(Context context, JSONArray jsonArray) {
		mContext = context;
		mJsonArray = jsonArray;
	}

	@Override
	public int getCount() {
		return mJsonArray.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		// FIT_XY stretches the image to fill the page and ignores its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// optInt returns 0 when "resid" is absent.
		imageView.setImageResource(mJsonArray.optJSONObject(position).optInt("resid"));
		container.addView(imageView);
		// The page view itself is the key object, which isViewFromObject matches by identity and
		// destroyItem removes.
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
