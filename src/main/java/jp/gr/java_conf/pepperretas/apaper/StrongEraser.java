package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

/**
 * The path of a strong eraser drag: a Deleter that, while checked, hides every object it crossed;
 * its own path is never drawn.
 */
class StrongEraser extends Deleter {
	protected static final long serialVersionUID = 1L;

	public StrongEraser(DrawObject parent, Point location, float width) {
		super(parent, location, 0x60808080, width);
	}

	boolean hasTargets() {
		return deleted_objs.size() > 0;
	}

	/**
	 * Enters this eraser again into the history of each object it erased, where it is missing.
	 */
	void restoreErased() {
		for (DrawObject d : deleted_objs) {
			if (d.modified_history == null)
				d.modified_history = new ArrayList<Toggleable>();
			if (!d.modified_history.contains(this))
				d.modified_history.add(this);
		}
	}
}
