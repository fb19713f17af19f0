package jp.gr.java_conf.pepperretas.android.util;

import android.graphics.Rect;

import java.io.Serializable;

/**
 * An axis aligned rectangle constructed from its corners, with basic set 
 * manipulation methods.
 */
public class Box implements Serializable {

	protected static final long serialVersionUID = 1L;
	
	////////////////////////////////////////////////////////////////////////////
	// instance variables
	private float Left, Right, Top, Bottom;
	
	////////////////////////////////////////////////////////////////////////////
	// constructors
	public Box() {
		set(0f,0f,0f,0f);
	}
	/**
	 * Argument order is left, right, top, bottom, unlike Rect's left, top, right, bottom.
	 */
	public Box(float l, float r, float t, float b) {
		set(l,r,t,b);
	}
	public Box(Box b) {
		set(b.getLeft(),b.getRight(),b.getTop(),b.getBottom());
	}
	/**
	 * The corners may be given in any order. For example, (5,1) and (2,4) give Left 2, Right 5,
	 * Top 1, Bottom 4.
	 */
	public Box(Point p1,Point p2) {
		this(p1.getX(),p2.getX(),p1.getY(),p2.getY());
	}
	/**
	 * Keeps Left <= Right and Top <= Bottom, so Top always holds the smaller y.
	 */
	private void normalize() {
		float temp;
		if (Right<Left) {
			temp = Right;
			Right = Left;
			Left = temp;
		}
		if (Top>Bottom) {
			temp = Top;
			Top = Bottom;
			Bottom = temp;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// set properties
	public void setBottom(float y) { Bottom = y; normalize(); }
	/**
	 * Each setter normalizes, so moving an edge past its opposite swaps them. For example, on
	 * Box(0,10,0,0), setLeft(15) gives Left 10, Right 15.
	 */
	public void setLeft(float x) { Left = x; normalize(); }
	public void setRight(float x) { Right = x; normalize(); }
	public void setTop(float y) { Top = y; normalize(); }
	
	////////////////////////////////////////////////////////////////////////////
	// Box methods
	/**
	 * change the location of the rectangle by p.getX() and p.getY()
	 */
	public Box translate(Point p) {
		set(Left+p.getX(),Right+p.getX(),Top+p.getY(),Bottom+p.getY());
		return this;
	}

	/**
	 * Union this Box with the provided Box. 
	 * The result will contain both the current and provided Box.
	 */
	public Box union(Box rhs) {
		// Both boxes keep the invariant, so comparing each edge on its own is enough and no setter
		// here triggers a swap.
		if (rhs.getLeft() < getLeft())
			setLeft(rhs.getLeft());
		if (rhs.getRight() > getRight())
			setRight(rhs.getRight());
		if (rhs.getTop() < getTop())
			setTop(rhs.getTop());
		if (rhs.getBottom() > getBottom())
			setBottom(rhs.getBottom());
		return this;
	}
	
	/**
	 * Changes the rectangle so that it contains p.
	 */
	public Box extendTo(Point p) {
		if (p.getX() < getLeft())
			setLeft(p.getX());
		if (p.getX() > getRight())
			setRight(p.getX());
		if (p.getY() < getTop())
			setTop(p.getY());
		if (p.getY() > getBottom())
			setBottom(p.getY());
		return this;
	}
	
	/**
	 * Inflates the rectangle in all directions about its center.
	 */
	public Box inflate(float k) {
		set(getLeft()-k, getRight()+k, getTop()-k, getBottom()+k);
		return this;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// getter methods

	/**
	 * return the area of the rectangle
	 */
	public float area() {
		return getWidth() * getHeight();
	}
	
	/**
	 * return y-coordinate of the bottom side
	 */
	public float getBottom() {
		return Bottom;
	}
	
	/**
	 * Returns the center point of the rectangle
	 */
	public Point getCenter() {
		return new Point((getLeft()+getRight())/2f, (getTop()+getBottom())/2f);
	}
	
	/**
	 * Returns a new box that is the inflated version centered 
	 * on the same center.
	 */
	public Box inflated(float k) {
		// A negative k shrinks the box. Once k is below minus half the width, the edges cross and
		// normalize swaps them; width 4 with k = -3 gives width 2.
		return new Box(getLeft()-k, getRight()+k, getTop()-k, getBottom()+k);
	}

	/**
	 * return the height of the rectangle
	 */
	public float getHeight() {
		return Math.abs(Bottom-Top);
	}
	
	/**
	 * return x-coordinate of the left side
	 */
	public float getLeft() {
		return Left;
	}
	
	/**
	 * return the bottom-left corner
	 */
	public Point getBottomLeft() {
		return new Point(Left,Bottom);
	}
	
	/**
	 * return the top-left corner
	 */
	public Point getTopLeft() {
		return new Point(Left,Top);
	}
			
	/**
	 * Returns a new box that is the translated version of this rectangle.
	 */
	public Box translated(Point p) {
		return new Box(getLeft()+p.getX(),getRight()+p.getX(),getTop()+p.getY(),getBottom()+p.getY());
	}
	
	/**
	 * Returns the Rect associated
	 */
	public Rect toRect() {
		// The casts truncate toward zero: 2.7 becomes 2 and -0.5 becomes 0. The arguments are
		// reordered into Rect's order.
		return new Rect((int)getLeft(),(int)getTop(),(int)getRight(),(int)getBottom());
	}
	
	/**
	 * return x-coordinate of the right side
	 */
	public float getRight() {
		return Right;
	}
	
	/**
	 * return the bottom-right corner
	 */
	public Point getBottomRight() {
		return new Point(Right,Bottom);
	}
	
	/**
	 * return the top-right corner
	 */
	public Point getTopRight() {
		return new Point(Right,Top);
	}
	
	/**
	 * return y-coordinate of the top side
	 */
	public float getTop() {
		return Top;
	}
	
	/**
	 * return the width of the rectangle
	 */
	public float getWidth() {
		return Math.abs(Right-Left);
	}
		
	/**
	 * return true iff this Box intersects rhs.
	 */
	public boolean intersects(Box rhs) {
		// Comparisons are strict, so boxes that only share an edge do not intersect. contains is
		// inclusive, so a point on the edge counts.
		return rhs.getLeft() < getRight() && getLeft() < rhs.getRight()
			&& rhs.getTop() < getBottom() && getTop() < rhs.getBottom();		
	}
	
	/**
	 * return true iff this Box contains the given point
	 */
	public boolean contains(Point p) {
		return getLeft() <= p.getX() && p.getX() <= getRight()
			&& getTop() <= p.getY() && p.getY() <= getBottom();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// affine transformations
	public Box scaleAround(float k, Point p) {
		return scaleAxesAround(new Point(k,k), p);
	}
	/**
	 * Each edge moves to p + (edge - p) * k. For example, Left 2, p.x 4, k 2 gives 0. A negative
	 * factor mirrors the box and normalize restores the order.
	 */
	public Box scaleAxesAround(Point k, Point p) {
		// p is the origin
		set(p.getX()+(Left-p.getX())*k.getX(),
			p.getX()+(Right-p.getX())*k.getX(),
			p.getY()+(Top-p.getY())*k.getY(),
			p.getY()+(Bottom-p.getY())*k.getY());
		return this;
	}
	/**
	 * Scaling about the center leaves the center unchanged.
	 */
	public Box scale(float k) { return scaleAround(k,getCenter()); }

	public void set(float left, float right, float top, float bottom) {
		Left = left;
		Right = right;
		Top = top;
		Bottom = bottom;
		normalize();
	}
	public void setFromPoints(Point a, Point b) {
		Left = a.getX();
		Right = b.getX();
		Top = a.getY();
		Bottom = b.getY();
		normalize();
	}
	
}
