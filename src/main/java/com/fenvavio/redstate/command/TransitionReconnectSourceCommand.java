package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.commands.Command;

/**
 * Reconnect a Connection to a different source Node.
 */
public class TransitionReconnectSourceCommand extends Command {

	private State oldSource;
	private State source;
	private Transition connection;

	/* @see org.eclipse.gef.commands.Command#canExecute() */
	public boolean canExecute() {
		// Requires a new source and a connection; setConnection must run first.
		if ((source == null) || (connection == null))
			return false;
		return true;
	}
	
	/* @see org.eclipse.gef.commands.Command#execute() */
	public void execute() {
		// The previous source is read on every execute, so undo restores it even after a redo.
		oldSource = connection.getSource();
		connection.setSource(source);
	}
	
	/**
	 * Set the connection to be reconnected.
	 * @param conn the connection.
	 */
	public void setConnection(SmConnection conn) {
		// Holds the Transition behind the SmConnection, not the SmConnection itself.
		connection = conn.getTransition();
	}
	
	/**
	 * Set the new source for the connection.
	 * @param src the new source.
	 */
	public void setSource(State src) {
		source = src;
	}
	
	/* @see org.eclipse.gef.commands.Command#undo() */
	public void undo() {
		connection.setSource(oldSource);
	}
}
