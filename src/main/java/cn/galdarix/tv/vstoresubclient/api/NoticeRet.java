/*
 * Notice reply: title and content are read from the top-level JSON whatever the result code;
 * absent keys give empty strings.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 系统公告返回
 *
 */
public class NoticeRet extends BaseRet {

	private String title;
	private String content;

	public NoticeRet(JSONObject json) {
		super(json);
		title = json.optString("title");
		content = json.optString("content");
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

}
