/*
 * A ViewPager whose pages are grids from a HorizontalGridViewPagerAdapter, turning touches and
 * D-pad keys into item clicks and a cell-by-cell selection that can cross page edges. On touch,
 * ACTION_DOWN hit-tests the current page's children in screen coordinates, and ACTION_UP fires the
 * item click listener when the finger moved no more than 10 px on each axis. On keys, arrowScroll
 * reads mFocusItemIndex as a column and row, computes the next cell, and packs a page mode and an
 * in-page index into one int. It then turns the page if needed and marks the target child with
 * setSelected rather than giving it real focus. mFocusItemIndex, the in-page index shared by key,
 * focus and touch-mode handling, becomes an adapter-wide position through mapPosition.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TableRow;

import cn.galdarix.tv.vstoresubclient.adapter.HorizontalGridViewPagerAdapter;
import cn.galdarix.tv.vstoresubclient.utils.FocusFinderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 该控件的功能主要是：能够响应触摸事件
 * @see #onTouchEvent(MotionEvent)
 * 重写了ViewPager中将所有的孩子设置进焦点的方法
 * @see #onFocusChanged(boolean, int, Rect)   
 * 
 * @see #arrowScroll(int)
 */
public class ViewPagerExt extends ViewPager implements ViewTreeObserver.OnTouchModeChangeListener {
	private static final String TAG=ViewPagerExt.class.getName();
	/**
	 * Pixel tolerance per axis between down and up for a touch to count as a click.
	 */
	private static final int mClickOffset = 10;
	/**
	 * Adapter-wide position of the child last hit by positionToView.
	 */
	private int mClickPosition = -1;
	private float mOldRawX,mOldRawY;
	private HorizontalGridViewPagerAdapter mAdapter;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private View mFocusView;
	
	/**
	 * Page modes, packed into bits 28 and up of the value built by makePageSeletion.
	 */
	private static final int PAGE_PRE = 0;
	private static final int PAGE_CUR = 1;
	private static final int PAGE_NEXT = 2;
	private static final int PAGE_LOST = 3;
	
