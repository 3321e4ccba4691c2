/*
 * AdapterView that creates a child for every adapter item at once, with no recycling, lays them
 * left to right with fixed spacing, and scrolls so a focused child is in view. setAdapter and any
 * data change both go through resetList, which rebuilds all children and reapplies the selected
 * mark. In record mode a click stores its position and marks that child selected. The width of
 * each item can be derived from how many items should fit on one screen.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表: 孩子从左到右排列, 获得焦点的孩子滚动到可见区域
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	/** 记录点击的项, 使其保持选中状态 */
	private static final int RECORD_SELECTED = 1;

	private ListAdapter mAdapter;
	private int mHorizontalSpacing;
	/** 一屏显示的项数(可为小数), 为0时孩子按自身宽度显示 */
	private float mEvaluateDisplaySize;
	/**
	 * Only RECORD_SELECTED changes behaviour; any other value leaves clicks unrecorded.
	 */
	private int mRecordType;
	/**
	 * Index among the children; setAdapter resets it to 0, but data changes keep it.
	 */
	private int mSelectedPosition = 0;

	/**
	 * Both a change and an invalidation rebuild every child.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetList();
		}

		@Override
		public void onInvalidated() {
			resetList();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Children get focus first; the list itself takes focus only if no child wants it.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		mHorizontalSpacing = horizontalSpacing;
		requestLayout();
	}

	public void setEvaluateDisplaySize(float evaluateDisplaySize) {
		mEvaluateDisplaySize = evaluateDisplaySize;
		requestLayout();
	}

	public void setRecordType(int recordType) {
		mRecordType = recordType;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Unregistering stops the old adapter's changes from rebuilding this list.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mSelectedPosition = 0;
		scrollTo(0, 0);
		resetList();
	}

	private void resetList() {
		// The in-layout variants avoid a layout request on every removal and addition; one
		// requestLayout follows at the end.
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			// convertView is always null, so every rebuild creates fresh views.
			View child = mAdapter.getView(i, null, this);
			// Made focusable so D-pad navigation can move from item to item.
			child.setFocusable(true);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRecordType == RECORD_SELECTED) {
						// Recorded before performItemClick, so the item listener already sees the
						// new getSelectedView.
						mSelectedPosition = position;
						markSelected();
					}
					performItemClick(v, position, mAdapter.getItemId(position));
				}
			});
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		// If mSelectedPosition is past the new child count, no child is marked.
		markSelected();
		requestLayout();
		invalidate();
	}

	private void markSelected() {
		if (mRecordType == RECORD_SELECTED) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(i == mSelectedPosition);
			}
		}
	}

	@Override
	public View getSelectedView() {
		// Null when the stored position has no child.
		return getChildAt(mSelectedPosition);
	}

	@Override
	public void setSelection(int position) {
		// Moves focus only and leaves mSelectedPosition unchanged; requestChildFocus then scrolls
		// the child into view.
		View child = getChildAt(position);
		if (child != null) {
			child.requestFocus();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int padding = getPaddingTop() + getPaddingBottom();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (mEvaluateDisplaySize > 0) {
			// n items with n-1 gaps fill the width when n*w + (n-1)*s = width, so w = (width + s)
			// / n - s. With width 1000, no padding, spacing 20 and 4.5 items: 1020 / 4.5 = 226.67,
			// cast to 226, minus 20 gives 206.
			int itemWidth = (int) ((width - getPaddingLeft() - getPaddingRight() + mHorizontalSpacing)
					/ mEvaluateDisplaySize) - mHorizontalSpacing;
			// Clamped to 0 so a very narrow list never builds a negative size.
			childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(itemWidth, 0), MeasureSpec.EXACTLY);
		}
		int totalWidth = getPaddingLeft() + getPaddingRight();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// With no display size, a child's width comes from its own lp.width against an
			// unspecified spec. Height always comes from the parent spec minus vertical padding.
			child.measure(mEvaluateDisplaySize > 0 ? childWidthSpec : getChildMeasureSpec(childWidthSpec, 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, padding, lp.height));
			// Spacing is added only between children, never before the first.
			totalWidth += child.getMeasuredWidth() + (i > 0 ? mHorizontalSpacing : 0);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// The total width may exceed the available width; resolveSize clamps it, and the rest is
		// reached by scrolling.
		setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec),
				resolveSize(maxHeight + padding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child is aligned to the top padding, so shorter children are not centred
			// vertically.
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			// Positions are content coordinates; scrollX shifts them on screen.
			left += child.getMeasuredWidth() + mHorizontalSpacing;
		}
	}

	/**
	 * 获得焦点的孩子滚动到可见区域
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		// Edges are compared after subtracting scrollX. For example, with width 1000, no padding
		// and scrollX 0, a child ending at 1100 scrolls to 100. A child cut off on the left
		// scrolls so its left edge meets the left padding.
		super.requestChildFocus(child, focused);
		int right = getWidth() - getPaddingRight();
		if (child.getRight() - getScrollX() > right) {
			scrollTo(child.getRight() - right, 0);
		} else if (child.getLeft() - getScrollX() < getPaddingLeft()) {
			scrollTo(child.getLeft() - getPaddingLeft(), 0);
		}
	}
}
