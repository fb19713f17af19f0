/*
 * Stand-in for the ad SDK's MobileAds: keeps the request configuration it is given.
 */
package com.google.android.gms.ads;

public class MobileAds {
	private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

	public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
		configuration = requestConfiguration;
	}

	public static RequestConfiguration getRequestConfiguration() {
		return configuration;
	}
}
