/*
 * Stores a bendpoint as two offsets, one from the source reference point and one from the target
 * reference point, plus a weight that starts at 0.5. Both offsets start as zero dimensions, and
 * setRelativeDimensions keeps the given instances. The draw2d Bendpoint interface is met only in
 * form, since getLocation always returns null.
 */
package com.fenvavio.redstate.statemachine;

import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * Model of a transition bendpoint. It keeps the offsets from the source and target anchor
 * reference points; the view builds a RelativeBendpoint from them.
 */
public class TransitionBendpoint implements Bendpoint {

	/** Offset from the source reference point */
	private Dimension d1 = new Dimension(0, 0);
	/** Offset from the target reference point */
	private Dimension d2 = new Dimension(0, 0);
	private float weight = 0.5f;

	public Dimension getFirstRelativeDimension() {
		return d1;
	}

	public Dimension getSecondRelativeDimension() {
		return d2;
	}

	public void setRelativeDimensions(Dimension dim1, Dimension dim2) {
		d1 = dim1;
		d2 = dim2;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float w) {
		weight = w;
	}

	/**
	 * The model point has no connection, so it has no absolute location.
	 * 
	 * @see org.eclipse.draw2d.Bendpoint#getLocation()
	 */
	public Point getLocation() {
		return null;
	}
}
