/*
 * A FrameLayout that keeps left and right focus moves inside itself unless the next target is
 * another FrameLayoutExt.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FrameLayoutExt extends FrameLayout {

  public FrameLayoutExt(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public View focusSearch(final int direction) {
    View result = super.focusSearch(direction);
    // keep left/right focus inside unless it moves to another FrameLayoutExt
    if ((direction == FOCUS_LEFT || direction == FOCUS_RIGHT) && !(result instanceof FrameLayoutExt)) {
      // This also covers a null search result: pressing right at an edge with no neighbour finds
      // null, null is no FrameLayoutExt, and focus stays here.
      return this;
    } else {
      return result;
    }
  }
}
