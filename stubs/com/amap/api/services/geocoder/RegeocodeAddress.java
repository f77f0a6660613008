// Stand-in for the AMap search SDK: what a reverse search found at a point: the first
// address's fields, and each address as a place (PoiItem).
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.services.core.PoiItem;

public class RegeocodeAddress {
	private final GeocodeAddress first;
	private final List<PoiItem> pois = new ArrayList<PoiItem>();

	RegeocodeAddress(List<GeocodeAddress> list) {
		first = list.isEmpty() ? null : list.get(0);
		for (GeocodeAddress g : list) {
			// Each place gets an empty id and its address as both title and snippet, while AMap
			// returns the actual nearby places.
			PoiItem p = new PoiItem("", g.getLatLonPoint(), g.getFormatAddress(), g.getFormatAddress());
			p.setAdCode(g.getAdcode());
			pois.add(p);
		}
	}

	public String getFormatAddress() {
		return first == null ? null : first.getFormatAddress();
	}

	public String getProvince() {
		return first == null ? "" : first.getProvince();
	}

	public String getCity() {
		return first == null ? "" : first.getCity();
	}

	public List<PoiItem> getPois() {
		return pois;
	}
}
