/*
 * Response holding only the common fields that BaseRet reads.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 通用返回
 *
 */
public class CommonRet extends BaseRet{

	public CommonRet(JSONObject json) {
		super(json);
	}

}
