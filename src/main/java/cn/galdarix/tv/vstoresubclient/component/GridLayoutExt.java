/*
 * GridLayout that turns its spacing into child margins: each child added gets half the horizontal
 * and half the vertical spacing on every side, so neighbouring cells sit one full spacing apart.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * 带行列间距的GridLayout, 作为HorizontalGridView的一页
 */
public class GridLayoutExt extends GridLayout {
	private int mHorizontalSpacing;
	private int mVerticalSpacing;

	public GridLayoutExt(Context context) {
		super(context);
	}

	/**
	 * Affects only children added afterwards; margins already applied are not updated.
	 */
	public void setHorizontalSpacing(int horizontalSpacing) {
		mHorizontalSpacing = horizontalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		mVerticalSpacing = verticalSpacing;
	}

	/**
	 * 每个孩子用自己的LayoutParams(GridLayout会在其中记下孩子所在的格子), 间距作为边距
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// params must be GridLayout.LayoutParams, or the cast fails. The copy keeps their row and
		// column specs. With spacing 20 each side gets 10, so cells are 20 apart; an odd spacing
		// of 15 gives 7 per side and 14 between cells.
		LayoutParams lp = new LayoutParams((LayoutParams) params);
		lp.setMargins(mHorizontalSpacing / 2, mVerticalSpacing / 2,
				mHorizontalSpacing / 2, mVerticalSpacing / 2);
		super.addView(child, index, lp);
	}
}
