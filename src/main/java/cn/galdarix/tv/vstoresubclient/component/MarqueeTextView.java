/*
 * A TextView whose reported focus comes from the marquee flag instead of real focus, so setMarquee
 * decides when TextView's marquee scrolling, which depends on isFocused, is allowed to run.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
	
	private boolean marquee;
	private Context ctx;
	
	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	
	@Override
	public boolean isFocused() {
		return marquee;
	}
	
	public void setMarquee(boolean m){
		marquee = m;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	
}
