/*
 * Builds a bendpoint from the inherited offsets and inserts it at the inherited index. Undo
 * removes whatever is at that index, and is offered only while that is still the inserted
 * instance.
 */
package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.TransitionBendpoint;

/**
 * Inserts a new bendpoint into a transition.
 */
public class CreateBendpointCommand extends BendpointCommand {

	private TransitionBendpoint bendpoint;

	public void execute() {
		bendpoint = createBendpoint();
		getTransition().insertBendpoint(getIndex(), bendpoint);
	}

	public boolean canUndo() {
		return isAtIndex(bendpoint);
	}

	public void undo() {
		getTransition().removeBendpoint(getIndex());
	}
}
