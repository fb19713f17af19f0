/*
 * Turns appended points into a smoothed ink stroke whose outline narrows where the pen moves fast.
 * Each appended vertex also extends an envelope of offset points around the path, via the
 * overridden appendVertex. So buildPolyline's smoothing and the outline are built in a single
 * pass. head_radii is a three-slot window of recent radii shifted on each segment, and the
 * envelope's layout depends on vertices arriving in order.
 */
package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Point;

class InkStroke extends Stroke {

	private ArrayList<Point> envelope = new ArrayList<Point>();

	protected static final long serialVersionUID = 4190455508563960063L;
	private float[] head_radii = new float[3];

	public InkStroke(DrawObject drawing, Point location, int color, float width) {
		super(drawing, location, color, width);
	}

	@Override
	void buildPolyline(Point[] points, int keyCount) {
		// weighted mean filter
		clearVertexes();
		for (int i = 0; i < points.length; ++i) {
			if (i > 0) {
				// Each input point is flanked by points 1/50 of the way toward its neighbours.
				// From (0,0) to (50,0), point 0 gains (1,0) after it and point 1 gains (49,0)
				// before it. The last point is repeated as its own follower.
				Point bezier = points[i].scale(49.0f).add(points[i - 1]).divideBy(50.0f);
				appendVertex(bezier, true);
			}

			appendVertex(points[i], true);

			Point bezier;
			if (i == points.length - 1) {
				bezier = points[i];
			} else {
				bezier = points[i].scale(49.0f).add(points[i + 1]).divideBy(50.0f);
			}
			appendVertex(bezier, true);
		}
		updateBounds();
	}

	@Override
	public InkStroke clone() {
		InkStroke stroke = (InkStroke) super.clone();
		// The envelope and radii get fresh containers, and getEnvelopePoint returns copies, so the
		// clone shares no points with the original.
		stroke.envelope = new ArrayList<Point>();
		for (int i = 0; i < getEnvelopeSize(); i++) {
			stroke.envelope.add(getEnvelopePoint(i));
		}
		stroke.head_radii = new float[head_radii.length];
		for (int i = 0; i < head_radii.length; i++) {
			stroke.head_radii[i] = head_radii[i];
		}

		return stroke;
	}

	int getEnvelopeSize() {
		return envelope.size();
	}

	float getHalfWidth() {
		// Half of 1.5 × width, the same as max_radius in buildSegment; getScaledWidth below
		// ignores its scale argument.
		return getWidth() * 1.5f / 2.0f;
	}

	@Override
	float getScaledWidth(float scale) {
		return getWidth() * 1.5f;
	}

	Point getEnvelopePoint(int i) {
		return new Point(envelope.get(i));
	}

	Point getEdgeCenter(int i, int j) {
		return getEnvelopePoint(i).plus(getEnvelopePoint(j)).divideBy(2.0f).add(getOrigin());
	}

	Point getArcPoint(int i, int j, int k) {
		// Returns envelope i plus envelope j minus vertex k, the fourth corner of the
		// parallelogram opposite k, shifted by the origin as the other accessors are.
		return getEnvelopePoint(i).add(getEnvelopePoint(j)).subtract(vertexAt(k)).add(getOrigin());
	}

	Point getOffsetPoint(int i) {
		return getOrigin().add(getEnvelopePoint(i));
	}

	// --------------------------------------------
	// methods for manipulating stroke
	// --------------------------------------------

	protected void buildHead() {
		// The first vertex gets a four-point cap at radius width/2. Each later vertex then adds
		// two points, so the envelope always holds 2 × vertexCount + 2 points.
		envelope.clear();
		for (int i = 0; i < getVertexCount(); i++) {
			if (i == 0) {
				final float r = getWidth() / 2;
				envelope.add(vertexAt(i).plus(new Point(r, Math.PI)));
				envelope.add(vertexAt(i).plus(new Point(r, Math.PI / 2)));
				envelope.add(vertexAt(i).plus(new Point(r, 0)));
				envelope.add(vertexAt(i).plus(new Point(r, -Math.PI / 2)));
				head_radii[0] = r;
			} else {
				buildSegment(i);
			}
		}
	}

