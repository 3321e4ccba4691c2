/*
 * Topic detail reply: a SpaceDetail with intro and wicon is built only when a "spaceDetail" object
 * is present, so getSpaceDetail can return null.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 专题详情返回
 *
 */
public class SpaceDetailRet extends BaseRet {

	private SpaceDetail spaceDetail;

	public SpaceDetailRet(JSONObject json) {
		super(json);
		JSONObject detailData = json.optJSONObject("spaceDetail");
		if (detailData != null) {
			spaceDetail = new SpaceDetail();
			spaceDetail.intro = detailData.optString("intro");
			spaceDetail.wicon = detailData.optString("wicon");
		}
	}

	public SpaceDetail getSpaceDetail() {
		return spaceDetail;
	}

	/**
	 * 专题详情
	 *
	 */
	public static final class SpaceDetail {
		private String intro;
		private String wicon;

		private SpaceDetail() {
		}

		public String getIntro() {
			return intro;
		}

		public String getWicon() {
			return wicon;
		}
	}
}
