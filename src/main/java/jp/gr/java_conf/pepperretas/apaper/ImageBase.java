/*
 * Links each image-base option to the string resource that holds its stored preference value, and
 * matches a stored string back to its constant.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;

enum ImageBase {
	PAPER(R.string.pref_value_hand_image_type_paper), 
	VIEW(R.string.pref_value_hand_image_base_view), 
	SCREEN(R.string.pref_value_hand_image_base_screen);
	
	private final int str_resId;
	
	ImageBase(final int str_resId) {
		this.str_resId = str_resId;
	}
	
	/**
	 * Resolves each constant's label with the given context and compares it to the string it is
	 * passed. It returns null when nothing matches, so callers must handle that case.
	 */
	public static ImageBase fromLabel(Context context, String label) {
		for(ImageBase i: values()) {
			if(i.getLabel(context).equals(label)) {
				return i;
			}
		}
		
		return null;
	}
	
	public String getLabel(Context context) {
		return context.getString(this.str_resId);
	}
}
