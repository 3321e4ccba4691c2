/*
 * A horizontal progress bar made of two ImageViews in a FrameLayout: a full-width background at
 * index 0 and a fill at index 1 whose width follows the progress. The view's tag from the layout
 * XML picks the background. setProgress stores the value and applies it at once if the view has a
 * width, otherwise onMeasure applies it once a measured width exists.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galdarix.haier.tva800.vstoresubclient.R;

public class SelfProgressBar extends FrameLayout {

	/**
	 * Smallest fill width in pixels whenever progress is positive.
	 */
	private static final int MIN_PROGRESS = 15;
	/**
	 * Shared by the fill view: margins and gravity are set once here, and only the width changes
	 * on each update.
	 */
	private FrameLayout.LayoutParams mLayoutParams;
	private int mProgress;
	private boolean isSetProgressOnLayout = false;

	public SelfProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The tag must be set in XML to "1", "2" or "3"; with no tag this throws
		// NullPointerException, and any other value gets the IllegalArgumentException below.
		String tag = getTag().toString();

		int viewBg = 0;
		if (tag.equals("1")) {
			mLayoutParams.setMargins(5, 4, 4, 4);
			viewBg = R.drawable.jindubg_13;// 进度条背景
		} else if (tag.equals("2")) {
			mLayoutParams.setMargins(5, 4, 4, 4);
			viewBg = R.drawable.jindubg_13_short;
		} else if (tag.equals("3")) {
			mLayoutParams.setMargins(5, 4, 4, 4);
			viewBg = R.drawable.jindubg_13_long;
		} else {
			throw new IllegalArgumentException("no match tag value:tag=" + tag);
		}

		mLayoutParams.gravity = Gravity.CENTER_VERTICAL
				| Gravity.LEFT;
		addView(makeChildView(viewBg, FrameLayout.LayoutParams.MATCH_PARENT),
				0);
		// The fill starts 0 wide, so nothing shows before the first progress is applied.
		addView(makeChildView(R.drawable.progress_small, 0), 1);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		if (getWidth() > 0) {
			isSetProgressOnLayout = false;
			forceSetProgress(mProgress, getWidth());
		} else {
			isSetProgressOnLayout = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The flag is not cleared here, so each measure pass reapplies the stored progress until
		// setProgress runs on a view that already has a width.
		if (isSetProgressOnLayout && getMeasuredWidth()>0) {
			forceSetProgress(mProgress, getMeasuredWidth());
		}
	}

	private ImageView makeChildView(int viewBg, int viewWidth) {
		ImageView child = new ImageView(getContext());
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(viewWidth,
				FrameLayout.LayoutParams.MATCH_PARENT);
		child.setLayoutParams(p);
		child.setBackgroundResource(viewBg);
		return child;
	}

	private void forceSetProgress(int progress, int totalWidth) {
		View v;
		int width;
		v = getChildAt(1);
		if (v != null) {
			if (progress > 0) {
				if (v.getVisibility() == View.INVISIBLE) {
				}
				v.setVisibility(View.VISIBLE);
				// Progress is read on a 1 to 100 scale. Example: width 300 and margins 5 + 4 give
				// (300 - 9 - 15) * (49 / 99f) = 136.6, truncated to 136, plus 15 = 151 for
				// progress 50; progress 1 gives 15 and 100 gives 291, the full inner width.
				width = (int) ((totalWidth - mLayoutParams.leftMargin
						- mLayoutParams.rightMargin - MIN_PROGRESS) * ((progress - 1) / 99f))
						+ MIN_PROGRESS;
				mLayoutParams.width = width;
				v.setLayoutParams(mLayoutParams);
			} else {
				// Zero or negative progress hides the fill.
				v.setVisibility(View.INVISIBLE);
			}
			requestLayout();
		}
	}

	@SuppressWarnings("unused")
	@Deprecated
	public void setMargins(int left, int top, int right, int bottom) {

	}
}
