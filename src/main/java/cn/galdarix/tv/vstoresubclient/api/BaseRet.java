/*
 * Common base of the reply classes; all parsing of the result code and message is left to
 * NewApiBaseRet.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 所有接口返回的基类：结果码与提示信息由 NewApiBaseRet 解析
 *
 */
public class BaseRet extends NewApiBaseRet {

	public BaseRet() {
	}

	public BaseRet(JSONObject json) {
		super(json);
	}

}