	protected void buildSegment(int j) {
		// Radius falls linearly with segment length: with width 2, min is 0.35, max is 1.5 and
		// range is 14. A length of 7 gives 1.5 − 1.15 × 0.5 = 0.925, and a length of 14 or more
		// clamps to 0.35.
		float min_radius = 0.35f * getWidth() / 2;
		float max_radius = 1.5f * getWidth() / 2;
		float endpoint_range = 7.0f * getWidth();

		// compute the head radii
		if (j - 2 >= 0) {
			// 線分数が2以降
			float r = -((max_radius - min_radius) * (vertexAt(j - 1).distanceTo(vertexAt(j - 2)) / endpoint_range))
					+ max_radius;
			if (r < min_radius) {
				r = min_radius;
			}
			// shift
			head_radii[2] = head_radii[1];
			head_radii[1] = r;

			// linear interpolation by the ratio of the distance between
			// consecutive vertexes
			r = (((head_radii[1] - head_radii[2]) / vertexAt(j - 1).distanceTo(vertexAt(j - 2))) * vertexAt(j)
					.distanceTo(vertexAt(j - 2))) + head_radii[2];
			if (r < min_radius) {
				r = min_radius;
			} else if (r > max_radius) {
				r = max_radius;
			}
			// shift
			head_radii[0] = r;
		} else {
			float r = -((max_radius - min_radius) * (vertexAt(j).distanceTo(vertexAt(j - 1)) / endpoint_range))
					+ max_radius;
			if (r < min_radius) {
				r = min_radius;
			} else if (r > max_radius) {
				r = max_radius;
			}
			head_radii[1] = r;
			head_radii[0] = max_radius;
		}

		// set position
		Point vec = vertexAt(j).difference(vertexAt(j - 1));
		// Two side points are inserted perpendicular to the new segment and the tip point is
		// placed ahead along it. This keeps one side of the outline before the tip and the other
		// side after it.
		envelope.add(j + 1, vertexAt(j).plus(new Point(head_radii[0], vec.getAngle() - Math.PI / 2)));
		envelope.add(j + 3, vertexAt(j).plus(new Point(head_radii[0], vec.getAngle() + Math.PI / 2)));
		envelope.set(j + 2, new Point(vertexAt(j).plus(new Point(head_radii[0], (double) vec.getAngle()))));

		if (j >= 2) {
			float angle_prev = vertexAt(j - 2).difference(vertexAt(j - 1)).getAngle();
			float angle_cur = vertexAt(j).difference(vertexAt(j - 1)).getAngle();

			// Raising angle_cur until it is at least angle_prev makes the mean a consistent
			// bisector. For example, prev 3 and cur −3 become 3 and 3.28, whose mean is about
			// 3.14.
			while (angle_prev > angle_cur) {
				angle_cur += (float) (Math.PI * 2);
			}
			envelope.set(j, vertexAt(j - 1).plus(new Point(head_radii[1], (double) ((angle_prev + angle_cur) / 2))));
			envelope.set(j + 4, vertexAt(j - 1).plus(
					new Point(head_radii[1], ((angle_prev + angle_cur) / 2) + Math.PI)));
		} else {
			// For the first segment the start cap is redone to match its direction, with the sides
			// perpendicular at the first vertex and index 0 placed behind it.
			Point vec2 = vertexAt(j - 1).difference(vertexAt(j));
			envelope.set(j, vertexAt(j - 1).plus(new Point(head_radii[1], vec2.getAngle() + Math.PI / 2)));
			envelope.set(j + 4, vertexAt(j - 1).plus(new Point(head_radii[1], vec2.getAngle() - Math.PI / 2)));
			envelope.set(0, new Point(vertexAt(j - 1).plus(new Point(head_radii[1], (double) vec2.getAngle()))));
		}
	}

	protected void updateEnvelope(Point location) {
		// Only the newest segment is rebuilt, so earlier envelope points stay as they were when
		// their vertex arrived.
		if (getVertexCount() <= 1) {
			buildHead();
		} else {
			buildSegment(getVertexCount() - 1);
		}
	}

	@Override
	protected Point appendVertex(Point p, boolean samePointsOK) {
		// When the base class returns null, the envelope is left untouched.
		p = super.appendVertex(p, samePointsOK);
		if (p != null) {
			updateEnvelope(p);
		}

		return p;
	}
}
