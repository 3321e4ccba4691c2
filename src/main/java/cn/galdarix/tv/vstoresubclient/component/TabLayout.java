/*
 * A horizontal strip of TabView children that handles D-pad keys itself and shows the highlight
 * with setSelected, rather than letting each tab take focus. mFocusIndex marks the highlighted
 * child and mSelectIndex the chosen one. Choosing a tab builds one FragmentTransaction in which
 * the previous tab's listener hears it is unselected and the new tab's that it is selected, then
 * commits it. init must supply the Activity before any tab is chosen, and setOnClickListener must
 * come before addTab, because the listener is copied onto each tab as it is added.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.galdarix.haier.tva800.vstoresubclient.R;

public class TabLayout extends LinearLayout {

	private TabView preTabView;
	/**
	 * Kept rather than set on the layout itself; addTab hands it to each tab.
	 */
	private View.OnClickListener mClickListener;
	private Activity mActivity;
	private int mFocusIndex;
	private int mSelectIndex;
	/**
	 * Set when focus arrives so that the next getFocusedRect reports the highlighted tab's bounds
	 * once.
	 */
	private boolean mReCalculateFocusRect = false;

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
	}

	public TabLayout(Context context) {
		this(context, null);
	}

	public void init(Activity aty) {
		mActivity = aty;
	}

	@Override
	public void setOnClickListener(OnClickListener clickListener) {
		this.mClickListener = clickListener;
	}

	public TabView newTab(int index) {
		TabView item = new TabView(getContext());
		int w = (int) getResources().getDimension(R.dimen.appmgr_child_item_width);
		int h = (int) getResources().getDimension(R.dimen.appmgr_child_item_height);
		item.setLayoutParams(new LayoutParams(
				w, h));
		item.setGravity(Gravity.CENTER);
		item.setTextColor(getResources().getColor(R.color.appmgr_tab_item_textcolor));
		item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_36_px));
		// Only the tab built with index 0 starts with the selected background; the others get the
		// focus-right selector.
		item.setBackgroundResource(index == 0 ? R.drawable.appmgr_child_tab_item_selected_selector : R.drawable.appmgr_child_tab_item_focus_right_selector);
		item.setClickable(true);
		return item;
	}

	@SuppressLint("NewApi")
	public void addTab(TabView item) {
		item.setOnClickListener(mClickListener);
		// The first tab added becomes the selected one; without an Activity it is only recorded,
		// and no listener is told.
		if (preTabView == null) {
			preTabView = item;
			if (mActivity == null) {
				return;
			}
			FragmentTransaction ft = mActivity.getFragmentManager()
					.beginTransaction();
			preTabView.notifyTabSelected(preTabView, ft);
			preTabView.setTextColor(getResources().getColor(R.color.main_left_menu_str_focus));
			ft.commit();
		}
		addView(item);
	}

	@SuppressLint("NewApi")
	public boolean isClicked(View view) {
		boolean result = false;
		if (view instanceof TabView) {
			result = true;
			FragmentTransaction ft = mActivity.getFragmentManager()
					.beginTransaction();
			preTabView.notifyTabUnSelected(preTabView, ft);
			preTabView.setTextColor(getResources().getColor(R.color.text_color_black));

			TabView curSel = (TabView) view;
			// The index comes from the tab's text, not its position: 0 for the tab titled
			// my_app_title, 1 for any other.
			if (getResources().getString(R.string.my_app_title).equals(curSel.getText())) {
				mFocusIndex = 0;
				mSelectIndex = 0;
			} else {
				mFocusIndex = 1;
				mSelectIndex = 1;
			}
			// 失去焦点的时候，需要修改背景
			preTabView.setBackgroundResource(mFocusIndex == 1 ? R.drawable.appmgr_child_tab_item_focus_left_selector : R.drawable.appmgr_child_tab_item_focus_right_selector);
			curSel.notifyTabSelected(curSel, ft);
			curSel.setBackgroundResource(R.drawable.appmgr_child_tab_item_selected_selector);
			curSel.setTextColor(getResources().getColor(R.color.main_left_menu_str_focus));
			// The tab just chosen becomes the one unselected on the next click; choosing it again
			// gets unselected and then selected in one transaction, and notifyTabReselected is not
			// called.
			preTabView = curSel;
			ft.commit();
		}
		return result;
	}

	@SuppressLint("NewApi")
	public void deatchCurTabView() {
		if (preTabView != null) {
			FragmentTransaction ft = mActivity.getFragmentManager()
					.beginTransaction();
			// Only the unselect event is sent; preTabView stays as it is.
			preTabView.notifyTabUnSelected(preTabView, ft);
			ft.commit();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Only the ACTION_DOWN of these four keys is consumed; their ACTION_UP and all other keys,
		// such as up and down, go to the default handling, so focus can leave the strip.
		if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Clamped at 0, so LEFT on the first tab keeps it highlighted; RIGHT is clamped
				// the same way at the last child.
				mFocusIndex = Math.max(0, --mFocusIndex);
				toggleFocus(mFocusIndex);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				View focusView = getChildAt(mFocusIndex);
				isClicked(focusView);
				// isClicked may have set mFocusIndex from the tab's title, so the selection takes
				// that value.
				mSelectIndex = mFocusIndex;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mFocusIndex = Math.min(getChildCount() - 1, ++mFocusIndex);
				toggleFocus(mFocusIndex);
				break;
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}

	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		if (!gainFocus) {
			changeFocusState(mFocusIndex, false);
		} else {
			// Regaining focus highlights the chosen tab, not the last one that was highlighted.
			mFocusIndex = mSelectIndex;
			changeFocusState(mFocusIndex, true);
		}
		mReCalculateFocusRect = gainFocus;
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	private void changeFocusState(int index, boolean gainFocus) {
		// index must name an existing child; getChildAt returns null otherwise and setSelected
		// would then throw.
		View focusChild = getChildAt(index);
		focusChild.setSelected(gainFocus);
	}

	private void toggleFocus(int shouldGainFocus) {
		for (int i = 0; i < getChildCount(); i++) {
			changeFocusState(i, shouldGainFocus == i);
		}
	}

	/**
	 * 刚获得焦点时，返回当前焦点标签的范围，而不是整个布局的范围。
	 */
	@Override
	public void getFocusedRect(Rect r) {
		View view = getChildAt(mFocusIndex);
		// Used only once after focus arrives; later calls, or an index with no child, fall back to
		// the whole layout's rectangle.
		if (view != null && view.getParent() == this && mReCalculateFocusRect) {
			view.getFocusedRect(r);
			offsetDescendantRectToMyCoords(view, r);
			mReCalculateFocusRect = false;
		} else {
			super.getFocusedRect(r);
		}
	}
}
