package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.TransitionBendpoint;

/**
 * Replaces a transition's bendpoint with one at the new offsets.
 */
public class MoveBendpointCommand extends BendpointCommand {

	private TransitionBendpoint oldBendpoint;
	private TransitionBendpoint newBendpoint;

	public void execute() {
		oldBendpoint = getTransition().getBendpoints().get(getIndex());
		newBendpoint = new TransitionBendpoint();
		newBendpoint.setRelativeDimensions(getFirstRelativeDimension(), getSecondRelativeDimension());
		getTransition().setBendpoint(getIndex(), newBendpoint);
	}

	/**
	 * Reconnecting the transition replaces its bendpoints, so undo is only offered while the
	 * moved point is still at its index.
	 */
	public boolean canUndo() {
		return getIndex() >= 0 && getIndex() < getTransition().getBendpoints().size()
				&& getTransition().getBendpoints().get(getIndex()) == newBendpoint;
	}

	public void undo() {
		getTransition().setBendpoint(getIndex(), oldBendpoint);
	}
}
