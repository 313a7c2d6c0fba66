/*
 * Holds the settings shared by the create, delete and move bendpoint commands: the transition, the
 * list index and the two offsets that createBendpoint gives to a fresh TransitionBendpoint.
 * Callers fill these through the setters before the command runs. Subclasses read them back and
 * use isAtIndex to decide whether undo still applies.
 */
package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.Transition;
import com.fenvavio.redstate.statemachine.TransitionBendpoint;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

/**
 * Common data of the commands that change a transition's bendpoints. The index is the position in
 * the transition's bendpoint list.
 */
public abstract class BendpointCommand extends Command {

	private int index;
	private Point location;
	private Transition transition;
	private Dimension d1, d2;

	protected int getIndex() {
		return index;
	}

	protected Transition getTransition() {
		return transition;
	}

	public void setIndex(int i) {
		index = i;
	}

	public void setLocation(Point p) {
		location = p;
	}

	public void setTransition(Transition t) {
		transition = t;
	}

	/**
	 * @param dim1 offset from the source reference point
	 * @param dim2 offset from the target reference point
	 */
	public void setRelativeDimensions(Dimension dim1, Dimension dim2) {
		d1 = dim1;
		d2 = dim2;
	}

	/**
	 * @return a new bendpoint at this command's offsets
	 */
	protected TransitionBendpoint createBendpoint() {
		TransitionBendpoint bendpoint = new TransitionBendpoint();
		// The offset instances are handed over as they are, not copied; both are null if
		// setRelativeDimensions was never called.
		bendpoint.setRelativeDimensions(d1, d2);
		return bendpoint;
	}

	/**
	 * Reconnecting the transition replaces its bendpoints, so undo is only offered while the
	 * bendpoint this command placed is still at its index.
	 */
	protected boolean isAtIndex(TransitionBendpoint bendpoint) {
		// Example: with three bendpoints, index 3 fails the range test, and index 1 passes only if
		// the object there is this very instance, so an equal but replaced bendpoint fails too.
		return index >= 0 && index < transition.getBendpoints().size()
				&& transition.getBendpoints().get(index) == bendpoint;
	}
}
