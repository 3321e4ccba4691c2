/*
 * Shows a four-page swipeable help guide and finishes with RESULT_OK once the user confirms on the
 * last page. onCreate builds a JSON array of image resource ids for GuideAdapter and wires the
 * pager's click, touch and page listeners. Three seconds later it broadcasts a request to close
 * the loading page. onPageSelected keeps current in step with the shown page, and every exit path
 * (center or enter key, click, touch-up inside a scaled region) checks current against the last
 * index before finishing. Back is swallowed in dispatchKeyEvent, so it never closes the guide.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import cn.galdarix.tv.vstoresubclient.adapter.GuideAdapter;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener,
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Each entry becomes one page in this order, and its length decides which page counts as last.
	 */
	private int[] pics = { R.drawable.help1, R.drawable.help2,
			R.drawable.help3, R.drawable.help4 };
	private ViewPager viewPager;
	private JSONArray mJsonArray;
	private GuideAdapter adapter;
	/**
	 * Starts at 0 to match the pager's first page and changes only in onPageSelected.
	 */
	private int current = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		init();
		Handler handler = new Handler();
		// The Handler is created on the main thread in onCreate, so this one-shot runnable runs
		// there after 3000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 关闭启动页
				MainPageUpdateReceiver
						.sendCloseLoadingPage(getApplicationContext());
			}
		}, 3000);

	}

	private void init() {
		mJsonArray = new JSONArray();

		for (int i = 0; i < pics.length; i++) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("resid", pics[i]);
				obj.put("name", "Album " + i);
				// An object is added only if both puts succeed, so a JSONException drops that page
				// rather than adding a half-filled one.
				mJsonArray.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setOnClickListener(this);
		viewPager.setOnTouchListener(this);
		viewPager.setOnPageChangeListener(this);

		adapter = new GuideAdapter(this, mJsonArray);
		viewPager.setAdapter(adapter);

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		current = position;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Center and enter are reported as consumed on every page, even where they do nothing
		// before the last page.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			if (current == pics.length - 1) {
				setResult(RESULT_OK);
				this.finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private Rect getClickArea() {
		// The region is given in a 6773 by 3810 reference space and scaled to the real display; on
		// 1920 by 1080 it becomes about left 1489, top 922, right 1895, bottom 1045.
		Rect clickableArea = new Rect(5255, 3253, 6687, 3690);
		Rect oriScreenArea = new Rect(0, 0, 6773, 3810);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double widthPer = (dm.widthPixels * 1.0) / oriScreenArea.right;
		double heightPer = (dm.heightPixels * 1.0) / oriScreenArea.bottom;

		// The int casts truncate, so each edge rounds toward the origin.
		Rect result = new Rect((int) (clickableArea.left * widthPer),
				(int) (clickableArea.top * heightPer),
				(int) (clickableArea.right * widthPer),
				(int) (clickableArea.bottom * heightPer));
		return result;
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		if (current == pics.length - 1) {
			setResult(RESULT_OK);
			this.finish();
		}
		return;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Rect area = getClickArea();
			// Raw coordinates are screen-relative, which matches the display-size scaling in
			// getClickArea.
			if (area.contains((int) event.getRawX(), (int) event.getRawY())
					&& current == pics.length - 1) {
				setResult(RESULT_OK);
				this.finish();
			}
		}
		// Returning false leaves the event to the pager, so swipes and the click listener still
		// work.
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and up events for Back are consumed here, before onKeyDown ever sees them.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
