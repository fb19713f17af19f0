package jp.gr.java_conf.pepperretas.android.util;

import java.io.Serializable;

/**
 * The Point class represents a single point in 2D space. It
 * defines fields and methods relevant to random points which
 * do not represent physical objects.
 */
public class Point implements Serializable {

	protected static final long serialVersionUID = 1L;

	////////////////////////////////////////////////////////////////////////////////////////////
	// instance variables
	private float X, Y;

	////////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	public Point() {
		this(0f, 0f);
	}
	public Point(float x, float y) {
		setX(x); setY(y);
	}
	/**
	 * x = radius*cos(theta)
	 * y = radius*sin(theta)
	 */
	public Point(float radius, double theta) {
		// This constructor is chosen only when the second argument is a double; Point(1f, 0.5f) is
		// Cartesian. theta is in radians, so radius 2 with PI/2 gives about (0, 2).
		setX(radius * (float)Math.cos(theta));
		setY(radius * (float)Math.sin(theta));
	}
	public Point(Point p) {
		setX(p.getX()); setY(p.getY());
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Point methods

	/**
	 * Adds Point p and returns this.
	 * 
	 * @param p the Point to add to this
	 * @return this
	 */
	public Point add(Point p) {
		// Mutates this point; plus returns a new one instead.
		setX(this.getX()+p.getX());
		setY(this.getY()+p.getY());
		return this;
	}
	/**
	 * Returns this Point
	 */
	public Point divideBy(float k) {
		// Division by 0 throws nothing and yields Infinity or NaN.
		setX(this.getX()/k);
		setY(this.getY()/k);
		return this;
	}
	/**
	 * Returns true iff this point has the same coordinates as p
	 * @param p
	 * @return boolean true iff this point has the same coordinates as argument p
	 */
	public boolean sameAs(Point p) {
		// Exact float equality with no tolerance; NaN coordinates never match.
		return p.getX()==getX() && p.getY()==getY();
	}
	/**
	 * Returns the length of this point as a vector
	 */
	public float length() {
		return (float)Math.sqrt(getX()*getX() + getY()*getY());
	}
	/**
	 * Returns a new Point that is offset by a certain amount
	 * in each direction.
	 * @param dx Number to add to this.x
	 * @param dy Number to add to this.y
	 * @return a new Point
	 */
	public Point offsetBy(float dx, float dy) {
		return new Point(this.getX()+dx,this.getY()+dy);
	}
	/**
	 * Adds Point p and returns the sum
	 * 
	 * @param p the Point to add
	 * @return the sum as a new Point
	 */
	public Point plus(Point p) {
		return this.offsetBy(p.getX(),p.getY());
	}
	/**
	 * Gets the angle of a position vector
	 */
	public float getAngle(){
		// Result is in radians within -PI..PI; (0,0) gives 0.
		return (float)Math.atan2(getY(),getX());
	}

	/**
	 * returns angle to the point p from this Point
	 */
	public float angleTo(Point p) {
		// Direction from this point to p. For example, from (0,0) to (0,1) gives PI/2.
		return (float)Math.atan2(p.getY()-this.getY(), p.getX()-this.getX());
	}

	/**
	 * returns the distance from the point p to this point
	 * @param p the other Point to compute distance against
	 */
	public float distanceTo(Point p) {
		return this.difference(p).length();
	}

	/**
	 * Scales this point by factor k in each dimension.
	 * @return a new scaled Point
	 */
	public Point scale(float k) {
		// Returns a new Point; scaleInPlace mutates this one.
		return scaleXY(k,k);
	}

	/**
	 * Returns a new Point scaled by kx and ky.
	 */
	public Point scaleXY(float kx, float ky) {
		return new Point(kx*this.getX(), ky*this.getY());
	}

	/**
	 * Multiplies position vectors using polar coordinates instead of rectangular coordinates. Thus, this can
	 * be used to rotate and/or change the length of a position vector.
	 * @return the new point using polar coordinates
	 */
	public Point polarMultiply(Point p){
		// Lengths multiply and angles add, as in complex multiplication. (0,1) times (0,1) gives
		// about (-1, 0), inexact through float cos and sin.
		return new Point(this.length()*p.length(), (double)(this.getAngle() + p.getAngle()));
	}
	/**
	 * returns a Point whose coordinates are this Point's coordinates
	 * minus those of the Point passed in.
	 */
	public Point difference(Point p) {
		return new Point(getX() - p.getX(), getY() - p.getY());
	}
	public float getX(){ return X; }
	public float getY(){ return Y; }

	/**
	 * Scales this point in place by kx and ky.
	 * @return this
	 */
	public Point scaleInPlace(float kx, float ky) {
		setX(getX() * kx);
		setY(getY() * ky);
		return this;
	}
	public Point polarMultiplyInPlace(Point p){
		// Length and angle are captured before setX, because setX changes what length() and
		// getAngle() return.
		float left_length = this.length();
		float right_length = p.length();
		float new_length = left_length * right_length;
		float new_angle = getAngle() + p.getAngle();
		
		setX(new_length * (float)Math.cos(new_angle));
		setY(new_length * (float)Math.sin(new_angle));
		return this;
	}
	public Point rotate(double angle){
		// Same capture as in polarMultiplyInPlace. A positive angle in radians turns from +x
		// toward +y.
		float current_length = length();
		double new_angle = getAngle() + angle;
		setX(current_length * (float)Math.cos(new_angle));
		setY(current_length * (float)Math.sin(new_angle));
		return this;
	}
	public void set(float x, float y) {
		setX(x);
		setY(y);
	}
	public void setX(float x){ X = x; }
	@Override
	public String toString(){
		// The format is "x, y", for example "1.5, -2.0".
		String strX = Float.valueOf(X).toString();
		String strY = Float.valueOf(Y).toString();
		return strX+", "+strY;
	}
	public void setY(float y){ Y = y; }

	/**
	 * Subtracts Point p from this Point and returns this.
	 * 
	 * @param p the Point to subtract from this
	 * @return this
	 */
	public Point subtract(Point p) {
		setX(this.getX()-p.getX());
		setY(this.getY()-p.getY());
		return this;
	}
	
}
