package com.fenvavio.redstate.statemachine;

import com.fenvavio.redstate.RedStateLog;

import org.eclipse.ui.IMemento;

public class SmLogicalHelper {
	
	/**
	 * Simple helper function to provide an easy way to load
	 * up any type of SmLogical as they are implemented.
	 * @param memento
	 * @param parent
	 * @return a SmLogical of the appropriate type loaded or null
	 */
	public static final SmLogical load(IMemento memento, SmLogical parent, StateMachine stateMachine) {
		// Each node is built with placeholder arguments, and its load then overwrites them, e.g.
		// the And operator is replaced by the stored one.
		SmLogical result = null;
		if (memento.getID().equals(SmLogicalBool.ID)) {
			result = new SmLogicalBool(null);
		} else if (memento.getID().equals(SmLogicalNull.ID)){
			result = new SmLogicalNull();
		} else if (memento.getID().equals(SmLogicalBinOp.ID)){
			result = new SmLogicalBinOp(SmLogicalBinOp.LOGICAL_AND);
    }else if (memento.getID().equals(SmLogicalNot.ID)){
      result = new SmLogicalNot();
    }else if (memento.getID().equals(SmLogicalMatch.ID)){
      result = new SmLogicalMatch(null, null);
    }
		else {
			// An unknown ID is logged and null is returned, so the caller gets a null child.
			RedStateLog.logError(
					"Warning unknown logical type in Signal found when trying to load state machine.", null);
			return null;
		}
		result.load(memento, parent, stateMachine);
		// Observable ignores an observer that is already registered, so repeating what setParent
		// did adds nothing. A null parent makes addObserver throw.
		result.addObserver(parent);
		return result;
	}
}
