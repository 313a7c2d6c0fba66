/*
 * Renames a State as an undoable GEF command, keeping the previous name so undo can restore it.
 */
package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.State;

import org.eclipse.gef.commands.Command;

/**
 * Command to change state name.
 */
public class StateLabelCommand extends Command {
	
	private State state;
	private String newName, oldName;
	
	public StateLabelCommand(State state, String newName) {
		this.state = state;
		// A null name is stored as the empty string, so execute never sets a null name.
		if (newName != null)
			this.newName = newName;
		else
			this.newName = "";
	}
	
	public void execute() {
		// The old name is captured only here, so undo depends on execute having run first.
		oldName = state.getName();
		state.setName(newName);	
	}
	
	public void undo() {
		state.setName(oldName);
	}
}
