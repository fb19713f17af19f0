/*
 * Stand-in for the ad SDK's AdView (the ad service is not rebuilt here). It shows a plain
 * placeholder bar, fetches nothing, answers a load with AdListener.onAdLoaded() and a click with
 * onAdClicked().
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener listener;
	private boolean loaded;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF546E7A);
		setMinHeight((int) (40 * context.getResources().getDisplayMetrics().density));
		setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (loaded && listener != null) listener.onAdClicked();
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null) listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void destroy() {
		loaded = false;
		listener = null;
	}

	/** Called when the view is dropped for premium; the stand-in drops the ad as destroy() does. */
	public void pause() {
		destroy();
		setVisibility(View.GONE);
	}
}
