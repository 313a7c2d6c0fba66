package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.State;

import org.eclipse.gef.commands.Command;

/**
 * Command to change state name.
 */
public class StateLabelCommand extends Command {
	
	private State label;
	private String newName, oldName;
	
	public StateLabelCommand(State sl, String newName) {
		this.label = sl;
		// A null name is stored as the empty string.
		if (newName != null)
			this.newName = newName;
		else
			this.newName = "";
	}
	
	public void execute() {
		// The old name is read at execute time, so undo restores the name held just before.
		oldName = label.getName();
		label.setName(newName);	
	}
	
	public void undo() {
		label.setName(oldName);
	}
}
