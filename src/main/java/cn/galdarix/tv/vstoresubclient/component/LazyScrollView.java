/*
 * A ScrollView that, 200 ms after a touch is released or a D-pad up/down key is pressed, reports
 * to OnScrollListener whether it rests at the bottom, at the top or in between. The delay lets the
 * scroll settle before its position is read. Callbacks only work after getView() is called with a
 * child present, because that call installs both the handler and the touch listener. Through
 * reflection on framework fields, it also swaps the scrollbar thumb when focus changes and pulls
 * the bottom edge glow when D-pad down is pressed at the bottom.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.utils.ReflectionUtils;

/**
 * 自定义ScrollView<br>
 * 可以判断滚动状态：滚动到顶部,滚动到底部,滚动中
 * 
 *
 */
public class LazyScrollView extends ScrollView {
	private static final String tag = "LazyScrollView";
	private OnScrollListener onScrollListener;

	private View view;
	private Handler handler;
	/**
	 * Set once onBottom has been reported and never cleared, so onTop fires only after the bottom
	 * has been reached at least once.
	 */
	private boolean isCanScroll = false;

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (view != null && onScrollListener != null) {
					// Returning false leaves the touch to normal ScrollView handling; this only
					// schedules a position check.
					handler.sendMessageDelayed(handler.obtainMessage(1), 200);
				}
				break;
			}
			return false;
		}

	};

	private void init() {
		this.setOnTouchListener(onTouchListener);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// This counts as the bottom when the content height is at most scrollY plus
					// the view height, with scrollY above 0. For example, content 1000, height 400
					// and scrollY 600 gives onBottom. A scrollY of 0 is always treated as the top,
					// even when the content is short.
					if (view.getMeasuredHeight() <= getScrollY() + getHeight()
							&&getScrollY() != 0) {// 滚动到了底部
						if (onScrollListener != null) {
							onScrollListener.onBottom();
							isCanScroll = true;
						}
					} else if (getScrollY() == 0) {// 滚动到了头部
						if (onScrollListener != null && isCanScroll) {
							onScrollListener.onTop();
						}

					} else {// 滚动中
						if (onScrollListener != null) {
							onScrollListener.onScroll();
						}
					}
					break;
				case 5: 
					// Message 5 checks the bottom with canScrollVertically: the view can still
					// scroll up but not down.
					if(canScrollVertically(-1) && !canScrollVertically(1)){
						onScrollListener.onBottom();
						isCanScroll = true;
					}
				}
			}

		};
	}

	/**
	 * This must be called after the content child is added. With no child, view stays null, the
	 * handler is never created and the key and touch paths post nothing.
	 */
	public void getView() {
		view = getChildAt(0);
		if(view != null){
			init();
		}
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public interface OnScrollListener {
		public void onTop();

		public void onBottom();

		public void onScroll();
	}

	private void setVerticalThumbDrawable(Drawable thumb) {
		// Reads View's private mScrollCache and its scrollBar through reflection to replace the
		// vertical thumb drawable.
		Object scrollCache = ReflectionUtils.getFieldValue(this, "mScrollCache");
		Object scrollBar = ReflectionUtils.getFieldValue(scrollCache, "scrollBar");
		ReflectionUtils.invokeMethod(scrollBar, "setVerticalThumbDrawable",
				new Class[] { Drawable.class }, new Object[] { thumb });
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// The thumb drawable is swapped before super.onFocusChanged runs, so it already matches
		// the new focus state.
		setVerticalThumbDrawable(getResources().getDrawable(
				gainFocus ? R.drawable.app_detail_scrollbar_focus
						: R.drawable.app_detail_scrollbar_unfocus));
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				// At the bottom, a D-pad down press before the normal dispatch pulls the bottom
				// edge glow and redraws it.
				if(arriveBottom()){
					getEdgeGlowBottom().onPull(50f);
					invalidate();
				}
			}
		}
		boolean result = super.dispatchKeyEvent(event);
		// After dispatch, a D-pad down at the bottom posts message 5, and the block below also
		// posts message 1, so the listener may receive onBottom from both.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				if(arriveBottom() && view != null && onScrollListener != null){
					handler.sendMessageDelayed(handler.obtainMessage(5), 200);
				}
			}
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
					|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
				if (view != null && onScrollListener != null) {
					handler.sendMessageDelayed(handler.obtainMessage(1), 200);
				}
			}
		}
		return result;
	}

	private EdgeEffect getEdgeGlowBottom() {
		// Reads ScrollView's private mEdgeGlowBottom field through reflection.
		return (EdgeEffect) ReflectionUtils.getFieldValue(LazyScrollView.this,
				"mEdgeGlowBottom");
	}
	
	private boolean arriveBottom(){
		boolean arriveBottom = false;
		View child = getChildAt(0);
		if(child != null){
			// Requires an exact match: child height 1000, scrollY 600 and view height 400 counts
			// as the bottom, while scrollY 599 does not.
			arriveBottom = child.getHeight() == getScrollY() + getHeight();
		}
		return arriveBottom;
	}
}
