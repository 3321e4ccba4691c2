/*
 * Feeds a GalleryFlow with ad images in an endless loop. The count is nearly unbounded, and
 * positions wrap around the ad list. Each loaded bitmap gets a one-pixel transparent border and is
 * shown either at once or later through a callback that finds the view by its position tag.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.api.FeatureAdsRet;
import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader;
import cn.galdarix.tv.vstoresubclient.utils.GalleryFlow;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

	int mGalleryItemBackground;
	private Activity mContext;

	private GalleryFlow galleryFlow;
	private List<FeatureAdsRet.Ads> ads;
	private Rect mPaddingRect;
	private Gallery.LayoutParams layoutParams;

	public ImageAdapter(Activity c, ArrayList<FeatureAdsRet.Ads> ads, GalleryFlow gf,
			int WindowWidth) {
		this.mContext = c;
		this.ads = ads;
		galleryFlow = gf;
		mPaddingRect = getPadding4Drawable();
		layoutParams = new Gallery.LayoutParams(0, 0);
	}

	public int getCount() {
		// Integer.MAX_VALUE makes the gallery seem endless. An empty list returns 0, so getView
		// never takes a modulo by zero.
		return ads.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ImageView iv;
		if (convertView == null) {
			iv = new ImageView(mContext);
		} else {
			iv = (ImageView) convertView;
		}
		// Wraps the large position range back onto the list. For example, position 7 with 3 ads
		// shows ad 1.
		String imageUrl = ads.get(position % ads.size()).getPicturePath();
		// The callback finds the view again through galleryFlow by this tag. If no view carries
		// the position any more, the lookup returns null and the bitmap is dropped.
		iv.setTag(position);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);

		// Height fills the parent's inner height, and width is one fifth of its inner width. For
		// example, 1000 px wide with 20 px padding on each side gives 192 px. The same
		// layoutParams object is reused for every item view.
		layoutParams.height = parent.getMeasuredHeight()
				- parent.getPaddingTop() - parent.getPaddingBottom();
		layoutParams.width = (parent.getMeasuredWidth()
				- parent.getPaddingLeft() - parent.getPaddingRight()) / 5;
		iv.setLayoutParams(layoutParams);
		iv.setBackgroundResource(R.drawable.gallery_item_selector);
		iv.setPadding(mPaddingRect.left, mPaddingRect.top, mPaddingRect.right,
				mPaddingRect.bottom);
		iv.setImageResource(R.drawable.hawana_0);

		AsyncImageLoader asyncImageLoader = AsyncImageLoader
				.getInstance(mContext);

		Bitmap cacheDrawable = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) galleryFlow
								.findViewWithTag(position);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag
									.setImageBitmap(expandTransparentEdge(imageDrawable));
						}
					}
				});

		if (cacheDrawable != null) {
			iv.setImageBitmap(expandTransparentEdge(cacheDrawable));
		}

		return iv;
	}

	/**
	 * Returns a copy two pixels larger in each dimension, with the source drawn at (1,1). For
	 * example, a 100x60 bitmap becomes 102x62 with a one-pixel transparent margin.
	 */
	private Bitmap expandTransparentEdge(Bitmap source) {
		int w = source.getWidth() + 2;
		int h = source.getHeight() + 2;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.drawBitmap(source, 1, 1, null);
		canvas.restore();
		return bitmap;
	}

	/**
	 * The scale halves with each step of distance from the centre: offset 0 gives 1, and offset 2
	 * gives 0.25.
	 */
	public float getScale(boolean focused, int offset) {
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

	/**
	 * Copies the image into a bitmap of the same size. It then paints an opaque-to-transparent
	 * gradient over the top height/80 rows and the reverse over the bottom height/80 rows. Height
	 * 400 gives 5-row strips, and heights under 80 give none.
	 */
	public Bitmap createReflectedImages(Bitmap originalImage) {
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		new Paint().setAntiAlias(true);
		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
				| Paint.ANTI_ALIAS_FLAG));
		canvas.drawBitmap(originalImage, 0, 0, null);
		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0, 0, 0, height / 80,
				0xFF474E53, 0x00474E53, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setAntiAlias(true);
		canvas.drawRect(0, 0, width, height / 80, paint);

		LinearGradient shader1 = new LinearGradient(0, height - height / 80, 0,
				height, 0x00CBCBCB, 0xFFCBCBCB, Shader.TileMode.CLAMP);
		paint.setShader(shader1);
		canvas.drawRect(0, height - height / 80, width, height, paint);
		return bitmapWithReflection;

	}

	private Rect getPadding4Drawable() {
		Drawable drawable = mContext.getResources().getDrawable(
				R.drawable.common_top_select_edge);
		Rect paddingRect = new Rect();
		drawable.getPadding(paddingRect);

		// Every padding side is reduced by one pixel; for example, padding 10 becomes 9.
		paddingRect.offset(-1, -1);

		return paddingRect;
	}
}
