package com.fenvavio.redstate.statemachine;

import java.util.Observable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;

/**
 * Base for state machine inputs and outputs. Observers get no argument when the name or source
 * changes, and get MESS_BEING_DELETED from selfDestruct.
 */
public abstract class SmIO extends Observable implements Named {
	
	// permissions
	protected int permissions;

	protected String name;
	protected String source;
	protected int type;
	
	// Special status permissions
	public final static int NAME_PERM				= 1;
	public final static int TYPE_PERM				= 2;
	public final static int SOURCE_PERM				= 4;
	public final static int PRELOAD_PERM			= 8;
	
	// Processing types
	public final static int VAR_BOOLEAN		= 0;
	public final static int VARIABLE		= 1;
	public final static int FUNCTION		= 2;
	public final static int CAPTURE			= 3;
	public final static int VAR_INT			= 4;
	public final static int CONST_BOOL		= 5;
	public final static int CONST_INT		= 6;
	public final static int SCT_MATCH_L		= 7; // sct matcher with match on low
	public final static int SCT_MATCH_H		= 8; // sct matcher with match on high
	public final static int SCT_MATCH_U		= 9; // sct matcher with match on high or low
	
	/**
	 * Indexed by the processing type constants 0 to 9, so the order must match them.
	 */
	public static final String[] TYPE_NAMES		= new String[] {"bool", "variable", "function", 
		"Capture register", "int", "const bool", "const int", "Match Low", "Match High", "Match Unified"};
	
	/**
	 * Indexed like TYPE_NAMES. FUNCTION and the three match types have no default source (null).
	 */
	public static final String[] TYPE_DEFAULT_SOURCE	= new String[] {"TRUE", "int", null, "LOW", "", "TRUE", "0", null, null, null}; 
	
	public static String ID = "SmIO";
	
	protected static final String TAG_NAME			= "Name";
	protected static final String TAG_TYPE			= "Type";
	protected static final String TAG_SOURCE		= "Source";
	protected static final String TAG_PERMISSIONS	= "Permissions";
	
	public static final int MESS_BEING_DELETED = 1;
	
	private String safeName;
	
	protected StateMachine stateMachine;
	
	public SmIO(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}
	
	/**
	 * Special method which says that the field below becomes read only and won't be changed
	 */
	public void setReadOnly(int field) {
		// Only sets bits, so bits already marked read only stay marked.
		permissions |= field;
	}
	
	/**
	 * Clears the read only permissions for a field
	 */
	public void clearReadOnly(int field) {
		permissions &= ~field;
	}
	
	/**
	 * Sets the permissions bitmap direct without doing any checks for read only. Should only really
	 * be done during processing of a load.
	 */
	protected void setPermissionDirectly(int permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * Returns true if the designated field is read only, false otherwise.
	 */
	public boolean isReadOnly(int field) {
		// True if any bit in field is set, so a combined mask asks whether any of those fields is
		// read only.
		if((field & permissions) != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setName(String name) {
		// A null or empty name is ignored and the previous name is kept.
		if(name == null || name.isEmpty()) {
			return;
		}

		// Setting the same name again sends no notification.
		if (name.equals(this.name)) {
			return;
		}
		this.name = name;
		
		// Everytime the name changes we clear the cache of the safe name and regenerate on demand
		safeName = null;
		
		setChanged();
		notifyObservers();
	}
	
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the source - a null source is stored as an empty string
	 * @param source
	 */
	public void setSource(String source) {
		
		if(source == null) {
			source = "";
		} 

		// Null is stored as "", so replacing an empty source with null notifies nobody.
		if (source.equals(this.source)) { //If no new information, don't bother doing anything
			return;
		}
		
		this.source = source;
		
		setChanged();
		notifyObservers();
	}

	public String getSource() {
		return source;
	}

	public IMemento save(IMemento memento, String tag) {
		return null;
	}
	
	public static SmIO load(IMemento memento, StateMachine stateMachine) {

		// Returns null unless Name, Type, Source and Permissions are all present. The memento ID
		// chooses between SmInput and SmOutput.
		String name = memento.getString(TAG_NAME);
		Integer type = memento.getInteger(TAG_TYPE);
		String source = memento.getString(TAG_SOURCE);
		Integer permissions = memento.getInteger(TAG_PERMISSIONS);
		SmIO result = null;
		// memento should be complete - sanity check
		if ((name == null) || (type == null) || (source == null) || (permissions == null))
			return null;

		if (memento.getID().equals(SmInput.ID)) {
			result = new SmInput(stateMachine, name, type, source);
		} else if (memento.getID().equals(SmOutput.ID)) {
			SmOutput output = new SmOutput(stateMachine, name, type, source);
			output.setPreload(memento.getString(SmOutput.TAG_PRELOAD));
			result = output;
		} else {
			// Assert.isLegal(false) throws IllegalArgumentException, so an unknown ID ends the
			// load here.
			Assert.isLegal(false, "Unknown subclass of SmIO saved.");
			return null;
		}
		
		// If we sent the state machine then we could check for data uniqueness using the state machine here
		result.setName(name);
		result.setType(type);
		result.setSource(source);
		// Permissions are applied last and directly, without going through setReadOnly.
		result.setPermissionDirectly(permissions);

		return result;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSafeName(String safeName) {
		this.safeName = safeName;
	}
	
	/**
	 * Gets safe name
	 * 
	 * @return gets safe name cache or generates on demand and caches
	 */
	public String getSafeName() {
		// The cache is cleared by setName and rebuilt from the current name on the next call.
		if(safeName == null) {
			safeName = makeSafeName(getName());
			return safeName;
		} else {
			return safeName;
		}
	}
	
	/**
	 * Generates a safe version of the name, one suitable for use within the generated
	 * code (no spaces etc)
	 * 
	 * @param name
	 * @return
	 */
	protected String makeSafeName(String name) {
		
		if(name == null) {
			return "";
		} else {
			// Each character other than an ASCII letter or digit becomes "_", e.g. "Motor on-1"
			// gives "Motor_on_1". So "a b" and "a-b" share a safe name.
			return name.replaceAll("[^A-Za-z0-9]", "_");
		}
	}

	/**
	 * Gets the parent state machine
	 * 
	 * @return parent state machine
	 */
	public StateMachine getStateMachine() {
		return stateMachine;
	}
	
	/**
	 * Remove ourself from the state machine
	 */
	public void selfDestruct() {
		setChanged();
		// SmLogical.update looks for this Integer and replaces the observing node in its parent
		// with an SmLogicalNull.
		notifyObservers(MESS_BEING_DELETED);
	}

}
