/*
 * Builds the delete command for a connection edit part: the host's SmConnection model supplies its
 * Transition, and the returned TransitionDeleteCommand is set to that transition.
 */
package com.fenvavio.redstate.policy;

import com.fenvavio.redstate.command.TransitionDeleteCommand;
import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

public class ConnectionEditPolicy extends
		org.eclipse.gef.editpolicies.ConnectionEditPolicy 
{

	@Override
	protected Command getDeleteCommand(GroupRequest request) 
	{
		
		TransitionDeleteCommand cmd = new TransitionDeleteCommand();

		Transition t = ((SmConnection)this.getHost().getModel()).getTransition();
		
		// A null transition fails the Eclipse assertion, which throws, so a command without a
		// transition is never returned.
		if (t == null) { 
			Assert.isTrue(false,
				"A SmConnection must connect to a transition at all times");
		}
		
		cmd.setTransition(t);
		
		return cmd;
	}
}
