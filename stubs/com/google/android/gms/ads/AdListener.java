/*
 * Stand-in for the ad SDK's AdListener: N() is called when the ad is clicked, o() when an ad has
 * loaded (see the AdView stand-in).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void N() { }

	public void o() { }
}
