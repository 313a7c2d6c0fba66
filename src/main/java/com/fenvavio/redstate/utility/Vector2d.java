/*
 * A changeable pair of doubles with public fields: normalize changes the vector in place, while
 * mult and plus return new vectors and leave both operands as they were.
 */
package com.fenvavio.redstate.utility;

/**
 * A minimal two-dimensional vector of doubles.
 */
public class Vector2d {

	public double x;
	public double y;

	public Vector2d(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double lengthSquared() {
		return x * x + y * y;
	}

	public double dot(Vector2d other) {
		return x * other.x + y * other.y;
	}

	/**
	 * Scales this vector to unit length in place. A zero vector is left unchanged.
	 */
	public void normalize() {
		double length = Math.sqrt(lengthSquared());
		// The exact test against zero keeps a zero vector from turning into NaN; very small
		// nonzero lengths are still divided by.
		if (length != 0.0) {
			x /= length;
			y /= length;
		}
	}

	/**
	 * @return a new vector, this one scaled by s
	 */
	public Vector2d mult(double s) {
		return new Vector2d(x * s, y * s);
	}

	/**
	 * @return a new vector, the sum of this one and o
	 */
	public Vector2d plus(Vector2d o) {
		return new Vector2d(x + o.x, y + o.y);
	}
}
