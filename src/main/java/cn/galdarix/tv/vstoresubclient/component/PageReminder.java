/*
 * Replaces the progress bar's indeterminate drawable with a looping frame animation that fades one
 * bitmap down to faint and back up, and sizes the view to that animation. The constructor takes
 * the drawable set from attributes, convert builds the frames by calling clone once per alpha
 * level, and onMeasure uses the result's intrinsic size.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class PageReminder extends ProgressBar {
	private static final int mFrameCount = 20;
	private static final int mDuration = 100;// 动画持续时间

	public PageReminder(Context context, AttributeSet attrs) {
		super(context, attrs);
		Drawable drawable = getIndeterminateDrawable();
		// With 20 frames the first loop yields 20 frames and the second 18, so a 38-frame cycle at
		// 100 ms each, about 3.8 s per loop.
		drawable = convert(drawable, mFrameCount);
		setIndeterminateDrawable(drawable);
	}

	private Drawable convert(Drawable drawable, int frameCount) {
		final AnimationDrawable rotationAnim = new AnimationDrawable();
		int alpha;
		for (int i = frameCount; i > 0; i--) {
			// The 1f forces float division; i / frameCount in ints would give 0 for every i below
			// frameCount. Example: i = 19 gives round(0.95 * 255) = 242, i = 1 gives 13.
			alpha = Math.round(i * 1f / frameCount * 255);
			Drawable d = clone(drawable, alpha);
			rotationAnim.addFrame(d, mDuration);
		}
		// Starting at 2 and stopping before frameCount skips the faintest (13) and fullest (255)
		// frames already added, so the cycle turns at each end without repeating a frame.
		for (int i = 2; i < frameCount; i++) {
			alpha = Math.round(i * 1f / frameCount * 255);
			Drawable d = clone(drawable, alpha);
			rotationAnim.addFrame(d, mDuration);
		}
		rotationAnim.setOneShot(false);
		return rotationAnim;
	}

	private Drawable clone(Drawable drawable, int alpha) {
		// The indeterminate drawable must be a BitmapDrawable; any other type makes this cast
		// throw ClassCastException.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		Bitmap faded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint pnt = new Paint();
		// The paint's alpha scales every pixel drawn onto the transparent ARGB_8888 bitmap, giving
		// a faded copy.
		pnt.setAlpha(alpha);
		Canvas canvas = new Canvas(faded);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.drawBitmap(bitmap, 1, 1, pnt);
		canvas.restore();
		return new BitmapDrawable(getResources(), faded);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		Drawable drawable = getIndeterminateDrawable();
		// The parent's measure specs are ignored, so the view always takes the drawable's own
		// intrinsic size.
		setMeasuredDimension(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
	}
}
