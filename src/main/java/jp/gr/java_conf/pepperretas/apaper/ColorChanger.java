/*
 * Overrides the color of a set of target objects while this changer is enabled. addTarget records
 * the target and pushes this changer onto the target's modified_history. DrawObject.getColor then
 * reports count(), the stored color, whenever this changer is the newest checked Countable in that
 * history. setChecked(false) lets earlier entries or the base color show again. clearTargets and
 * cleanup detach the changer from every target's history.
 */
package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

class ColorChanger extends DrawObject implements Countable {
	protected static final long serialVersionUID = 9254378L;
	private boolean enable = true;
	private int color;
	private ArrayList<DrawObject> modified_objs;

	public ColorChanger(DrawObject parent, int color) {
		super(parent, new Point(), 0, 0);
		this.color = color;
		this.modified_objs = new ArrayList<DrawObject>();
	}

	@Override
	public ColorChanger clone() {
		ColorChanger result = (ColorChanger)super.clone();
		result.enable = this.isChecked();
		result.color = this.color;
		// super.clone would leave both objects sharing one list, so the copy gets its own list
		// holding the same targets. The targets' histories are not updated to include the copy.
		result.modified_objs = new ArrayList<DrawObject>(); // 必要
		for (DrawObject e : this.modified_objs) {
			result.modified_objs.add(e); // ポインタのみコピー
		}
		return result;
	}

	public void addTarget(DrawObject d) {
		if (d.modified_history == null)
			d.modified_history = new ArrayList<Toggleable>();
		d.modified_history.add(this);
		modified_objs.add(d);
	}

	public void clearTargets() {
		for (DrawObject d : modified_objs)
			d.modified_history.remove(this);
		modified_objs.clear();
	}

	/*** Interface ***/
	// Toggleable
	@Override
	public boolean isChecked() {
		return enable;
	}
	@Override
	public void setChecked(boolean b) {
		enable = b;
	}
	// Countable
	@Override
	public int count() {
		return color;
	}

	@Override
	void cleanup() {
		this.clearTargets();
		super.cleanup();
	}

}
