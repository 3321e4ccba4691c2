/*
 * Comments list reply; only the base result fields are parsed, with no comment items.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 应用评论列表返回
 *
 */
public class CommentsRet extends BaseRet {

	public CommentsRet(JSONObject json) {
		super(json);
	}

}
