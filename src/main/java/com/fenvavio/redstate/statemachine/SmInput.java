package com.fenvavio.redstate.statemachine;

import com.fenvavio.redstate.RedStateLog;

import org.eclipse.ui.IMemento;

/**
 * Input types are limited to those accepted by setType. FUNCTION and CAPTURE are rejected.
 */
public class SmInput extends SmIO {

	
	public static String ID = "SmInput";

	/**
	 * The name stays null until setName succeeds.
	 */
	public SmInput(StateMachine stateMachine, int type, String source) {
		super(stateMachine);
		setType(type);
		setSource(source);
	}
	
	public SmInput(StateMachine stateMachine, String name, int type, String source) {
		super(stateMachine);
		setName(name);
		setType(type);
		setSource(source);
	}

	/**
	 * sets the name of the input ensuring that the safe name generated from the input is unique
	 */
	@Override
	public void setName(String name) {
		
		if(name == null || name.isEmpty()) {
			return;
		}
		
		if (name.equals(this.name)) {
			return;
		}
				
		// Ensure the name is unique
		String safeName = makeSafeName(name);

		if (stateMachine != null) {
			SmInput checkInput = stateMachine.getInputBySafeName(safeName);
			if ((checkInput != null) && (checkInput != this))
				return;
		}
		this.name = name;
		setSafeName(safeName);
		setChanged();
		
		// Unlike the base class, observers receive the new name as the argument.
		notifyObservers(getName());
	}
			
		

	/**
	 * sets the type of input, there are a few basic rules that define what types of inputs are
	 * allowed, but the current implementation simply does a switch on type matching against the
	 * previous / supported types list. 
	 */
	@Override
	public void setType(int type) {
		
		switch(type) {
		case VAR_BOOLEAN:
		case VARIABLE:
		case VAR_INT:
		case CONST_BOOL:
		case CONST_INT:
		case SCT_MATCH_L:
		case SCT_MATCH_H:
		case SCT_MATCH_U:
			this.type = type;
			break;
		default:
			// An unknown type is only logged, and the previous type is kept.
			RedStateLog.logError("Unrecognised input type passed to SmInput", null);
			break;
		}
	}

	@Override
	public IMemento save(IMemento memento, String tag) {
		if (memento == null) {
			return null;
		}
		IMemento child = memento.createChild(tag, SmInput.ID);
		child.putString(TAG_NAME, name);
		child.putInteger(TAG_TYPE, type);
		child.putString(TAG_SOURCE, source);
		child.putInteger(TAG_PERMISSIONS, permissions);
		// Returns the parent memento, not the child just created.
		return memento;
	}

}
