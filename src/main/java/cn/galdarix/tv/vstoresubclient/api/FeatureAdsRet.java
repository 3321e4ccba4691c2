/*
 * Parses an "advertisements" array into Ads objects, each with a type, package, picture path and
 * optional space ID. parseAds loops over the elements and keeps whatever parseAd returns for each
 * JSON object.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureAdsRet extends BaseRet{

	/**
	 * Null when the array is absent or empty.
	 */
	private ArrayList<Ads> ads;

	public FeatureAdsRet(JSONObject json) {
		super(json);
		final JSONArray adsData = json.optJSONArray("advertisements");
		ads = Ads.parseAds(adsData);
	}

	public ArrayList<Ads> getAds() {
		return ads;
	}

	/**
	 * 广告对象
	 *
	 */
	public static final class Ads {

		private int type;
		private String pkg;
		private String spaceId;
		private String picturePath;

		static final ArrayList<Ads> parseAds(JSONArray adsData) {
			if(adsData == null || adsData.length() == 0)
				return null;
			final int count = adsData.length();
			ArrayList<Ads> adsList = new ArrayList<FeatureAdsRet.Ads>(count);
			for (int i = 0; i < count; i++) {
				JSONObject adData = adsData.optJSONObject(i);
				Ads ad = parseAd(adData);
				if(ad != null)
					adsList.add(ad);
			}
			return adsList;
		}

		static final Ads parseAd(JSONObject adData) {
			Ads ret = null;
			if(adData != null){
				ret = new Ads();
				// type, pkg and picturePath are required. A missing one ends parsing silently with
				// the rest left at defaults, but the Ads is still returned. spaceID is read with
				// optString, so its absence raises no error.
				try {
					ret.type = adData.getInt("type");
					ret.pkg = adData.getString("pkg");
					ret.picturePath = adData.getString("picturePath");
					ret.spaceId = adData.optString("spaceID");
				} catch (JSONException e) {}
			}
			return ret;
		}

		private Ads() {
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getPkg() {
			return pkg;
		}

		public void setPkg(String pkg) {
			this.pkg = pkg;
		}

		public String getSpaceId() {
			return spaceId;
		}

		public void setSpaceId(String spaceId) {
			this.spaceId = spaceId;
		}

		public String getPicturePath() {
			return picturePath;
		}

		public void setPicturePath(String picturePath) {
			this.picturePath = picturePath;
		}
	}
}
