/*
 * Parses a category list reply: the constructor passes the "categories" array to
 * Category.parseCategories, which builds one Category for each element that is a JSON object.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类列表返回
 *
 */
public class CategoriesRet extends BaseRet {

	private ArrayList<Category> categories;

	public CategoriesRet(JSONObject json) {
		super(json);
		categories = Category.parseCategories(json.optJSONArray("categories"));
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	/**
	 * 分类
	 *
	 */
	public static final class Category {
		private String id;
		private String title;
		private int newAppCount;

		/**
		 * Returns null for a missing or empty array, so getCategories can return null. Non-object
		 * elements are skipped, so the list can be shorter than the array.
		 */
		static final ArrayList<Category> parseCategories(JSONArray categoriesData) {
			if (categoriesData == null || categoriesData.length() == 0)
				return null;
			final int count = categoriesData.length();
			ArrayList<Category> categoryList = new ArrayList<Category>(count);
			for (int i = 0; i < count; i++) {
				JSONObject categoryData = categoriesData.optJSONObject(i);
				if (categoryData != null) {
					Category category = new Category();
					// The id is read as a string; a missing key gives an empty string.
					category.id = categoryData.optString("id");
					category.title = categoryData.optString("title");
					category.newAppCount = categoryData.optInt("newAppCount");
					categoryList.add(category);
				}
			}
			return categoryList;
		}

		/**
		 * A private constructor, so only parseCategories creates Category instances.
		 */
		private Category() {
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public int getNewAppCount() {
			return newAppCount;
		}
	}
}
