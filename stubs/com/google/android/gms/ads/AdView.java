/*
 * Stand-in for the ad SDK's AdView (the ad service is not rebuilt here). It shows a plain
 * placeholder bar, fetches nothing, answers a load with AdListener.o() and a click with N().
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
				if (loaded && listener != null) listener.N();
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null) listener.o();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** destroy */
	public void a() {
		loaded = false;
		listener = null;
	}

	/** called when the view is dropped for premium */
	public void c() {
		a();
		setVisibility(View.GONE);
	}
}
