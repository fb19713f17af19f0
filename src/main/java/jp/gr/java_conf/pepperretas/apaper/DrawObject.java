/*
 * A drawable shape made of vertexes stored relative to an origin, a bounding box in the same local
 * coordinates, a color, a width and optional text. The build and append methods convert points
 * into the vertex list and keep the box up to date. Modifiers on modified_history change what the
 * getters report without altering the base fields. The newest checked Displayable decides
 * visibility, the newest checked Countable decides color, and every checked Translator shifts the
 * origin. The hit tests work in global coordinates derived from these effective values.
 */
package jp.gr.java_conf.pepperretas.apaper;

import java.io.Serializable;
import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Box;
import jp.gr.java_conf.pepperretas.android.util.Point;

public class DrawObject implements Serializable, Cloneable {

	protected static final long serialVersionUID = 1L;

	enum Visible {
		TRUE,
		FALSE,
		EDITING_ONLY
	}

	// 線分 a-b と線分 c-d が交差するか
	private boolean segmentsIntersect(Point a, Point b, Point c, // 衝突の結果
			Point d) {
		// This is a quick rejection step. When a.x >= b.x, a is the larger x end; if c and d both
		// lie beyond the same end of a-b's x range, the segments cannot meet. The y block below
		// applies the same test.
		if (a.getX() >= b.getX()) {
			if (a.getX() < c.getX() && a.getX() < d.getX() || b.getX() > c.getX() && b.getX() > d.getX())
				return false;
		} else if (b.getX() < c.getX() && b.getX() < d.getX() || a.getX() > c.getX() && a.getX() > d.getX())
			return false;
		if (a.getY() >= b.getY()) {
			if (a.getY() < c.getY() && a.getY() < d.getY() || b.getY() > c.getY() && b.getY() > d.getY())
				return false;
		} else if (b.getY() < c.getY() && b.getY() < d.getY() || a.getY() > c.getY() && a.getY() > d.getY())
			return false;
		// Each factor gives the side of line a-b on which c or d lies, so a positive product means
		// both lie strictly on one side. A zero factor (touching) still counts as intersecting.
		// Example: a=(0,0), b=(2,2), c=(0,2), d=(2,0) gives factors -4 and 4, a product of -16, so
		// the test passes.
		if (((a.getX() - b.getX()) * (c.getY() - a.getY()) + (a.getY() - b.getY()) * (a.getX() - c.getX())) * //
				((a.getX() - b.getX()) * (d.getY() - a.getY()) + (a.getY() - b.getY()) * (a.getX() - d.getX())) > 0)
			return false;
		// This applies the same side test with the roles swapped: a and b must not lie strictly on
		// one side of line c-d.
		if (((c.getX() - d.getX()) * (a.getY() - c.getY()) + (c.getY() - d.getY()) * (c.getX() - a.getX())) * //
				((c.getX() - d.getX()) * (b.getY() - c.getY()) + (c.getY() - d.getY()) * (c.getX() - b.getX())) > 0)
			return false;
		return true;
	}

	/* FIELD */

	int layer = 0;
	/**
	 * This stays null until a modifier is attached. Entries keep their insertion order, and the
	 * getters scan them to override visibility, color and origin.
	 */
	ArrayList<Toggleable> modified_history = null;
	DrawObject parent = null;
	boolean editing = false;

	/**
	 * This is the base visibility, returned when no checked Displayable in modified_history
	 * overrides it.
	 */
	private Visible visible = Visible.FALSE;
	/**
	 * 座標系の原点。
	 */
	private Point origin = new Point(); 
	/***
	 * vtxesは0からN-1とする。
	 * 各Pointは原点からの相対座標。
	 */
	private ArrayList<Point> vertexes = new ArrayList<Point>(); 
	private Box boundingBox = new Box(); // この矩形はすべて含む
	private int color = 0xFF000000; // 黒
	private float width = 1;

	private String string = null;

	public DrawObject(DrawObject parent, Point org, int color, float width) { // 文字列省略
		super();
		if (parent != null) {
			this.parent = parent;
		} else {
			this.layer = 0;
			this.parent = null;
		}
		this.origin = new Point(org);
		this.color = color;
		this.width = width;

		// With no vertexes yet, this resets the box to 0,0,0,0.
		updateBounds();
	}

	public DrawObject(DrawObject parent, Point org, int color, float width, String string) {
		this(parent, org, color, width);
		this.string = string;
	}

	Point vertexAt(int i) {
		return vertexes.get(i);
	}

	Visible getVisibility() {
		if (modified_history == null)
			return visible;
		// The scan runs newest first and skips unchecked entries, so turning a modifier off
		// reveals the one before it or the base value.
		for (int i = modified_history.size() - 1; i >= 0; i--) {
			if (modified_history.get(i).isChecked() && modified_history.get(i) instanceof Displayable)
				return ((Displayable)modified_history.get(i)).getVisible();
		}
		return visible;
	}

	float getWidth() {
		return width;
	}

