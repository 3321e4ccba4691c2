/*
 * Turns a reply's "spaces" JSON array into an array of Space records, each holding eight string
 * fields; BaseRet handles the shared fields. A missing, non-array or empty "spaces" value yields
 * an empty array, never null.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpaceAppsRet extends BaseRet{
	private Space[] spaces;
	
	public SpaceAppsRet(JSONObject json){
		super(json);
		
		// optJSONArray returns null when the key is absent or is not an array, and parseSpaces
		// maps that to an empty result.
		JSONArray spacesData = json.optJSONArray("spaces");
		spaces = Space.parseSpaces(spacesData);
	}

	public Space[] getSpaces() {
		return spaces;
	}
	
	public static final class Space{
		private String title;
		private String url;
		private String wicon;
		private String top1;
		private String top2;
		private String top3;
		private String id;
		private String micon;

		static final Space[] parseSpaces(JSONArray spacesData) {
			if (spacesData == null || spacesData.length() == 0) {
				return new Space[0];
			}
			int count = spacesData.length();
		 	ArrayList<Space> spaceList = new ArrayList<Space>(count);
			for (int i = 0; i < count; i++) {
				// Entries that are not objects give null here, and parseSpace then returns null,
				// so they are skipped; for example [{…}, 5] yields one Space.
				JSONObject spaceData = spacesData.optJSONObject(i);
				Space space = parseSpace(spaceData);
				if (space != null) {
					spaceList.add(space);
				}
			}
			return spaceList.toArray(new Space[spaceList.size()]);
		}
		static final Space parseSpace(JSONObject spaceData) {
			if (spaceData == null) {
				return null;
			}
			Space ret = new Space();
			// getString throws at the first missing key, so the fields are filled in this order
			// until one fails; a space lacking "url" keeps id, title and top1, leaves the rest
			// null, and is still added.
			try {
				ret.id = spaceData.getString("id");
				ret.title = spaceData.getString("title");
				ret.top1 = spaceData.getString("top1");
				ret.url = spaceData.getString("url");
				ret.top2 = spaceData.getString("top2");
				ret.top3 = spaceData.getString("top3");
				ret.wicon = spaceData.getString("wicon");
				ret.micon = spaceData.getString("micon");
			} catch (JSONException e) {
				// keep the fields parsed so far
			}
			return ret;
		}

		/**
		 * Private, so the static parse methods are the only way to build a Space.
		 */
		private Space(){}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getWicon() {
			return wicon;
		}

		public void setWicon(String wicon) {
			this.wicon = wicon;
		}

		public String getTop1() {
			return top1;
		}

		public void setTop1(String top1) {
			this.top1 = top1;
		}

		public String getTop2() {
			return top2;
		}

		public void setTop2(String top2) {
			this.top2 = top2;
		}

		public String getTop3() {
			return top3;
		}

		public void setTop3(String top3) {
			this.top3 = top3;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getMicon() {
			return micon;
		}

		public void setMicon(String micon) {
			this.micon = micon;
		}

	}
}
