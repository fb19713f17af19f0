/*
 * Groups drawing objects into one container that is itself invisible. The container exposes its
 * members through DrawObjectSource as a list, by index and by count. Members are held by
 * reference: clone copies the list but not the members themselves, and cleanup is forwarded to
 * each member.
 */
package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

class DrawObjectPack extends DrawObject implements DrawObjectSource {
	protected static final long serialVersionUID = -489572394752L;
	private ArrayList<DrawObject> members = new ArrayList<DrawObject>();

	public DrawObjectPack(DrawObject parent, Point origin, int col, float width) {
		super(parent, origin, col, width);
		super.setVisibility(Visible.FALSE);
	}

	public void addMember(DrawObject d) {
		this.members.add(d);
	}

	// parameterは本フィールドに追加
	public void addMembers(ArrayList<Toggleable> m) {
		// Only entries that are DrawObjects are kept; other Toggleables are skipped.
		for (Object s : m) {
			if (s instanceof DrawObject)
				addMember((DrawObject)s);
		}
	}

	@Override
	public DrawObjectPack clone() {
		DrawObjectPack result = (DrawObjectPack)super.clone();
		result.members = new ArrayList<DrawObject>();
		for (DrawObject e : this.members) {
			// The copy gets a separate list that points to the same member objects.
			result.members.add(e);
		}
		return result;
	}

	public boolean hasMembers() {
		return members.size() > 0;
	}

	/*** Interface ***/
	// DrawObjectSource
	@Override
	public int count() {
		return members.size();
	}

	@Override
	public ArrayList<DrawObject> getObjects() {
		// The live list is returned, so changes made through it alter this pack.
		return members;
	}

	@Override
	public DrawObject getObject(int index) {
		return members.get(index);
	}

	@Override
	void cleanup() {
		// cleanup is passed on to every member, then to the pack itself.
		for (DrawObject d : members) {
			d.cleanup();
		}
		super.cleanup();
	}
}
