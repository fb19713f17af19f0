/*
 * Hides target objects as an undoable deletion. addTarget records each target and pushes this
 * deleter onto its modified_history. While the deleter is checked and is the newest checked
 * Displayable in that history, DrawObject.getVisibility returns Visible.FALSE for the target.
 * Unchecking the deleter lets the target's earlier state show again, and clearTargets or cleanup
 * removes the deleter from every target's history.
 */
package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

class Deleter extends DrawObject implements Displayable {
	protected static final long serialVersionUID = 957428532536L;
	private boolean enable = true;
	ArrayList<DrawObject> deleted_objs;

	public Deleter(DrawObject parent) {
		super(parent, new Point(), 0, 0);
		this.deleted_objs = new ArrayList<DrawObject>();
	}

	/** A deleter with a path of its own, such as a StrongEraser's drag. */
	Deleter(DrawObject parent, Point location, int color, float width) {
		super(parent, location, color, width);
		this.deleted_objs = new ArrayList<DrawObject>();
	}

	@Override
	public Deleter clone() {
		Deleter result = (Deleter)super.clone();
		result.enable = this.isChecked();
		// The copy gets its own list of the same targets, but it is not added to those targets'
		// histories.
		result.deleted_objs = new ArrayList<DrawObject>(); // 必要
		for (DrawObject e : this.deleted_objs) {
			result.deleted_objs.add(e); // ポインタのみコピー
		}
		return result;
	}

	// 履歴あり。
	public void addTarget(DrawObject d) {
		if (d.modified_history == null)
			d.modified_history = new ArrayList<Toggleable>();
		d.modified_history.add(this);
		deleted_objs.add(d);
	}

	public void clearTargets() {
		for (DrawObject d : deleted_objs)
			d.modified_history.remove(this);
		deleted_objs.clear();
	}

	/*** Interface ***/
	// Displayable
	@Override
	public Visible getVisible() {
		// A target hidden by this deleter always reports FALSE, whatever its base visibility.
		return Visible.FALSE;
	}
	// Toggleable
	@Override
	public boolean isChecked() {
		return enable;
	}
	@Override
	public void setChecked(boolean b) {
		enable = b;
	}
	// others
	@Override
	void cleanup() {
		this.clearTargets();
		super.cleanup();
	}

}
