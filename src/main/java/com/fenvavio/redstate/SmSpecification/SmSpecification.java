package com.fenvavio.redstate.SmSpecification;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalMatchChild;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;

/**
 *  Class defining the contract for a specification added to
 * a state machine to apply checks on it's entities.
 *
 */

public abstract class SmSpecification {

	/// Applied State machine this specification is validating 
	protected StateMachine stateMachine;

	/// used for batch editing (disable checking)
	protected boolean suspendChecking = false;
	
	/// maximum allowed limits for this type of specification
	protected SmLimits smLimits;
	
	/* Persistence Constants*/
	public static final String ID = "SmSpecification";
	protected static final String TAG_LIMITS = "LIMITS";
	protected static final String TAG_STATES	= "STATES";
	protected static final String TAG_INPUTS 	= "INPUTS";
	protected static final String TAG_OUTPUTS = "OUTPUTS";
	protected static final String TAG_EVENTS 	= "EVENTS";
	
	/// types of variable that can be added to ports
	protected final int [] editInputTypes  = new int [0];
	/**
	 * These are final and empty. Subclasses declare their own fields of the same name, and those
	 * fields take effect only through overridden getters.
	 */
	protected final int [] editOutputTypes = new int [0];
	
	/// names of types of variables that can be added to ports
	protected String [] editInputTypesNames  = new String [0];
	/**
	 * Start as empty arrays so the getters do not return null unless a subclass assigns null.
	 */
	protected String [] editOutputTypesNames = new String [0];
	
	/// Array containing messages to display as warnings
	public static final String [] WARN_MSG   = new String [] { };
	/**
	 * Constructor, completes specification after loading a state machine
	 * @param stateMachine
	 */
	public SmSpecification(StateMachine stateMachine)
	{
		// The assertion throws before init, so setSpec is never reached with a null machine.
		Assert.isNotNull(stateMachine,
		                 "Null state machine passed to SmSpecification constructor - must be non null");
		init(stateMachine);
	}

	/**
	 * Constructor, completes specification after loading a state machine
	 * @param stateMachine
	 * @param memento
	 */
	public SmSpecification(StateMachine stateMachine, IMemento memento)
	{
		Assert.isNotNull(stateMachine,
		  "Null state machine passed to SmSpecification constructor - must be non null");
		init(stateMachine);
	}

	/**
	 * Runs inside the base constructor, before subclass field initialisers and constructor bodies.
	 * If setSpec calls back into overridden methods, those methods see subclass fields that are
	 * still unset.
	 */
	private void init(StateMachine stateMachineIn)
	{
		stateMachine = stateMachineIn;
		stateMachineIn.setSpec(this);
	}
	
	/**
	 * Persist specification
	 * @param memento
	 */
	public void save(IMemento memento)
	{
	}
	
	/**
	 * Restore specification from disk, called when a new specification object is constructed
	 * as part of loading a state machine from serialised state machine object
	 * @param stateMachine
	 * @param memento
	 */
	static public SmSpecification load(StateMachine stateMachine, IMemento memento)
	{
		// memento must be non-null, because getID is called without a check. Only "SmSCTv1" and
		// SmSoftware.ID are recognised. Any other ID is logged and null is returned, so callers
		// must handle null.
		if(memento.getID().equals(SmSCTv1.ID))
			return new SmSCTv1(stateMachine, memento);
		if(memento.getID().equals(SmSoftware.ID))
			return new SmSoftware(stateMachine, memento);
		RedStateLog.logError("Unable to load specfication - unknown specification ID: " + memento.getID(), null);
		return null;
	}

	/**
	 * Externalise limits object for psersistence
	 * @param memento
	 */
	protected void saveLimits(IMemento memento)
	{
		// Creates only an empty LIMITS child; no limit values are written into it.
		memento.createChild(SmSpecification.TAG_LIMITS);
	}

	// If an individual entity is checked or counted be the specification
	
	/**
	 * Check the parameters of a new transition to check that it complies with the 
	 * defined state machine specification.
	 * 
	 * @param trans Transition to check
	 */
	public void checkTransition(Transition trans)
	{
	}

	/**
	 * Check the parameters of a new state to check that it complies with the 
	 * defined state machine specification.
	 * 
	 * @param state State to check
	 */
	public void checkState(State state)
	{
	}

	/**
	 * Check the parameters of an SM entity to check that it complies with the 
	 * defined state machine specification.
	 * 
	 * @param data The object to check
	 */
	public void check(Object data, int changeCode)
	{
	}

	/**
	 * Check all elements of the state machine to check compliance with the defined
	 * state machine specification.
	 */
	public void checkAll()
	{
	}
	
	/**
	 * Disables checking so only the call to checkAll() will qualify the current machine
	 */
	public void suspendChecking()
	{
		// Nothing in this class reads the flag. resumeChecking clears it and runs checkAll.
		suspendChecking = true;
	}
	/**
	 * Enables checking and calls checkAll() to ensure the machine has an accurate specification check
	 */
	public void resumeChecking()
	{
		// The flag is cleared before checkAll, so a checkAll that honours the flag performs a full
		// check.
		suspendChecking = false;
		checkAll();
	}

