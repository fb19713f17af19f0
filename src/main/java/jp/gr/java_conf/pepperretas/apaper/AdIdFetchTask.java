package jp.gr.java_conf.pepperretas.apaper;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising id off the UI thread and hands it to onIdReady on the UI thread; null
 * when it cannot be read.
 */
abstract class AdIdFetchTask {
	private final Activity activity;

	AdIdFetchTask(Activity activity) {
		this.activity = activity;
	}

	abstract void onIdReady(String adId);

	void execute() {
		new Thread(new Runnable() {
			@Override public void run() {
				String id;
				try {
					id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
				} catch (Exception e) {
					id = null;
				}
				final String adId = id;
				activity.runOnUiThread(new Runnable() {
					@Override public void run() { onIdReady(adId); }
				});
			}
		}, "AdIdFetchTask").start();
	}
}
