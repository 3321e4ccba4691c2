/*
 * Shows a long-duration custom toast. Both show overloads inflate the toast layout and put either
 * a string resource or plain text into its message view, then initToast positions and shows it.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.haier.tva800.vstoresubclient.R;

public class AutoCompleteToast {

    public static void show(Context context, int id) {
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView toastTxtView = (TextView) toastLayout.findViewById(R.id.message);
        toastTxtView.setText(context.getResources().getString(id));
        initToast(context, toastLayout);
    }

    public static void show(Context context, String str) {
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView toastTxtView = (TextView) toastLayout.findViewById(R.id.message);
        toastTxtView.setText(str);
        initToast(context, toastLayout);
    }

    private static void initToast(Context context, View toastLayout) {
        Toast myToast = new Toast(context);
        // Anchored to the bottom edge and lifted 100 pixels above it.
        myToast.setGravity(Gravity.BOTTOM, 0, 100);
        myToast.setDuration(Toast.LENGTH_LONG);
        myToast.setView(toastLayout);
        myToast.show();
    }

}
