/*
 * Applies one move to a group of objects. addTarget enters this into each target's
 * modified_history and also records the target in moved_objs. cleanup uses that record to take
 * this out of every history. getTranslation and setTranslation copy the point, so a caller cannot
 * change the stored offset.
 */
package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

/**
 * Moves its targets by its translation while checked. DrawObject.getOrigin sums the translations
 * of the checked Translators in a target's history.
 */
class Translator extends DrawObject implements Toggleable, CanvasGestureSink {
	protected static final long serialVersionUID = 1L;
	private boolean enable = true;
	private Point translation = new Point();
	private ArrayList<DrawObject> moved_objs = new ArrayList<DrawObject>();

	public Translator(DrawObject parent) {
		super(parent, new Point(), 0, 0);
	}

	public void addTarget(DrawObject d) {
		if (d.modified_history == null)
			d.modified_history = new ArrayList<Toggleable>();
		d.modified_history.add(this);
		moved_objs.add(d);
	}

	Point getTranslation() {
		return new Point(translation);
	}

	void setTranslation(Point p) {
		translation = new Point(p);
	}

	@Override
	public boolean isChecked() {
		return enable;
	}

	@Override
	public void setChecked(boolean b) {
		enable = b;
	}

	@Override
	void cleanup() {
		// Each target got a history list in addTarget, so none is null here.
		for (DrawObject d : moved_objs)
			d.modified_history.remove(this);
		moved_objs.clear();
		super.cleanup();
	}
}