	int getVertexCount() {
		return vertexes.size();
	}

	boolean intersects(DrawObject shape) {
		// Both boxes are compared in global coordinates. After that, the result is true if any
		// vertex of shape lies inside this polygon. It is also true if any edge of shape crosses
		// an edge of this polygon; shape's edges are not closed from last back to first. shape
		// needs at least one vertex, because getVertex(0) is read.
		if (getTransformedBox().intersects(shape.getTransformedBox())) {
			boolean cross = false;

			for (int i = 0; (i < shape.getVertexCount()) && !cross; i++) {
				cross = containsPoint(shape.getVertex(i));
			}

			Point p1 = shape.getVertex(0);

			for (int i = 0; (i < shape.getVertexCount() - 1) && !cross; i++) {
				Point p2 = shape.getVertex(i + 1);
				cross = crossesEdge(p1, p2);
				p1 = p2;
			}

			return cross;
		}

		return false;
	}

	boolean isEditing() {
		return editing;
	}

	boolean updateBounds() {
		return computeBounds(boundingBox);
	}

	boolean computeBounds(Box bounds) {
		// The box is in local coordinates because the vertexes are; getTransformedBox moves it
		// into global coordinates.
		if (getVertexCount() > 0) {
			bounds.setFromPoints(vertexAt(0), vertexAt(0));

			for (int i = 1; i < getVertexCount(); i++) {
				bounds.extendTo(vertexAt(i));
			}

			return true;
		}

		boundingBox.set(0, 0, 0, 0);
		return true;
	}

	boolean expandBounds(Point p) {
		if (p != null) {
			boolean expand = false;

			// Each side grows only as far as p. The method returns true if any side moved, so a
			// point already inside the box returns false.
			if (p.getX() < boundingBox.getLeft()) {
				boundingBox.setLeft(p.getX());
				expand = true;
			}

			if (p.getX() > boundingBox.getRight()) {
				boundingBox.setRight(p.getX());
				expand = true;
			}

			if (p.getY() < boundingBox.getTop()) {
				boundingBox.setTop(p.getY());
				expand = true;
			}

			if (p.getY() > boundingBox.getBottom()) {
				boundingBox.setBottom(p.getY());
				expand = true;
			}

			return expand;
		} else {
			return updateBounds();
		}
	}

	void buildArc(Point o, Point r, float ratio, boolean cw) {
		Point offset = r.difference(o);

		vertexes.clear();

		// This samples t = 0, 1/32, …, 1, which gives 33 points. The angle starts at 0.125 of a
		// turn and goes a full turn, backwards when cw. At t = 1, theta is -1.75π or 2.25π, which
		// lands on the starting angle, so the outline closes. Each point uses radius |r − o|, is
		// scaled by ratio along y, and is then rotated by the angle of r − o.
		for (int i = 0; i <= 32; i++) {
			double t = i / 32.0;
			double theta = cw ? ((0.125 - t) * 2.0 * Math.PI)
					: ((t + 0.125) * 2.0 * Math.PI);
			Point p = (new Point(offset.length(), theta)).scaleInPlace(1, ratio).rotate(offset.getAngle());

			appendVertex(o.plus(p), true);

			// The closing point is appended a second time, giving 34 vertexes.
			if (i == 32)
				appendVertex(o.plus(p), true);
		}

		updateBounds();
	}

	void buildLine(Point o, Point r) {
		vertexes.clear();

		appendVertex(o, true);
		// The two inner points are built as (19·o + r)/20 and (19·r + o)/20. For o = (0,0) and r =
		// (20,0), the four vertexes are (0,0), (1,0), (19,0) and (20,0).
		appendVertex(o.scale(19).add(r).divideBy(20), true);
		appendVertex(r.scale(19).add(o).divideBy(20), true);
		appendVertex(r, true);

		updateBounds();
	}

	void buildPolyline(Point[] keyPoints, int keyCount) {
		vertexes.clear();

		// Every key point after the first is stored twice; only the first keyCount are used.
		for (int i = 0; i < keyCount; i++) {
			// For keys k0, k1, k2 the list becomes k0, k1, k1, k2, k2, which is 2·keyCount − 1
			// vertexes. Passing true keeps the repeats that duplicate skipping would otherwise
			// drop.
			appendVertex(keyPoints[i], true);

			if (i != 0)
				appendVertex(keyPoints[i], true); // Ensure the vertex appears
													// twice
		}

		updateBounds();
	}

	void setVertexes(Point[] knots) {
		vertexes.clear();

		for (Point knot : knots) {
			// addVertex treats each knot as global and drops a knot equal to the one before it.
			addVertex(knot);
		}

		updateBounds();
	}

	void setVisibility(Visible v) {
		visible = v;
	}

	void startEditing() {
		editing = true;
	}

	/*** Interface ***/

	Box getBoundingBox() {
		return boundingBox;
	}

	void cleanup() {
		stopEditing();
	}

	Point addVertex(Point v) { // グローバル座標
		return appendVertex(v, false);
	}

