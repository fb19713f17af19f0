/*
 * An image button showing one icon, as wide as its row and 40 dp high, converted to pixels.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A tool bar button showing one icon.
 */
class ToolButton extends ImageButton {
	public ToolButton(Context context, int iconId) {
		super(context);
		setImageResource(iconId);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) aPaperApplication.toPixels(40)));
	}
}