	/**
	 * Returns the number of entities that have been marked as errors.
	 * 
	 * @return error count, or -1 for those specs with no counting features
	 */
	public int countErrors()
	{
		// -1 tells callers that no errors are counted, as distinct from a count of zero.
		return -1;
	}

	/**
	 * Returns extended error messages
	 * 
	 * @return full error message containing multiple syntax errors, may contain line formatting etc.
	 */
	public String getAllErrorMessages()
	{
		return "";
	}
	/**
	 * Returns a warning message for display on hover of edit icon
	 * 
	 * @param index message index
	 * @return message string, or null if there is none
	 */
	public String getWarningMessage(int index)
	{
		return null;
	}
	
	
	/**
	 * Defines whether a state could handle action of type 'actionType' without prescriptive
	 * errors being reported to the user.
	 * 
	 * This method sometimes seems unnecessary for generic specifications because nearly all 
	 * action types represent a valid and completable  model. This method therefore allows 
	 * a specification to prescribe only particular functionality as allowable out 
	 * of the full range of choice. 
	 * 
	 * @param actionType
	 * @return true if a state can submit the action
	 */
	public boolean isActionValid(int actionType)
	{
		// The base accepts every action type. SmSoftware narrows this to -1, 2 and 3.
		return true;
	}

	/**
	 * Helper function to build name arrays given indices and full type names array
	 * from StateMachine class
	 * 
	 * @param typeIndices    index array - indexes into allTypeNames
	 * @param allTypeNames   full array of type names
	 * @return               array of names for valid types defined by input parameters.
	 */
	protected String [] buildNameArrays(int [] typeIndices, String [] allTypeNames)
	{
		// The output has the same length and order as typeIndices. For example, indices {1, 2}
		// give {allTypeNames[1], allTypeNames[2]}. An index outside allTypeNames throws
		// ArrayIndexOutOfBoundsException, and empty indices give an empty array.
		String [] outputNames = new String [typeIndices.length];
		
		// cache the byte code names in an array
		for (int i = 0; i < typeIndices.length; i++)
		{
			outputNames[i] = allTypeNames[typeIndices[i]];
		}
		
		return outputNames;
	}
	
	/**
	 * Returns an array containing the integer types of variables valid state inputs (``Conditions``)
	 *  specific to the chosen model specification.
	 * 
	 * This gives the option for the specification to reorder, remove or add to the order of Input 
	 * variable options prior to being passed on to the various variable input option dialogues.
	 * 
	 * @return array containing values for all allowed state input variable types
	 */
	public int [] getEditInputTypes()
	{
		return editInputTypes;
	}
	
	/**
	 * Returns an array containing The integer types of variables valid as state outputs
	 * (S- Function outputs) specific to the chosen model specification.
	 * 
	 * This gives the option for the specification to reorder, remove or add to the order of Output 
	 * variable options prior to being passed on to the various output variable option dialogues.
	 * 
	 * @return array containing values for all allowed state output variable types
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
	 * @return array containing the names of allowed state output variable types
	 */
	public String [] getEditOutputTypesNames()
	{
		return editOutputTypesNames;
	}
	
	/**
	 * Allows a specification to decide if state IO variables can have conditions 
	 * either applied by user or as a result of load from model.
	 * 
	 * @return allow / disallow conditions on IO variables.
	 * 
	 */
	public boolean allowIOconditions()
	{
		return false;
	}

	/**
	 * Classifies an event (as proposed by user) to be valid or not for 
	 * insertion into a signal in the current specification 
	 * 
	 * @param signalIO  Event to be classified
	 * @param checkLog Signal containing new variable
	 * @return true if event is valid for insertion 
	 */
	public boolean validSignalIO(SmIO signalIO, SmLogical checkLog)
	{
		// The base accepts any IO, including null. checkLog is not consulted.
		return true;
	}

	/**
	 * Classifies an IO as valid to be added as a call to a Select/Match.
	 *
	 * @param MatchIO   Variable to be examined with view to classification
	 * @return true     IO can be the source of call
	 */
	public boolean validMatchIO(SmIO MatchIO, SmLogicalMatchChild matchChoice)
	{
		boolean valid;
		// The null test comes first, so getType is never called on null. Only type 1 qualifies,
		// and matchChoice is not consulted.
		if (MatchIO != null && MatchIO.getType() == SmIO.VARIABLE) {
			valid = true;
		}
		else {
			valid = false;
		}
		return valid;
	}


	/**
	 * Testss if the passed object is ok to add a binary operator to.
	 * @return true if OK to add
	 */
	public boolean canAddBinOp(Object addTo)
	{
		boolean valid;

		// instanceof is false for null, so null is rejected. Subclasses of SmLogical are accepted.
		if (addTo instanceof SmLogical) {
			valid = true;
		}
		else {
			valid = false;
		}
		return valid;
	}

	/**
	 * Helper function to return the limits object appropriate to current specification.
	 * Underlying limit object has final members so it is safe to return reference
	 * @return limits object
	 */
	public SmLimits getLimits()
	{
		// Returns null when initLimits has not run for this instance.
		return smLimits;
	}

}
