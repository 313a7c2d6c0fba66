package com.fenvavio.redstate.SmSpecification;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;

/**
 * Specification for plain software state machines. It configures no numeric limits and accepts
 * only a small set of action and variable types.
 */
public class SmSoftware extends SmSpecification {
	
	public static final String ID = "SmSoftware";
	public static final String description = "Software state machine";
	
	/// types of variable that can be added to ports
	public int [] editInputTypes = { SmIO.VARIABLE };
	/**
	 * These fields hide the base class fields of the same name. The getters below are overridden
	 * so that callers see these arrays, not the base class's empty ones. Each value is used as an
	 * index into SmIO.TYPE_NAMES, so it must be within that array.
	 */
	public int [] editOutputTypes = { SmIO.VARIABLE, SmIO.FUNCTION };
	
	/// names of types of byte codes that can be added to ports
	protected String [] editInputTypesNames = {};
	/**
	 * Filled by initLimits, which both constructors call.
	 */
	protected String [] editOutputTypesNames = {};
	
	
	/**
	 * Constructor, creates initial state and completes specification after
	 * loading a state machine
	 * 
	 * @param stateMachine
	 * @param addInitialState
	 * @param addReset
	 */
	public SmSoftware(StateMachine stateMachine, boolean addInitialState, 
	                  boolean addReset) {
		// The base constructor registers this specification with the state machine before any
		// state or signal is added below.
		super(stateMachine);
		
		// initialise limits and arrays of types
		initLimits();
		
		if(addInitialState)
		{
			State newState = new State();
			newState.setName(stateMachine.getNextStateName());
			stateMachine.addState(newState);
			// Assert.isTrue throws if the state was not registered under its name, so the "Initial
			// State" setting never names a state the machine cannot find.
			Assert.isTrue(stateMachine.getStateByName(newState.getName()) != null,
				"Unable to add the initial state to the state machine.");
			stateMachine.putSetting(StateMachine.SETTING_INITIAL_STATE, newState.getName());
		}
		
		if(addReset)
		{
			// Create reset signal as required
			SmSignal resetSig = new SmSignal(stateMachine, "RESET", "Sets the current state "+
					"to the initial state regardless of the current state");
			stateMachine.addSignal(resetSig);
			// As with the initial state, the "Reset Signal" setting is written only after the
			// signal is confirmed to be registered.
			Assert.isTrue(stateMachine.getSignalByName(resetSig.getName()) != null,
				"Unable to add the reset signal to the state machine.");
			stateMachine.putSetting(StateMachine.SETTING_RESET_SIGNAL, resetSig.getName());
		}
		
	}
	/**
	 * Constructor, completes specification after loading a state machine
	 * @param stateMachine
	 * @param memento
	 */
	public SmSoftware(StateMachine stateMachine, IMemento memento)
	{
		super(stateMachine);
		// The memento is checked for null but not otherwise read; limits come from initSmLimits
		// rather than from saved data.
		Assert.isNotNull(memento,
		       "Null Memento passed to SmSCT constructor - must be non null");
		
		// initialise limits and arrays of types
		initLimits();
	}
	/**
	 * Persist specification
	 * @param memento
	 */
	public void save(IMemento memento)
	{
		// Writes a child of type SmSpecification.ID whose ID is SmSoftware.ID.
		// SmSpecification.load matches on that ID to rebuild this class. No limit values are
		// saved.
		memento.createChild(SmSpecification.ID, SmSoftware.ID);
	}
	
	/**
	 * Set up the state machine specification, called during construction / load
	 */
	protected void initLimits()
	{
		smLimits = initSmLimits();
		
		// cache the byte code names in an array
		editInputTypesNames = buildNameArrays(editInputTypes, SmIO.TYPE_NAMES);
		editOutputTypesNames = buildNameArrays(editOutputTypes, SmIO.TYPE_NAMES);
	}
	
	/**
	 * Get limits appropriate to software specification
	 */
	protected static SmLimits initSmLimits()
	{
		return new SmLimits(-1, -1, -1,
			-1, -1);
	}
	
	/**
	 * Only action types -1, 2 and 3 are accepted. Every other value, including 0 and 1, returns
	 * false.
	 */
	public boolean isActionValid(int actionType)
	{
		// only these action types are valid for a software state machine
		boolean valid;
		switch(actionType)
		{
			case SmActionElement.NULL_ACT:
			case SmActionElement.CALL:
			case SmActionElement.SET_VARIABLE:
				valid = true;
				break;
			default:
				valid = false;
				break;
		}
		
		return valid;
	}
	
	/**
	 * Returns an array containing the integer types of variables valid state inputs (``Conditions``)
	 *  specific to the chosen model specification.
	 * 
	 * This gives the option for the specfication to reorder, remove or add to available list of
	 * Input variable options prior to being passed on to the various state input options dialogues.
	 * 
	 * @return array containing values for all allowed SmIO types for state inputs
	 */
	public int [] getEditInputTypes()
	{
		// The live array is returned, so a caller that modifies it changes the allowed types for
		// this instance.
		return editInputTypes;
	}
	/**
	 * Returns an array containing The integer types of variables valid as state outputs (S- Function outputs)
	 *  specific to the chosen model specification.
	 * 
	 * This gives the option for the specification to reorder, remove or add to the order of Output 
	 * variable options prior to being passed on to the various output option dialogues.
	 * 
	 * @return array containing values for all allowed SmIO types for state outputs
	 */
	public int [] getEditOutputTypes()
	{
		return editOutputTypes;
	}
	/**
	 * Returns the names of the valid variable types for state inputs. The names returned will
	 * be the exact sub-set of the full list generated from the byte code namespace
	 * 
	 * @return array containing the names of allowed state input variable types
	 */
	public String [] getEditInputTypesNames()
	{
		return editInputTypesNames;
	}
	
	/**
	 * Returns the names of the valid variable types for state outputs. The names returned will
	 * be the exact sub-set of the full list generated from the byte code namespace.  Note in some 
	 * cases the names returned will be all names.
	 * 
	 * @return array containing the names of allowed state output SmIO types
	 */
	public String [] getEditOutputTypesNames()
	{
		return editOutputTypesNames;
	}
	/**
	 * Allows a specification to decide if IO variables can have conditions 
	 * 
	 * @return allow / disallow conditions on IO variables.
	 * 
	 */
	public boolean allowIOconditions()
	{
		return false;
	}
	
	/**
	 * A null IO is rejected. Types 1 and 6 are accepted, type 2 is rejected silently, and any
	 * other type is rejected and logged as an error. checkLog is not consulted.
	 */
	public boolean validSignalIO(SmIO signalIO, SmLogical checkLog)
	{
		boolean result;

		if (signalIO == null) {
			result = false;
		}
		else {
			switch (signalIO.getType()) {

			case SmIO.VARIABLE:
			case SmIO.CONST_INT:
				result = true;
				break;
			case SmIO.FUNCTION:
				result = false;
				break;
			default:
				{
					result = false;
					RedStateLog.logError(
						"Unknown variable type tested for validity in a signal.", null);
				}
				break;
			}
		}
		
		return result;
	}
	
}
