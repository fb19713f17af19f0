/*
 * Stand-in for the ad SDK's AdListener: onAdClicked() is called when the ad is clicked,
 * onAdLoaded() when an ad has loaded (see the AdView stand-in).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() { }

	public void onAdLoaded() { }
}
