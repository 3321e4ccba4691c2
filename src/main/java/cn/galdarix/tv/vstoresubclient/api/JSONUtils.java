/*
 * Helpers for reading org.json values.
 */
package cn.galdarix.tv.vstoresubclient.api;

import cn.galdarix.tv.vstoresubclient.utils.LangUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class JSONUtils {

	/**
	 * Converts each element to a string with optString and drops blank ones using
	 * LangUtils.isBlank. A null or empty array gives a zero-length array, never null.
	 */
	public static final String[] parseStringArrayNoBlank(JSONArray strJA) {
		if (strJA == null || strJA.length() == 0)
			return new String[0];
		final int count = strJA.length();
		ArrayList<String> strList = new ArrayList<String>(count);
		String str;
		for (int i = 0; i < count; i++) {
			str = strJA.optString(i);
			if (!LangUtils.isBlank(str))
				strList.add(str);
		}
		return strList.toArray(new String[strList.size()]);
	}
	
}
