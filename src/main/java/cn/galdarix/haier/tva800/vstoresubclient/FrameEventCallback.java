/*
 * Declares a callback for key presses that reports whether the listener consumed them.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.view.KeyEvent;

public class FrameEventCallback {

	public interface OnKeyDown {
		boolean onKeyDown(int keyCode, KeyEvent event);
	}

}
