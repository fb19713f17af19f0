package jp.gr.java_conf.pepperretas.apaper;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * The tile behind the paper, read from a drawable resource.
 */
class PaperBackgroundDrawable extends BitmapDrawable {
	public PaperBackgroundDrawable(Resources res, int id) {
		super(res, BitmapFactory.decodeResource(res, id));
	}
}
