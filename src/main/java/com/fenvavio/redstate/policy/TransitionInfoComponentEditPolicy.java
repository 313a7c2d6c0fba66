/*
 * Answers a delete request on a transition's info box with a TransitionDeleteCommand aimed at the
 * Transition behind the box, so deleting the box deletes the transition.
 */
package com.fenvavio.redstate.policy;

import com.fenvavio.redstate.command.TransitionDeleteCommand;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

public class TransitionInfoComponentEditPolicy extends ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest request) {
		TransitionDeleteCommand c = new TransitionDeleteCommand();
		// The host is the transition's info box, whose model is the Transition itself.
		c.setTransition((Transition)this.getHost().getModel());
		
		return c;
	}
}
