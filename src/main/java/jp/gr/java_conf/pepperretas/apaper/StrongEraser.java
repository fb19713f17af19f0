package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

/**
 * The path of a strong eraser drag. While checked it hides every object it crossed, the way a
 * Deleter does; its own path is never drawn.
 */
class StrongEraser extends DrawObject implements Displayable {
	protected static final long serialVersionUID = 1L;
	private boolean enable = true;
	private ArrayList<DrawObject> erased_objs = new ArrayList<DrawObject>();

	public StrongEraser(DrawObject parent, Point location, float width) {
		super(parent, location, 0x60808080, width);
	}

	public void addTarget(DrawObject d) {
		if (d.modified_history == null)
			d.modified_history = new ArrayList<Toggleable>();
		d.modified_history.add(this);
		erased_objs.add(d);
	}

	boolean hasTargets() {
		return erased_objs.size() > 0;
	}

	/**
	 * Enters this eraser again into the history of each object it erased, where it is missing.
	 */
	void restoreErased() {
		for (DrawObject d : erased_objs) {
			if (d.modified_history == null)
				d.modified_history = new ArrayList<Toggleable>();
			if (!d.modified_history.contains(this))
				d.modified_history.add(this);
		}
	}

	@Override
	public Visible getVisible() {
		return Visible.FALSE;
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
		for (DrawObject d : erased_objs)
			d.modified_history.remove(this);
		erased_objs.clear();
		super.cleanup();
	}
}
