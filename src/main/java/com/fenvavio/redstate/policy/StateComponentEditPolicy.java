/*
 * Supplies the delete command for a state from the host's State model and the StateMachine model
 * of the host's parent part, so the host must sit directly under the state machine part.
 */
package com.fenvavio.redstate.policy;

import com.fenvavio.redstate.command.StateDeleteCommand;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

public class StateComponentEditPolicy extends ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest request) {
		StateDeleteCommand c = new StateDeleteCommand();
		c.setStateMachine((StateMachine)this.getHost().getParent().getModel());
		c.setState((State)this.getHost().getModel());
		
		return c;
	}
}
