/*
 * A paged grid widget built on a FrameLayout: child 0 is the inflated grid layout (title bar, page
 * counter, previous/next arrows and a ViewPagerExt), and any child after it is a cover (loading,
 * network error or empty data) stacked over the grid. The loading cover is added in the
 * constructor, so the grid starts hidden until a cover is cleared or an adapter is set. The page
 * counter and arrows are refreshed from three places: setAdapter, the adapter's data-change
 * observer, and the page listener once a swipe settles. Each refresh goes through setPageIndex,
 * then updatePageArrow, which also re-centres the arrows vertically on the pager.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.adapter.HorizontalGridViewPagerAdapter;

public class HorizontalGridView extends FrameLayout {
	
	/**
	 * Cover flags for showCoverView: the first three each pick one prebuilt cover view, while
	 * COVER_TYPE_DATA_NONE removes every cover.
	 */
	public static final int COVER_TYPE_LOADING 				= 0xF0;
	public static final int COVER_TYPE_NET_ERROR 				= 0xF1;
	public static final int COVER_TYPE_DATA_EMPTY 			= 0xF2;
	public static final int COVER_TYPE_DATA_NONE 				= 0xF3;
	
	private TextView mPlaceHolder;
	private TextView mMessage;
	
	private RelativeLayout mTitleLayout;
	private TextView mPageIndexView;
	private PageReminder mPreviousPage;
	private PageReminder mNextPage;
	private ViewPagerExt mViewPager;
	private View mLoadingView;
	private View mNetErrorView;
	private View mDataErrorView;
	
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	private HorizontalGridViewPagerAdapter mAdapter;
	private AdapterDataSetObserver mDataSetObserver;
	private LayoutInflater inflater;
	private Context mContext;
	
	/**
	 * Keeps the counter and arrows in step with the adapter: on each notify it re-reads the
	 * pager's current item and re-applies the selection.
	 */
	class AdapterDataSetObserver extends DataSetObserver {
		private Parcelable mInstanceState = null;

		@Override
		public void onChanged() {
			setPageIndex(mViewPager.getCurrentItem() + 1);
			updatePageArrow(mViewPager.getCurrentItem());
			mViewPager.setSelection();
		}

		@Override
		public void onInvalidated() {
		}

		public void clearSavedState() {
			mInstanceState = null;
		}
	}
	
	public HorizontalGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Cover views are inflated once and reused, so showing the same cover again does not
		// rebuild it.
		mLoadingView = inflater.inflate(R.layout.progressing, null);
		mNetErrorView = inflater.inflate(R.layout.load_error_net, null);
		mDataErrorView = inflater.inflate(R.layout.load_error_empty_data, null);	
		View root = inflater.inflate(R.layout.horizontal_grid_view, null);
		initView(root);
		// The grid must be added first, because clearCoverView and showCoverView treat index 0 as
		// the grid and index 1 as the current cover.
		addView(root, layoutParams);
		addView(mLoadingView, layoutParams);
	}
	
	private void initView(View root) {
		mTitleLayout = (RelativeLayout)root.findViewById(R.id.title_layout);
		mPageIndexView = (TextView) root.findViewById(R.id.page_index);
		mPreviousPage = (PageReminder) root.findViewById(R.id.previous_page);
		mNextPage = (PageReminder) root.findViewById(R.id.next_page);
		mViewPager = (ViewPagerExt) root.findViewById(R.id.view_pager);
		mMessage = (TextView) root.findViewById(R.id.message);
		mPlaceHolder = (TextView) root.findViewById(R.id.placeholder);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * 设置适配器
	 * @param adaper 适配器实例
	 */
	public void setAdapter(HorizontalGridViewPagerAdapter adaper) {
		// Clear any existing observer.
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		// Removing the covers here means setting an adapter always reveals the grid, even if an
		// error cover was showing.
		clearCoverView();
		mAdapter = adaper;
		mDataSetObserver = new AdapterDataSetObserver();
		mAdapter.registerDataSetObserver(mDataSetObserver);
		mViewPager.setAdapter(adaper);
		// The counter and arrows are reset to the first page; with 3 pages this shows "1/3", hides
		// the previous arrow and shows the next one.
		setPageIndex(1);
		updatePageArrow(0);
		mViewPager.setSelection();
	}
	
	private void setPageIndex(int index) {
		// The index is capped at the page count, so an empty adapter shows "0/0" instead of "1/0".
		final int currentIndex = Math.min(mAdapter.getCount(), index);
		mPageIndexView.setText(currentIndex + "/" + mAdapter.getCount());
	}
	
	/**
	 * The previous arrow is hidden only on page 0. The next arrow is hidden when there are 0 or 1
	 * pages or on the last page; for example, with a count of 3 and page 2 selected, only the
	 * previous arrow shows. Visibility is only toggled between VISIBLE and INVISIBLE, so an arrow
	 * set to GONE is left as it is.
	 */
	private void updatePageArrow(int selected) {
		if (selected == 0) {
			if (mPreviousPage.getVisibility() == View.VISIBLE) {
				mPreviousPage.setVisibility(View.INVISIBLE);
			}
		} else {
			if (mPreviousPage.getVisibility() == View.INVISIBLE) {
				mPreviousPage.setVisibility(View.VISIBLE);
			}
		}

		if (mAdapter.getCount() == 1 || selected == mAdapter.getCount() - 1||mAdapter.getCount() == 0) {
			if (mNextPage.getVisibility() == View.VISIBLE) {
				mNextPage.setVisibility(View.INVISIBLE);
			}
		} else {
			if (mNextPage.getVisibility() == View.INVISIBLE) {
				mNextPage.setVisibility(View.VISIBLE);
			}
		}
		updatePageArrowPosition();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
		mViewPager.setOnItemClickListener(clickListener);
	}
	
	/**
	 * Toggles the loading view in place without adding or removing it: true hides it and false
	 * shows it.
	 */
	public void switchView(boolean dataCancached) {
		if (dataCancached) {
			mLoadingView.setVisibility(View.INVISIBLE);
		} else {
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}

	public void showCoverView(int flag, String hintInfo) {
		View coverView = null;
		switch (flag) {
		case COVER_TYPE_LOADING:
			coverView = mLoadingView;
			break;

		case COVER_TYPE_NET_ERROR:
			coverView = mNetErrorView;
			break;

		case COVER_TYPE_DATA_EMPTY:
			coverView = mDataErrorView;
			break;
		case COVER_TYPE_DATA_NONE:
			clearCoverView();
			return;

		default:
			break;
		}
		// If the requested cover is already the top child, it returns early and keeps the hint
		// text it already has.
		if (getChildCount() > 1&&getChildAt(1) == coverView) {
			return;
		}
		clearCoverView();
		// The hint is written only when the cover's layout has a loading_exception_content view;
		// otherwise hintInfo is ignored.
		TextView hintView = (TextView)coverView.findViewById(R.id.loading_exception_content);
		if (hintInfo != null && hintView != null) {
			hintView.setText(hintInfo);
		}
		// The cover is added without layout params, so it is placed above the grid at index 1.
		addView(coverView);
	}

	public void showCoverView(int flag, int hintInfo) {
		String hint = getContext().getResources().getString(hintInfo);
		showCoverView(flag, hint);
	}
	
	public void showCoverView(int flag) {
		showCoverView(flag, (String) null);
	}
	
	private void clearCoverView() {
		// Removes children from the end until only the grid at index 0 remains.
		while(getChildCount() > 1) {
			removeViewAt(getChildCount()-1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// FrameLayout's normal measuring runs only when both dimensions are EXACTLY. Otherwise the
		// spec sizes are taken as they are, for example AT_MOST 1920x400 gives 1920x400, and the
		// children are not measured in that branch.
		boolean measureMatchParent = (widthSpecMode == MeasureSpec.EXACTLY
				&& heightSpecMode == MeasureSpec.EXACTLY);
		if (measureMatchParent) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(widthSpecSize, heightSpecSize);
		}
	}

	/**
	 * onPageSelected only records the target page; the counter and arrows change once the scroll
	 * state returns to idle. For example, selecting position 2 shows "3/N" after the swipe
	 * settles.
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		private boolean flag = false;
		private int position;

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE && flag == true) {
				flag = false;
				setPageIndex(position + 1);
				updatePageArrow(position);
			} 
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			flag = true;
			this.position = position;
		}

	}
	
	public void setMessage(String str){
		// Showing the placeholder is part of setting the message; setTitleVisibility(false) hides
		// it again.
		mPlaceHolder.setVisibility(View.VISIBLE);
		mMessage.setText(str);
	}
	
	/**
	 * Besides switching visibility, this sets the title bar's height from one of two dimension
	 * resources.
	 */
	public void setTitleVisibility(boolean visibility) {
		LinearLayout.LayoutParams p = null;
		if(visibility){
			mTitleLayout.setVisibility(View.VISIBLE);
			p = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					mContext.getResources().getDimensionPixelSize(R.dimen.horizontal_gird_view_title_visibility_height));
		} else
		{
			mTitleLayout.setVisibility(View.GONE);
			mPlaceHolder.setVisibility(View.GONE);
			p = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					mContext.getResources().getDimensionPixelSize(R.dimen.horizontal_gird_view_title_invisibility_height));
		}
		mTitleLayout.setLayoutParams(p);
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		// The listener is forwarded to the pager, so focus callbacks report the pager rather than
		// this frame.
		this.mViewPager.setOnFocusChangeListener(l);
	}

	public HorizontalGridViewPagerAdapter getAdapter(){
		return mAdapter;
	}
	
	/**
	 * The top margin goes on the title bar and the bottom margin on the pager; the arrows are then
	 * re-centred against the new pager layout.
	 */
	public void setViewPagerMargin(int marginTop,int marginBottom){
		ViewGroup.MarginLayoutParams vp = (ViewGroup.MarginLayoutParams)mTitleLayout.getLayoutParams();
		vp.setMargins(vp.leftMargin, marginTop, vp.rightMargin, vp.bottomMargin);
		mTitleLayout.setLayoutParams(vp);
		ViewGroup.MarginLayoutParams vp1 = (ViewGroup.MarginLayoutParams)mViewPager.getLayoutParams();
		vp1.setMargins(vp1.leftMargin,vp1.topMargin, vp1.rightMargin, marginBottom);
		mViewPager.setLayoutParams(vp1);
		updatePageArrowPosition();
	}
	
	private void updatePageArrowPosition(){
		// This offset is the vertical centre of the pager's content, measured from its top. For
		// example, a height of 400 with top padding 20 and bottom padding 40 gives
		// (400-40-20)/2+20 = 190.
		int deviation = (mViewPager.getHeight() - mViewPager.getPaddingBottom()-mViewPager.getPaddingTop())/2 + mViewPager.getPaddingTop();
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The top margin is the pager's y plus the centre offset minus half the previous arrow's
		// height; with y 60 and a 50px arrow this is 60+190-25 = 225. Both arrows share this one
		// params object. The values come from the current layout, so before the first layout pass
		// the heights read as 0.
		p.setMargins(0, (int)mViewPager.getY() + deviation - mPreviousPage.getHeight()/2, 0, 0);
		mPreviousPage.setLayoutParams(p);
		mNextPage.setLayoutParams(p);
	}
	
}
