/*
 * A RelativeLayout that, on an upward focus move, jumps straight to the tab recorded in
 * MainActivity.mLastFocusTabView when no focusable child lies vertically between that tab and the
 * focused view. Positions are compared in window coordinates so views in different parents can be
 * measured against each other; requestFocus only logs its arguments before the default behaviour.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.galdarix.haier.tva800.vstoresubclient.MainActivity;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.ArrayList;

public class RelativeLayoutExt extends RelativeLayout {

	public RelativeLayoutExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 获取当前获得焦点的View
	 * 
	 * @param direction
	 *            FOCUS_FORWARD, FOCUS_BACKWARD, FOCUS_UP, FOCUS_DOWN (,)FOCUS_LEFT
	 *            FOCUS_RIGHT
	 */
	@Override
	public View focusSearch(View focused, int direction) {
		// Because of the short-circuit, forceFocus is checked only for FOCUS_UP; every other
		// direction uses the default search.
		if(direction==FOCUS_UP && forceFocus(focused)){
			MLog.e("RelativeLayoutExt","强制焦点");
			return MainActivity.mLastFocusTabView;
		}
		return super.focusSearch(focused, direction);
	}

	private boolean forceFocus(View focused) {
		View tab = MainActivity.mLastFocusTabView;
		if(tab!=null){
			// tabTop holds the tab's bottom edge, so the band checked runs from below the tab down
			// to the focused view's top.
			int tabTop = getBottomLocationInWindow(tab);
			int focusTop = getTopLocationInWindow(focused);
			ArrayList<View> focusables = getFocusables(FOCUS_UP);
			for(View v:focusables){
				int top = getTopLocationInWindow(v);
				int bottom = getBottomLocationInWindow(v);
				// Example: tab bottom 100, focused top 400; a child spanning 150 to 250 fits, so
				// normal search runs. top < bottom skips zero-height views.
				if(top>=tabTop && bottom<=focusTop && top<bottom){
					return false;
				}
			}
			return true;
		}
		// With no recorded tab, focus is never forced.
		return false;
	}
	
	/**
	 * 获取view的top值
	 */
	private int getTopLocationInWindow(View v){
		int[] xy =new int[2];
		v.getLocationInWindow(xy);
		return xy[1];
	}
	
	/**
	 * 获取view的bottom值
	 */
	private int getBottomLocationInWindow(View v){
		return getTopLocationInWindow(v)+v.getHeight();
	}
	/**
	 * 请求获取当前控件的焦点
	 * 
	 * @param direction
	 *            FOCUS_FORWARD, FOCUS_BACKWARD, FOCUS_UP, FOCUS_DOWN
	 */
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		Log.i("requestFocus_r", direction + "," + previouslyFocusedRect);
		// 第一个参数是焦点方向；第二个参数是上次获得焦点view的范围。
		return super.requestFocus(direction, previouslyFocusedRect);
	}
	
}
