// Stand-in for the AMap search SDK: a place (id, point, title, snippet, area codes).
package com.amap.api.services.core;

public class PoiItem {
	private final String id, title, snippet;
	private final LatLonPoint point;
	private String adName, cityName, adCode;

	public PoiItem(String id, LatLonPoint point, String title, String snippet) {
		this.id = id;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setAdCode(String adCode) {
		this.adCode = adCode;
	}

	/**
	 * Only adCode reads back here, unlike AMap's PoiItem.
	 */
	public String getAdCode() {
		return adCode;
	}
}
