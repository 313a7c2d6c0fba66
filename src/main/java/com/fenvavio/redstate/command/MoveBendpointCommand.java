/*
 * Swaps the bendpoint at the set index for a new one built from the inherited offsets, and keeps
 * the old instance so undo can put it back. Undo is offered only while the new instance still
 * occupies that index.
 */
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
		newBendpoint = createBendpoint();
		getTransition().setBendpoint(getIndex(), newBendpoint);
	}

	public boolean canUndo() {
		return isAtIndex(newBendpoint);
	}

	public void undo() {
		getTransition().setBendpoint(getIndex(), oldBendpoint);
	}
}
