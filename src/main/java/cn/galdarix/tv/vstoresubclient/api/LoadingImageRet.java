/*
 * Reads the URL and size of a loading image from the "loadpic" object of a response.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.io.Serializable;

import org.json.JSONObject;

public final class LoadingImageRet extends BaseRet implements Serializable{

	private String loadingImageUrl;// 开机图片的url
	private long loadingImageSize;// 开机图片大小

	public LoadingImageRet(JSONObject json) {
		super(json);
		// The fields are filled only when isSuccess() reports success; otherwise the URL stays
		// null and the size stays 0.
		if(isSuccess()){
			final JSONObject loadPic = json.optJSONObject("loadpic");
			loadingImageUrl = loadPic.optString("loadingUrl");
			loadingImageSize = loadPic.optLong("loadingSize");
		}
	}

	public String getLoadingImageUrl() {
		return loadingImageUrl;
	}

	public void setLoadingImageUrl(String loadingImageUrl) {
		this.loadingImageUrl = loadingImageUrl;
	}

	public long getLoadingImageSize() {
		return loadingImageSize;
	}

	public void setLoadingImageSize(long loadingImageSize) {
		this.loadingImageSize = loadingImageSize;
	}

}
