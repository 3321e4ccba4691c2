/*
 * Category app list reply, parsed exactly as AppsRet from the "apps" array.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 分类下的应用列表返回
 *
 */
public class CategoryAppsRet extends AppsRet {

	public CategoryAppsRet(JSONObject json) {
		super(json);
	}

}
