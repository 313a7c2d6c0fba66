/*
 * Attaches a prepared Transition to a source and a target State as an undoable GEF command.
 * Callers set the connection and both ends before execute, and undo clears both ends again.
 */
package com.fenvavio.redstate.command;

import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.commands.Command;

public class TransitionCreateCommand extends Command {

	private Transition connection;
	private State source;
	private State target;
	
	/* @see org.eclipse.gef.commands.Command#canExecute() */
	public boolean canExecute() {
		// Only the two ends are checked here; the connection must also have been set, or execute
		// fails.
		if ((source == null) || (target == null))
			return false;
		
		return true;
	}
	
	/* @see org.eclipse.gef.commands.Command#execute() */
	public void execute() {
		SmSpecification spec = StateMachineManager.getInstance().getStateMachine().getSpec();
		
		// Specification checking is paused while both ends are set and resumed afterwards, the
		// same way TransitionDeleteCommand does it.
		if (spec != null)
			spec.suspendChecking();
		
		connection.setSource(source);
		connection.setTarget(target);
		
		if (spec != null)
			spec.resumeChecking();
	}
	
	public void setConnection(Transition t) {
		connection = t;
	}
	
	public void setSource(State s) {
		source = s;
	}
	
	public void setTarget(State t) {
		target = t;
	}
	
	/* @see org.eclipse.gef.commands.Command#undo() */
	public void undo() {
		connection.setSource(null);
		connection.setTarget(null);
	}
}