	List<Integer> eventCode =	 new ArrayList<Integer>();
	/**
	 * Index of the selected child within the current page, or -1 when none is selected.
	 */
	private int mFocusItemIndex = -1;
	/**
	 * True once the pager has taken focus and placed its selection; cleared when UP leaves the top
	 * row for another view, so the next focus gain picks the cell nearest the previous focus
	 * instead of restoring the old one.
	 */
	private boolean mGoinSelected = false;
	public ViewPagerExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stays unfocusable until setAdapter makes it focusable.
		setFocusable(false);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				mOldRawX = event.getRawX();
				mOldRawY = event.getRawY();
				mFocusView = positionToView(mOldRawX,mOldRawY);
				if(mFocusView!=null){
					mFocusView.setPressed(true);
				}
				break;
			case MotionEvent.ACTION_UP:
				if(mFocusView!=null){
					mFocusView.setPressed(false);
				}
				// The hit test reuses the down coordinates; e.g. down at (100,200) and up at
				// (108,195) clicks, while up at (112,200) does not.
				if(Math.abs(event.getRawX() - mOldRawX)<=mClickOffset && Math.abs(event.getRawY() - mOldRawY)<=mClickOffset){
					View vv = positionToView(mOldRawX, mOldRawY);
					// Also skips positions at or past the item count, which can come from cells on
					// a short last page.
					if(mOnItemClickListener!=null && vv!=null &&mClickPosition < mAdapter.getSize()){
						// The parent is null and the adapter-wide position is passed as both
						// position and id.
						mOnItemClickListener.onItemClick(null, vv,mClickPosition, mClickPosition);
					}
				}
				break;
			default:
				break;
		}
		// Super still receives every event, so swipes keep paging the view.
		return super.onTouchEvent(event);
	}
	private View positionToView(final float x, final float y) {
		if(mAdapter!=null){
		Log.e(TAG, "适配器为空");
		List<View> vs = extractView(mAdapter.getBufferView(getCurrentItem()));
		int index = 0;
		// Returns the first child whose screen rectangle holds the point and records its
		// adapter-wide position; a touch on the gap between cells finds nothing.
		for(View v:vs){
			if(contains(v,x,y)){
				mClickPosition = mapPosition(index);
				return v;
			}
			++index;
		}
		Log.e(TAG, "点击在了间格上");
		}
		return null;
	}
	
	private boolean contains(final View v,float x,float y){
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		float vx = location[0];
		float vy = location[1];
		// The bounds are strict, so a point exactly on a cell's edge is not inside it.
		return (vx<x && x<(vx+v.getWidth()))&&(vy<y && y<(vy+v.getHeight())); 
	}
	
	/**
	 * 从GridLayoutExt中拉出所有的孩子节点；
	 * 不是GridLayoutExt时只返回该视图本身
	 */
	private List<View> extractView(View v){
		List<View> vs =  new ArrayList<View>();
		if(v!=null){ 
			if(v instanceof GridLayoutExt){
				GridLayoutExt tables = (GridLayoutExt)v;
				for(int i=0;i<tables.getChildCount();i++){
					View vv = tables.getChildAt(i);
					vs.add(vv);
				}
			}
			else{
				Log.e(TAG, "GridLayoutExt 抽取异常:"+v);
				vs.add(v);
			}
		}
		return vs;
	}
	
	/**
	 * 拉出TableRow中的所有孩子节点
	 */
	private List<View> extractRowView(TableRow row){
		List<View> vs = new ArrayList<View>();
		for(int i=0;i<row.getChildCount();i++){
			View v = row.getChildAt(i);
			vs.add(v);
		}
		return vs;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener){
		this.mOnItemClickListener = clickListener;
	}
	
	
	/**
	 * Any other adapter type throws IllegalArgumentException; the pager only becomes focusable
	 * once it has an adapter.
	 */
	@Override
	public void setAdapter(PagerAdapter adapter) {
		if(!(adapter instanceof HorizontalGridViewPagerAdapter)){
			throw new IllegalArgumentException("the adapter only can be HorizontalGridViewPagerAdapter");
		}
		mAdapter = (HorizontalGridViewPagerAdapter)adapter;
		super.setAdapter(adapter);
		setFocusable(true);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = super.dispatchKeyEvent(event);
		// Acts only on key-down and only when the adapter has items; left and right are left to
		// ViewPager's own key handling, which calls arrowScroll.
		if(event.getAction()==KeyEvent.ACTION_DOWN && haveElement())
		switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_DPAD_DOWN:
				flag = arrowScroll(FOCUS_DOWN);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				flag = arrowScroll(FOCUS_UP);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if(mOnItemClickListener!=null && mFocusItemIndex >= 0 && mFocusItemIndex < mAdapter.getSize()){
					// Clicks the selected cell and reports its adapter-wide position.
					mOnItemClickListener.onItemClick(null,  getPageChildAt(mFocusItemIndex), mapPosition(mFocusItemIndex), mapPosition(mFocusItemIndex));
				}
				break;
			default:
				break;
		}
		return flag;
	}
	private int mapPosition(int pagePosition){
		// E.g. with 8 items per page, index 3 on page 2 maps to 8*2+3 = 19.
		return mAdapter.getPageSize() * getCurrentItem() + pagePosition;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Measures every page exactly to the pager's own size before layout, so each page fills
		// the pager.
		for(int i=0;i<getChildCount();i++){
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(),MeasureSpec.EXACTLY));
		}
		super.onLayout(changed, l, t, r, b);
		
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the spec sizes as they are, whatever the spec mode; the pages are measured in
		// onLayout instead.
		setMeasuredDimension(widthSize,heightSize);
	}
	/**
	 * 查找获得所有孩子的焦点
	 * @return 存在返回焦点Index，其范围为 0~mAdapter.getPageSize()-1
	 * @return -1 不存在返回
	 */
	public int findFocusItem() {
		return mFocusItemIndex;
	}
	private void setSelection(int index){
		// A negative index is ignored; otherwise the child gets real focus rather than only the
		// selected state.
		if(index>=0){
			List<View> vs = extractView(mAdapter.getBufferView(getCurrentItem()));
			vs.get(index).requestFocus();
		}
	}
	
	public void setSelection(){
		// Re-applies the stored selection only after the pager has gained focus at least once.
		if(mGoinSelected)
		setSelected(mFocusItemIndex,true);
	}
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		if(gainFocus && haveElement()){
			int focusIndex;
			if(previouslyFocusedRect!=null){
					// Shifts the rect left by one pager width per page, the offset at which the
					// current page sits, so it can be compared with that page's children.
					previouslyFocusedRect.left -= getWidth()*getCurrentItem();
					previouslyFocusedRect.right -= getWidth()*getCurrentItem();
			}
			// On first entry, or after focus left upward, the cell nearest to the previous focus
			// is chosen; otherwise the earlier cell is restored.
			if(mFocusItemIndex<0 || !mGoinSelected){
				int index = 0;
				List<View> vs = new ArrayList<View>();
				View v = getPageChildAt(index);
				while(v!=null){
					vs.add(v);
					index++;
					v = getPageChildAt(index);
				}
				focusIndex = FocusFinderUtils.findFocus(previouslyFocusedRect,vs);
				setSelected(focusIndex,true);
			}
			else{
				int temp = mFocusItemIndex;
				mFocusItemIndex = Integer.MAX_VALUE;
				setSelected(temp,true);
				
			}
			mGoinSelected = true;
		}
		
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	@Override
	public boolean arrowScroll(int direction){
		boolean handled;
		// With no items the key is still reported as handled.
		if(!haveElement()){
			handled = true;
		}
		else{
		findFocus();
		int page = 0;
		page = nextFocusIndex(direction);
		int pageMode = getNextPage(page);
		int pageIndex = getNextIndex(page);
		handled = false;
		// Page turns use setCurrentItem, which updates getCurrentItem at once, so setSelected
		// finds its child on the new page. PAGE_LOST returns false, and since nextFocusIndex
		// already cleared the old cell, nothing stays selected and focus can move to another view.
		switch(pageMode){
			case PAGE_PRE:
				pageMyLeft();
				setSelected(pageIndex, true);
				handled = true;
				break;
			case PAGE_NEXT:
				pageMyRight();
				setSelected(pageIndex, true);
				handled = true;
				break;
			case PAGE_CUR:
				setSelected(pageIndex, true);
				handled = true;
				break;
			case PAGE_LOST:
				break;
			}
		if(handled){
			playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
		}
		}
		
		return handled;
	}
	/**
	 * 获取当前页中指定位置的孩子
	 * @return null 未在该页面找到
	 */
	public View getPageChildAt(int index){
		// Treats every buffered page view as a GridLayoutExt; an index outside the page gives
		// null.
		GridLayoutExt v = (GridLayoutExt)mAdapter.getBufferView(getCurrentItem());
		return index<v.getChildCount()&&index>=0?v.getChildAt(index):null;
	}
	
	/**
	 * 本方法能自适应的查询上，下，左，右，四个方向上最近的一个控件。
	 * @param direction 移动方向
	 * @return 页面模式与页内焦点Index的组合值
	 */
	private int nextFocusIndex(int direction) {
		int nextPage = PAGE_CUR;
		int x = mFocusItemIndex%mAdapter.getNumColumns();
		int y = mFocusItemIndex/mAdapter.getNumColumns();
	
		switch(direction){
		case View.FOCUS_UP:
		{
			if(y>0){
				y-=1;
			}
			else{
				// In the top row, UP gives up its place only if another view lies above; if none
				// does, x and y are kept and the selection stays put.
				View v = findSystemFocus(FOCUS_UP);
				if(v==null){
					break;
				}
				nextPage = PAGE_LOST;
				mGoinSelected = false;
			}
			break;
		}
		case View.FOCUS_DOWN:
		{
			nextPage = PAGE_CUR;
			int pagesize ;
			// Items on this page: all items when there is one page, the remainder on the last
			// page, otherwise a full page.
			if(mAdapter.getCount()==1){
				pagesize = mAdapter.getSize();
			}
			else{
				if(getCurrentItem()==mAdapter.getCount()-1){
					pagesize = getPageSize(getCurrentItem());
				}
				else{
					pagesize = mAdapter.getPageSize();
				}
			}
			int lines ;
			if(pagesize%mAdapter.getNumColumns()==0){
				lines = pagesize/mAdapter.getNumColumns();
			}
			else{
				lines = pagesize/mAdapter.getNumColumns()+1;
			}
			if(y!=(lines -1)){
				// If no cell lies directly below, the move goes to the last cell of the next row;
				// e.g. 10 items in 4 columns, from index 7 (x3,y1): index 11 is missing, so x =
				// 10%4-1 = 1, y = 2, giving index 9.
				if(getPageChildAt(mFocusItemIndex+mAdapter.getNumColumns())==null){
					y = y + 1;
					x = pagesize%mAdapter.getNumColumns()-1;
				}
				else{
					y =y+1;
				}
			}
			break;
		}
		case View.FOCUS_LEFT:
			// At column 0 LEFT moves to the last column of the same row on the previous page; on
			// the first page the cell is kept.
			if(x==0){
				if(getCurrentItem()>0){
					nextPage = PAGE_PRE;
					x = (mAdapter.getNumColumns()-1);
				}
			}
			else{
				x-=1;
			}
			break;
		case View.FOCUS_RIGHT:
		{
			// On the last page RIGHT moves only if a cell exists to the right; elsewhere, from the
			// last column it moves to column 0 of the next page.
			if(getCurrentItem()==mAdapter.getCount()-1){
				if((x<mAdapter.getNumColumns()-1)&&getPageChildAt(mFocusItemIndex+1)!=null){
					x = x+1;
				}
			}
			else{
				if(x==(mAdapter.getNumColumns()-1)){
					x = 0;
					nextPage = PAGE_NEXT;
					int nextPageSize = getPageSize(getCurrentItem()+1);
					int nextPageLines;
					if(nextPageSize%mAdapter.getNumColumns()==0){
						nextPageLines = nextPageSize/mAdapter.getNumColumns();
					}
					else{
						nextPageLines = nextPageSize/mAdapter.getNumColumns() + 1;
					}
					// The row is clamped to the next page's row count; e.g. 5 items in 4 columns
					// gives 2 rows, so row 2 becomes row 1.
					y = y>nextPageLines-1?nextPageLines-1:y;
				}
				else{
					x = x+1;
				}
			}
			break;
		}
		case View.FOCUS_FORWARD:
			break;
		case View.FOCUS_BACKWARD:
			break;
		}
		// The current cell is deselected before the move, whatever the outcome.
		setSelected(mFocusItemIndex,false);
		return makePageSeletion(nextPage,x,y);
	}
	private View findSystemFocus(int direction){
		return FocusFinder.getInstance().findNextFocus((ViewGroup)getRootView(),this,direction);
	}
	private int makePageSeletion(int pageMode,int x,int y){
		// Row-major index: columns*y + x.
		return makePageSeletion(pageMode,mAdapter.getNumColumns()*y+x);
	}
	public int makePageSeletion(int pageMode,int position){
		// The mode goes into bits 28 and up and the position into the low 28 bits; e.g. PAGE_NEXT
		// with 4 gives 0x20000004, which getNextPage reads back as 2 and getNextIndex as 4.
		return (pageMode<<28)|(position);
	}
	public int getNextPage(int next){
		return (0x30000000&next)>>28;
	}
	public int getNextIndex(int next){
		return 0xfffffff&next;
	}
	private boolean pageMyLeft(){
		// Returns false when there is no page to move to; arrowScroll ignores the result.
		boolean flag = true;
		if (getCurrentItem() > 0) {
			setCurrentItem(getCurrentItem() - 1, true);
		}
		else{
			flag = false;
		}
		return flag;
	}
	private boolean pageMyRight(){
		boolean flag =true;
		if (mAdapter!=null && getCurrentItem() < mAdapter.getCount() - 1) {
			setCurrentItem(getCurrentItem() + 1, true);
		}
		else{
			flag = false;
		}
		return flag;
	}
	
	private void setSelected(int index,boolean selected){
		View v = getPageChildAt(index);
		// Selecting an index with no child, such as a cell past the end of a shorter page, falls
		// back to the page's last child; on an empty page the index becomes -1.
		if(selected){
			mFocusItemIndex = index;
			if(v!=null){
				v.setSelected(selected);
			}
			else{
				int pageSize = getPageSize(getCurrentItem());
				if(pageSize>0){
					setSelected(pageSize-1,selected);
				}
				else{
					mFocusItemIndex = -1;
				}
			}
		}
		else{
			if(v!=null)
			v.setSelected(selected);
		}
	}
	private int getPageSize(int pageIndex){
		// E.g. 20 items with 8 per page gives min(8, 20-16) = 4 on page 2.
		return  mAdapter==null?0:Math.min(mAdapter.getPageSize(),mAdapter.getSize() - mAdapter.getPageSize() * pageIndex);
	}
	
	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		// Entering touch mode drops the selection and clears the first selected child found on the
		// current page.
		if(isInTouchMode){
			mFocusItemIndex = -1;
			for(int i=0;i<getPageSize(getCurrentItem());i++){
				View vv = getPageChildAt(i);
				if(vv.isSelected()){
					vv.setSelected(false);
					break;
				}
			}
		}
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered here and removed on detach, so the pager gets touch-mode changes only while
		// attached.
		ViewTreeObserver treeObserver =	getViewTreeObserver();
		if(treeObserver!=null)
		treeObserver.addOnTouchModeChangeListener(this);
	}
	@Override
	protected void onDetachedFromWindow() {
		ViewTreeObserver treeObserver =	getViewTreeObserver();
		if(treeObserver!=null)
		treeObserver.removeOnTouchModeChangeListener(this);
		super.onDetachedFromWindow();
	}
	private boolean haveElement(){
		return mAdapter!=null && mAdapter.getSize()>0;
	}
	
}
