/*
 * Sets the corner badge on a list item from the installed state of the app in its data map: an
 * installed badge for OPEN, an update badge for UPDATE, and hidden for any other state.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application.Action;
import cn.galdarix.tv.vstoresubclient.download.StorageUtil;

import java.util.Map;

public class AppStateCallback implements BindViewCallback {
    private Context mContext;
    public AppStateCallback (Context ctx) {
        this.mContext = ctx;
    }

    @Override
    public View bindView(View view, int position, Map<String, Object> data) {
        ImageView iv = (ImageView) view.findViewById(R.id.imgview_corner);
        // The data map must hold a "pkg" entry; its toString value is used as the package name.
        String pkgName = data.get("pkg").toString();
        Action action = StorageUtil.getAppState(mContext, pkgName);
        switch (action) {
        case OPEN:
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.installed_corner);
            break;
        case UPDATE:
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.update_corner);
            break;
        default:
            // INVISIBLE, not GONE, so the badge still takes up its space in the layout.
            iv.setVisibility(View.INVISIBLE);
            break;
        }
        return view;
    }

}
