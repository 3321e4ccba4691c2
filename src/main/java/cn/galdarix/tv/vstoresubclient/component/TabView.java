/*
 * A TextView used as one tab that passes select, unselect and reselect events, with a
 * FragmentTransaction, to an optional TabListener. It also changes focus: a leftward search never
 * leaves the tabs, and the feature tab turns down real focus on a plain forward request.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;

public class TabView extends TextView {

    /**
     * While null, every notify method does nothing.
     */
    private TabListener tabListener;

    public interface TabListener {
        public void onTabSelected(TabView tab, FragmentTransaction ft);

        public void onTabUnselected(TabView tab, FragmentTransaction ft);

        public void onTabReselected(TabView tab, FragmentTransaction ft);
    }

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setters return this so calls can chain after TabLayout.newTab.
     */
    public TabView setTitle(int resId) {
        setText(resId);
        return this;
    }

    public TabView setTabListener(TabListener listener) {
        tabListener = listener;
        return this;
    }

    public void notifyTabSelected(TabView tab, FragmentTransaction ft) {
        if (tabListener != null) {
            tabListener.onTabSelected(tab, ft);
        }
    }

    public void notifyTabUnSelected(TabView tab, FragmentTransaction ft) {
        if (tabListener != null) {
            tabListener.onTabUnselected(tab, ft);
        }
    }

    public void notifyTabReselected(TabView tab, FragmentTransaction ft) {
        if (tabListener != null) {
            tabListener.onTabReselected(tab, ft);
        }
    }

	@Override
	public View focusSearch(int direction) {
		View nextFocus = super.focusSearch(direction);
		// If the left search finds a non-tab or nothing, focus stays on this tab; other directions
		// are unchanged.
		if(View.FOCUS_LEFT==direction && !(nextFocus instanceof TabView)){
			return this;
		}
		return nextFocus;
	}

	/**
	 * 特色标签在没有上次焦点范围的FOCUS_FORWARD请求下直接返回true，不实际获取焦点。
	 */
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		if(direction == FOCUS_FORWARD && previouslyFocusedRect == null &&
				getResources().getString(R.string.feature_tab_str).equals(getText())){
			return true;
		}
		return super.requestFocus(direction, previouslyFocusedRect);
	}
}
