/*
 * Hook that lets a caller adjust a list item view from its position and data map, returning the
 * view to use.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.view.View;

import java.util.Map;

public interface BindViewCallback {
     View bindView(View view, int position, Map<String, Object> data);
}
