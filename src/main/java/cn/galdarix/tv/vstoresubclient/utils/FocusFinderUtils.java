/*
 * Returns the index of the candidate view whose on-screen horizontal centre is closest to the
 * horizontal centre of the given focus rectangle.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.graphics.Rect;
import android.view.View;

import java.util.List;

public class FocusFinderUtils {

	// 自定义 最相近view获取焦点逻辑
	public static int findFocus(Rect currFocusRect, List<View> desviews) {
		// A null rectangle gives index 0, and so does an empty list, because the loop never runs.
		if (currFocusRect == null) {
			return 0;
		} else {
			int currViewCenterX = currFocusRect.left + currFocusRect.width() / 2;

			int minStartpoint = Integer.MAX_VALUE;
			int shouldFocusIndex = 0;
			for (int i = 0; i < desviews.size(); i++) {
				View view = desviews.get(i);
				int tempX = Math.abs(getViewCenterX(view) - currViewCenterX);
				// The strict less-than keeps the earlier view on ties: with the focus centre at
				// 500 and views centred at 400 and 600, both differ by 100, so index 0 wins.
				if (tempX < minStartpoint) {
					minStartpoint = tempX;
					shouldFocusIndex = i;
				}
			}
			return shouldFocusIndex;
		}
	}

	private static int getViewCenterX(View view) {
		int[] screenLocation = new int[2];
		// Uses screen coordinates, so currFocusRect must be in screen coordinates as well for the
		// distances to compare.
		view.getLocationOnScreen(screenLocation);
		return screenLocation[0] + view.getWidth() / 2;
	}
}
