package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.TransitionBendpoint;

/**
 * Inserts a new bendpoint into a transition.
 */
public class CreateBendpointCommand extends BendpointCommand {

	private TransitionBendpoint bendpoint;

	public void execute() {
		bendpoint = new TransitionBendpoint();
		bendpoint.setRelativeDimensions(getFirstRelativeDimension(), getSecondRelativeDimension());
		getTransition().insertBendpoint(getIndex(), bendpoint);
	}

	/**
	 * Reconnecting the transition replaces its bendpoints, so undo is only offered while the
	 * created point is still at its index.
	 */
	public boolean canUndo() {
		return getIndex() >= 0 && getIndex() < getTransition().getBendpoints().size()
				&& getTransition().getBendpoints().get(getIndex()) == bendpoint;
	}

	public void undo() {
		getTransition().removeBendpoint(getIndex());
	}
}
