// Stand-in for the AMap location SDK: the provider name of its network fix.
package com.amap.api.location;

public class LocationProviderProxy {
	public static final String AMapNetwork = "lbs";
}
