/*
 * A vertical, horizontally centred layout built entirely in code, showing a large spinning
 * progress indicator above a large white caption.
 */
package com.solmero.app.payment.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 等待屏
 */
public class ProgressScreenPre extends LinearLayout {
    public ProgressScreenPre(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
        // Both children wrap their content, so the parent's centre gravity alone decides where
        // they sit horizontally.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(context);
        textView.setText("正在启动安全支付");
        // 0xFFFFFFFF is opaque white in ARGB, so the caption can only be seen on a dark
        // background.
        textView.setTextColor(0xFFFFFFFF);
        // Scaled pixels follow the user's font-size setting, so the caption can grow past 30 on
        // screen.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
