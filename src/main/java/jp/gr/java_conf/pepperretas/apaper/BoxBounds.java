package jp.gr.java_conf.pepperretas.apaper;

import android.graphics.Bitmap;

import jp.gr.java_conf.pepperretas.android.util.Box;

class BoxBounds {
	
	Box box;
	Bitmap bitmap;
	
	BoxBounds() {
		this.box = new Box();
	}
	
	/**
	 * The ratio of box width to bitmap width, so bitmap must be set first.
	 */
	float getScale() {
		return box.getWidth() / bitmap.getWidth();
	}

	// square box at the target's top-left corner, sized by its larger side, with a margin of 10
	void updateBounds(Box target) {
		float size = Math.max(target.getWidth(), target.getHeight());
		// For example, left 20, top 30 and 40x60 give left 10, right 90, top 20 and bottom 100.
		box.set(target.getLeft() - 10, target.getLeft() + size + 10, target.getTop() - 10, target.getTop() + size + 10);
	}
}
