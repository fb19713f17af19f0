package jp.gr.java_conf.pepperretas.apaper;

import jp.gr.java_conf.pepperretas.android.util.Point;

/**
 * A pen stroke. A null location starts it at the origin; setWidth lets an eraser take the width
 * chosen for it.
 */
class Stroke extends DrawObject {
	protected static final long serialVersionUID = 1L;

	private float strokeWidth;

	public Stroke(DrawObject drawing, Point location, int color, float width) {
		super(drawing, (location == null) ? new Point() : location, color, width);
		strokeWidth = width;
	}

	@Override
	float getWidth() {
		return strokeWidth;
	}

	void setWidth(float width) {
		strokeWidth = width;
	}
}
