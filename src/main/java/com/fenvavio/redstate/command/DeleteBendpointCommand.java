/*
 * Remembers the bendpoint at the set index and removes it; undo inserts that same instance back at
 * the index.
 */
package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.TransitionBendpoint;

/**
 * Removes a bendpoint from a transition and puts it back on undo.
 */
public class DeleteBendpointCommand extends BendpointCommand {

	private TransitionBendpoint bendpoint;

	public void execute() {
		bendpoint = getTransition().getBendpoints().get(getIndex());
		getTransition().removeBendpoint(getIndex());
	}

	/**
	 * Reconnecting the transition replaces its bendpoints, so the index may no longer fit.
	 */
	public boolean canUndo() {
		// An index equal to the size is allowed because inserting there appends: with two
		// bendpoints left, index 2 passes and index 3 disables undo.
		return getIndex() >= 0 && getIndex() <= getTransition().getBendpoints().size();
	}

	public void undo() {
		getTransition().insertBendpoint(getIndex(), bendpoint);
	}
}
