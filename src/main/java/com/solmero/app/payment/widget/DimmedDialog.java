/*
 * A dialog using the light panel theme whose window dims whatever lies behind it.
 */
package com.solmero.app.payment.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class DimmedDialog extends Dialog {
    public DimmedDialog(Context context) {
        super(context, android.R.style.Theme_Light_Panel);
        final Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Dim amount runs from 0 (no dimming) to 1 (opaque black), so 0.7 darkens strongly.
        layoutParams.dimAmount = 0.7f;
        // Plain assignment overwrites the window's existing flags, leaving only dimming set.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }
}