	Point appendVertex(Point v, boolean noHint) {
		// getOrigin includes active translations, so the stored point is relative to where the
		// object currently appears.
		v = v.difference(getOrigin()); // ローカルになる
		// Only when noHint is false is a point equal to the last vertex skipped; the skip is
		// signalled by returning null.
		if (vertexes.size() != 0 && !noHint && (vertexes.get(vertexes.size() - 1).sameAs(v)))
			return null;

		vertexes.add(v);
		// The box grows from its current extent, which for a fresh object is 0,0,0,0. It therefore
		// also covers the local origin until updateBounds recomputes it, and the build methods
		// call updateBounds at the end.
		expandBounds(v);

		return v;
	}

	void clearVertexes() {
		vertexes.clear();
	}

	@Override
	public DrawObject clone() {
		DrawObject result;
		try {
			// Object.clone copies fields shallowly; the lines below replace the fields that would
			// otherwise be shared.
			result = (DrawObject)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException();
		}

		result.layer = this.layer;
		result.parent = this.parent;
		result.editing = this.editing;
		result.visible = this.visible;
		// origin and color take the effective values, so translations and color changes that are
		// active now become the copy's base values. The copy also starts with an empty history.
		// visible takes the base field, not getVisibility().
		result.origin = this.getOrigin();

		result.vertexes = new ArrayList<Point>();
		for (int i = 0; i < this.getVertexCount(); i++) {
			result.vertexes.add(new Point(this.vertexAt(i)));
		}

		result.boundingBox = new Box(this.getBoundingBox());
		result.color = this.getColor();
		result.width = this.getWidth();
		result.string = this.getText();
		result.modified_history = new ArrayList<Toggleable>();

		return result;
	}

	// ポリゴン用

	boolean containsPoint(Point p) {
		// This is even-odd ray casting toward +x, and the edge from the last vertex back to the
		// first closes the polygon. The half-open y test counts a vertex lying on the ray only
		// once. Example: for the square (0,0),(2,0),(2,2),(0,2) and p = (1,1), only edge
		// (2,0)-(2,2) crosses to the right, at x = 2, so inside is true.
		boolean inside = false;
		Point p1 = getVertex(0);

		for (int i = 0; i < getVertexCount(); i++) {
			Point p2 = (i < getVertexCount() - 1) ? getVertex(i + 1) : getVertex(0);

			if (((p1.getY() <= p.getY()) && (p2.getY() > p.getY()))
					|| ((p1.getY() > p.getY()) && (p2.getY() <= p.getY()))) {
				float u = (p.getY() - p1.getY()) / (p2.getY() - p1.getY());

				if (p.getX() < p1.getX() + u * (p2.getX() - p1.getX()))
					inside = !inside;
			}

			p1 = p2;
		}

		return inside;
	}

	void copyVertexes(DrawObject shape, boolean update) {
		// The list itself is shared, not copied, so later vertex changes in either object appear
		// in both.
		vertexes = shape.vertexes;

		if (update)
			updateBounds();
	}

	boolean crossesEdge(Point p1, Point p2) {
		Point p3 = getVertex(0);
		boolean cross = false;

		for (int i = 0; (i < getVertexCount()) && !cross; i++) {
			// The last edge wraps back to vertex 0, so this polygon is treated as closed; the loop
			// stops at the first crossing.
			Point p4 = (i < getVertexCount() - 1) ? getVertex(i + 1) : getVertex(0);

			// 線がぶつかるとTRUEに

			cross = segmentsIntersect(p3, p4, p1, p2);
			p3 = p4;
		}

		return cross;
	}

	void stopEditing() {
		editing = false;
	}

	float getScaledWidth(float scale) {
		return getWidth();
	}

	int getColor() {
		if (modified_history == null)
			return color;
		// The newest checked Countable wins, as in getVisibility.
		for (int i = modified_history.size() - 1; i >= 0; i--) {
			if (modified_history.get(i).isChecked() && modified_history.get(i) instanceof Countable)
				return ((Countable)modified_history.get(i)).count();
		}
		return color;
	}

	Point getOrigin() {
		// A new Point is returned each time. Unlike color and visibility, every checked Translator
		// is added in. Example: origin (10,10) with checked translations (5,0) and (0,3) gives
		// (15,13).
		if (modified_history == null || modified_history.size() == 0)
			return new Point(origin);
		Point result = new Point(0, 0);
		for (Toggleable t : modified_history) {
			if (t.isChecked() && t instanceof Translator)
				result.add(((Translator)t).getTranslation());
		}
		return origin.plus(result);
	}

	Box getTransformedBox() {
		// This copies the local box and shifts it by the effective origin into global coordinates.
		return new Box(getBoundingBox()).translate(getOrigin());
	}

	Point getVertex(int i) {
		// vertexAt returns the stored local point; this adds the effective origin to give the
		// vertex's global position.
		return getOrigin().add(vertexAt(i));
	}

	String getText() {
		return string;
	}

}
