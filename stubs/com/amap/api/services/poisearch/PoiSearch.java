// Stand-in for the AMap search SDK: the place search's query and listener types (the app
// declares them but never starts a place search).
package com.amap.api.services.poisearch;

public class PoiSearch {
	/**
	 * This is empty here, while AMap's Query holds a keyword, a category and a city.
	 */
	public static class Query {
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}
}
