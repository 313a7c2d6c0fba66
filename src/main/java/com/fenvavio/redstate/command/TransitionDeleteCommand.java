/*
 * Detaches a Transition from both of its States as an undoable GEF command, remembering the ends
 * so that undo can reattach them.
 */
package com.fenvavio.redstate.command;

import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.commands.Command;

public class TransitionDeleteCommand extends Command {

	private State source;
	private State target;
	private Transition connection;
	
	/* @see org.eclipse.gef.commands.Command#execute() */
	public void execute() {
		// The ends are recorded only on the first run. After undo has restored them, a redo finds
		// the fields already filled and reuses the same States.
		if (source == null)
			source = connection.getSource();
		if (target == null)
			target = connection.getTarget();
		
		SmSpecification spec = StateMachineManager.getInstance().getStateMachine().getSpec();
		if (spec != null)
			spec.suspendChecking();
		
		connection.setSource(null);
		connection.setTarget(null);
		
		if (spec != null)
			spec.resumeChecking();
	}
	
	public void setTransition(Transition t) {
		connection = t;
	}
	
	public void undo() {
		connection.setSource(source);
		connection.setTarget(target);
	}
}
