package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.commands.Command;

/**
 * Reconnect a Connection to a different target Node.
 */
public class TransitionReconnectTargetCommand extends Command {
	
	private State oldTarget;
	private State target;
	private Transition connection;

	/* @see org.eclipse.gef.commands.Command#canExecute() */
	public boolean canExecute() {
		// Requires a new target and a connection; setConnection must run first.
		if ((target == null) || (connection == null))
			return false;
		return true;
	}
	
	/* @see org.eclipse.gef.commands.Command#execute() */
	public void execute() {
		// The previous target is read on every execute, so undo restores it even after a redo.
		oldTarget = connection.getTarget();
		connection.setTarget(target);
	}
	
	/**
	 * Set the connection to be reconnected.
	 * @param conn the connection
	 */
	public void setConnection(SmConnection conn) {
		// Holds the Transition behind the SmConnection, not the SmConnection itself.
		connection = conn.getTransition();
	}
	
	/**
	 * Set the new target for the connection.
	 * @param trg the new target target.
	 */
	public void setTarget(State trg) {
		target = trg;
	}
	
	/* @see org.eclipse.gef.commands.Command#undo() */
	public void undo() {
		connection.setTarget(oldTarget);
	}
}
