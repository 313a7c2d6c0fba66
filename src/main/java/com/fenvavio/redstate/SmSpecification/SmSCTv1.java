package com.fenvavio.redstate.SmSpecification;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.codegen.Generate4nxpParser;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalBinOp;
import com.fenvavio.redstate.statemachine.SmLogicalBool;
import com.fenvavio.redstate.statemachine.SmLogicalNull;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.SmNode;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;
import com.fenvavio.utils.general.Reporter;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;

/**
 * Version 1 implementation of a specific SCT timer
 *
 */
public class SmSCTv1 extends SmSpecification {
	protected static final String ID = "SmSCTv1";

	// Old pin prefixes IN_PIN_ and OUT_PIN_ are renamed to CTIN_ and CTOUT_
	public final static String inputPinPrefixOld = "IN_PIN_";
	public final static String outputPinPrefixOld = "OUT_PIN_";
	public final static String inputPinPrefix = "CTIN_";
	public final static String outputPinPrefix = "CTOUT_";

	public static final String counterHigh = "HIGH";
	public static final String counterLow = "LOW";
	public static final String counterUnified = "UNIFIED";

	public final static String description = "NXP State Configurable Timer (SCT)";
	
	private boolean isTimerUnified;
	private static final String TAG_ISUNIFIED = "isUnified";
	
	public static final String HEADER_IN_SCT_USER = "Header in sct_user.h";
	public static final String HEADER_IN_SCT_USER_DEFAULT = "LPC18xx.h";
	
	// Supported targets
	public static final String LPC8XX = "LPC8xx";
	public static final String LPC18XX = "LPC18xx";
	public static final String LPC43XX = "LPC43xx";
	public static final String[] LPC_TARGETS = { LPC8XX , LPC18XX , LPC43XX };
	
	
	/**
	 * Limits for each supported target family
	 */
	protected static final SmLimits LPC18_43_LIMITS = initLpc18_43();
	protected static final SmLimits LPC800_LIMITS = initLpc800();
	
	/**
	 * The WARN_ codes should match the index in the WARN_MSG array
	 */
	public static final int REFRESH_ALL 					= 0;
	
	/**
	 * These codes index WARN_MSG directly. A new code must equal the position of its message, and
	 * new messages go at the end of the array.
	 */
	public static final int WARN_NEG_PRIORITY 				= 0;
	public static final int WARN_L_H_TOUCH 					= 1;
	public static final int WARN_MISSING_CURRENT_STATE		= 2;
	public static final int WARN_MISSING_NEXT_STATE			= 3;
	public static final int WARN_MISSING_SIGNAL				= 4;
	public static final int WARN_L_H_COUNTER_PROB			= 5;
	public static final int WARN_DUPLICATED_STATE_NAME		= 6;
	public static final int WARN_DUPLICATED_ENTRY_STATE		= 7;
	public static final int WARN_RESERVED_STATE_NAME		= 8;
	public static final int WARN_STATE_NOT_ASSOCIATED_WITH_TIMER = 9;
	
	public static final int WARN_SIGNAL_MISSING_BOOL = 10;
	public static final int WARN_SIGNAL_MISSING_MATCH_TIMER = 11;
	public static final int WARN_SIGNAL_MATCH_WRONG_TIMER = 12;
	public static final int WARN_SIGNAL_MATCH_WRONG_CONSTANT = 13;
	public static final int WARN_SIGNAL_MISSING_MATCH_VALUE = 14;
	public static final int WARN_SIGNAL_TOO_MANY_MATCHES = 15;
	public static final int WARN_SIGNAL_MISSING_MATCH = 16;
	public static final int WARN_SIGNAL_TOO_MANY_BOOLS = 17;
	public static final int WARN_SIGNAL_MISSING_BOOL_IN_BIN_OP = 18;
	public static final int WARN_SIGNAL_WRONG_TYPE = 19;
	
	public static final int WARN_ACTION_INVALID_CALL = 20;
	public static final int WARN_STATE_INCOMPATIBLE_TIMER = 21;
	public static final int WARN_STATE_TOO_MANY_STATES = 22;

	
	// Messages are indexed by the WARN_ codes above - add new messages to the end.
	public static final String [] WARN_MSG = {
		// WARN_NEG_PRIORITY
		"Priority has to be non negative." ,
		
		// WARN_L_H_TOUCH
		"Transitions connecting low and high state machines are not allowed.",
		// WARN_MISSING_CURRENT_STATE
		"Missing current state.",	
		// WARN_MISSING_NEXT_STATE
		"Missing next state.",	
		// WARN_MISSING_SIGNAL
		"Missing signal.",	
		// WARN_L_H_COUNTER_PROB
		"Signal using wrong counter.", 
	
		// WARN_DUPLICATED_STATE_NAME
		"Two states have the same name - state names must be different (note that spces are treated as underscores internally).",
		// WARN_DUPLICATED_ENTRY_STATE
	 				"Duplicated entry states - U_ENTRY is incompatable with L_ENTRY and H_ENTRY (note that spces are treated as underscores internally)",	
		// WARN_RESERVED_STATE_NAME
	  			"Invalid name - this name is reserved for internal use. (note that spces are treated as underscores internally)",
		// WARN_STATE_NOT_ASSOCIATED_WITH_TIMER
	 				"Unreachable state - not associated with an entry point.",
	 				
	 	// WARN_SIGNAL_MISSING_BOOL
	 				"No signal associated with the transition",
	 	// WARN_SIGNAL_MISSING_MATCH_TIMER
	 				"No timer entered in match condition",
	 	// WARN_SIGNAL_MATCH_WRONG_TIMER
	 				"Timer in match condition does not match timer associated with this transition",
	 	// WARN_SIGNAL_MATCH_WRONG_CONSTANT 
	 				"Wrong type in match condition - must compare a constant to the timer",
	 	// WARN_SIGNAL_MISSING_MATCH_VALUE 
	 				"Missing match value in signal - can only combine a match condition and a bool with AND or OR",
	 	// WARN_SIGNAL_TOO_MANY_MATCHES
	 				"Can only have at most one match condition in each signal",
	  	// WARN_SIGNAL_MISSING_MATCH
	 				"Missing match in AND or OR signal",
	  			
	 	// WARN_SIGNAL_TOO_MANY_BOOLS
	 				"Can only consider at most one I/O value in each signal",	
	  	// WARN_SIGNAL_MISSING_BOOL_IN_BIN_OP
	 				"Missing I/O signal in AND or OR signal",
	 	// WARN_SIGNAL_WRONG_TYPE
	 				"Wrong type in signal",
	 				
	  	// WARN_ACTION_INVALID_CALL
	 				"Invalid CALL in action. Check source of function call - can only be IRQ,DMA0,DMA1, ?_LIMIT, ?_START, ?_STOP or ?_HALT",
	  	// WARN_STATE_INCOMPATIBLE_TIMER
	 				"Special state name incompatible with state machine's timer set up",
	  	// WARN_STATE_TOO_MANY_STATES
	 				"Too many states - you can make upto 32 states on an LPC18xx/43xx and 2 on an LPC800. X_ALWAYS states are not included in this count.",

	};
	
	/**
	 * States are coloured "LOW" or "HIGH". The "_SOURCE" forms mark the special X_ENTRY and
	 * X_ALWAYS states, "working" is a temporary value used only while refreshColors runs, and ""
	 * means no timer has reached the state.
	 */
	public static final String TIMER_LOW = "LOW";
	public static final String TIMER_HIGH = "HIGH";
	public static final String TIMER_LOW_SOURCE = "LOW_SOURCE";
	public static final String TIMER_HIGH_SOURCE = "HIGH_SOURCE";
	public static final String TIMER_SOURCE_SUFFIX = "_SOURCE";
	public static final String TIMER_WORKING = "working";
	public static final String TIMER_NONE = "";

	protected int numMatcap;
	protected String target;

	/**
	 * Warns about CALL operations in the action whose source is not a reserved SCT function.
	 * @param trans
	 */
	public static void checkActionInTransition(Transition trans) {
		if (trans.getAction() != null) {
			// The warning is cleared first so it reflects only the current action. A transition
			// with no action has it cleared below.
			trans.removeWarning(WARN_ACTION_INVALID_CALL);

			for (SmActionElement element : trans.getAction().getElements()) {
				// Operation 2 is treated as a CALL, and its output source must be a reserved SCT
				// function.
				if (element.getOperation() == SmActionElement.CALL &&
						! Generate4nxpParser.isReservedFunction(element.getOutput().getSource())) {
					trans.addWarning(WARN_ACTION_INVALID_CALL);
				}
			}
		} else {
			trans.removeWarning(WARN_ACTION_INVALID_CALL);
		}
	}
	
	/**
	 * Utility function called from transition / signal checks to check a match in a signal.
	 * @param io is the io chosen for the signal - must be checked to be non null and of the correct type.
	 * @param trans is the transition referenced
	 * @return false if there is a problem.
	 */
	static public boolean checkMatch(SmIO io, Transition trans) {
		// Both checks always run, so every applicable warning is set in one pass. The result is
		// false if either check fails.
		boolean result = true;
		
		String matchCounter = getSCTMatchCounter(io);
		String matchValue = getSCTMatchValue(io);
		
		// First we check for a match value
		if (matchValue == null) {
			trans.addWarning(WARN_SIGNAL_MISSING_MATCH_VALUE);
			result = false;
		} else {
			trans.removeWarning(WARN_SIGNAL_MISSING_MATCH_VALUE);
		}
			
		// Now we check the timer
		if (matchCounter == null) {
			trans.addWarning(WARN_SIGNAL_MISSING_MATCH_TIMER);
			result = false;
			// Without a counter the wrong-timer test cannot run, so any stale wrong-timer warning
			// is dropped.
			trans.removeWarning(WARN_SIGNAL_MATCH_WRONG_TIMER);
		} else {
			// The unified counter is coloured like the low counter.
			if (matchCounter.startsWith("U")) {
				matchCounter=TIMER_LOW;
			}
				
			trans.removeWarning(WARN_SIGNAL_MISSING_MATCH_TIMER);
			// This is a prefix test against state colours: "L" matches "LOW" and "LOW_SOURCE", and
			// "H" matches "HIGH" and "HIGH_SOURCE". An end with an empty colour fails it, while a
			// missing end is not checked.
			if ((trans.getSource() != null && !trans.getSource().getColor().startsWith(matchCounter)) ||
				(trans.getTarget() != null && !trans.getTarget().getColor().startsWith(matchCounter))) {
				trans.addWarning(WARN_SIGNAL_MATCH_WRONG_TIMER);
				result = false;
			} else {
				trans.removeWarning(WARN_SIGNAL_MATCH_WRONG_TIMER);
			}
		}
		
		return result;
	}
	
	/**
	 * NB - This function will be called multiple times when a state machine changes
	 * e.g. switching between unified / dual timer breaks things
	 * @param trans
	 */
	static private boolean checkSignalInTransition(Transition trans) {
		boolean result = true;
		
		SmSignal signal = trans.getSignal();
		
		// Every signal warning is cleared first because this runs repeatedly as the machine
		// changes, so only warnings raised by the current signal shape remain. WARN_MISSING_SIGNAL
		// is handled separately below.
		trans.removeWarning(WARN_SIGNAL_MISSING_BOOL);
		trans.removeWarning(WARN_SIGNAL_MISSING_MATCH);
		trans.removeWarning(WARN_SIGNAL_TOO_MANY_MATCHES);
		trans.removeWarning(WARN_SIGNAL_TOO_MANY_BOOLS);
		trans.removeWarning(WARN_SIGNAL_MISSING_BOOL_IN_BIN_OP);
		trans.removeWarning(WARN_SIGNAL_MISSING_MATCH_VALUE);
		trans.removeWarning(WARN_SIGNAL_MISSING_MATCH_TIMER);
		trans.removeWarning(WARN_SIGNAL_MATCH_WRONG_TIMER);
		trans.removeWarning(WARN_SIGNAL_WRONG_TYPE);
			
		if (signal == null || signal.getLogic() == null || signal.getLogic() instanceof SmLogicalNull) {
			trans.addWarning(WARN_MISSING_SIGNAL);
			return false;
		}
		trans.removeWarning(WARN_MISSING_SIGNAL);
		
		// Cycle through signal to check what we have there.
		SmLogical logic = signal.getLogic();
		if (logic instanceof SmLogicalBool) {
			SmIO io = ((SmLogicalBool) logic).getIOchild();
			if (io == null) { // This condition should never occur
				trans.addWarning(WARN_MISSING_SIGNAL);
				result = false;
				
			} else {
				trans.removeWarning(WARN_MISSING_SIGNAL);
				// Type 0 is a plain I/O condition and needs no further check. Types 7, 8 and 9 are
				// matches on the L, H and U counters, as getSCTMatchCounter maps them.
				switch(io.getType()) {
					case SmIO.VAR_BOOLEAN:
						break;
					case SmIO.SCT_MATCH_L:
					case SmIO.SCT_MATCH_H:
					case SmIO.SCT_MATCH_U:
						result &= checkMatch(io, trans);
						break;
					default:
						trans.addWarning(WARN_SIGNAL_WRONG_TYPE);
						result = false;
				}
			}
			return result;
		} else if (logic instanceof SmLogicalBinOp) {
			SmLogicalBinOp binLogic = (SmLogicalBinOp) logic;
			
			SmLogical[] args = binLogic.getChildren();
			int ioCount = 0;
			int matchCount = 0;
			// Children that are not SmLogicalBool, such as an empty SmLogicalNull slot, count as
			// neither kind, as does a bool with no I/O yet. A half-filled AND/OR therefore gets the
			// missing-match or missing-I/O warning.
			for (SmLogical arg : args) {
				if (arg instanceof SmLogicalBool && ((SmLogicalBool)arg).getIOchild() != null) {
					SmIO io = ((SmLogicalBool)arg).getIOchild();
					if (io.getType() == SmIO.VAR_BOOLEAN) {
						trans.removeWarning(WARN_SIGNAL_MISSING_BOOL);
						ioCount++;
					} else if (io.getType() == SmIO.SCT_MATCH_H ||
								io.getType() == SmIO.SCT_MATCH_L ||
								io.getType() == SmIO.SCT_MATCH_U) {
						result &= checkMatch(io, trans);	
						matchCount++;
					} 
				}
			}
			// An AND/OR must hold exactly one match and exactly one I/O condition.
			if (matchCount < 1) {
				trans.addWarning(WARN_SIGNAL_MISSING_MATCH);
				result = false;
			} else if (matchCount > 1) {
				trans.addWarning(WARN_SIGNAL_TOO_MANY_MATCHES);
				result = false;
			}
			
			if (ioCount < 1) {
				trans.addWarning(WARN_SIGNAL_MISSING_BOOL_IN_BIN_OP);
				// This returns early, but the match warnings above have already been set.
				return false;
			} else if (ioCount > 1) {
				trans.addWarning(WARN_SIGNAL_TOO_MANY_BOOLS);
				result = false;
			}
			
		} else {
			// Any other kind of logic is reported as a missing signal.
			trans.addWarning(WARN_MISSING_SIGNAL);
			return false;
		}
		
		return result;
	}
	
	/**
	 * 
	 * @return "L", "H" or "U" for the low, high or unified counter, or null if there is an error
	 */
	static public String getSCTMatchCounter(SmIO fromSignal) {
		if (fromSignal == null) {
			return null;
		}
		
		switch(fromSignal.getType()) {
			case SmIO.SCT_MATCH_L:
				return "L"; 
						
			case SmIO.SCT_MATCH_H:
				return "H";
			case SmIO.SCT_MATCH_U:
				return "U";
			default:
				break;
		}
		
		return null;
	}
	
	static public String getSCTMatchName(SmIO fromSignal) {
		String counter = getSCTMatchCounter(fromSignal);
		String value = getSCTMatchValue(fromSignal);
		if (counter != null && value != null) {
			// For example, counter "H" with value "TEN" gives "H_eq_TEN". The result is null if
			// either part is missing.
			return counter + "_eq_" + value;
		}
		return null;
	}
	
	static public String getSCTMatchValue(SmIO fromSignal) {
		if (fromSignal == null) {
			return null;
		}
		// The source of a match IO names an input. That input must exist and have type 6, and its
		// safe name becomes the match value.
		String value = fromSignal.getSource();
		SmIO in = fromSignal.getStateMachine().getInputByName(value);
		if (in == null)
		{
			return null;
		}
		if (in.getType() != SmIO.CONST_INT) {
			return null;
		}
		return in.getSafeName();
	}
	
	/**
	 * Given a signal attached to a transition this function will convert it to the representation
	 * found in sct_def.h.
	 * @param trans
	 * @return the signal text, or null if the signal is invalid
	 */
	static public String parseSignalInTransition(Transition trans) {
		if (!checkSignalInTransition(trans)) {
			return null;
		}
		
		SmSignal signal = trans.getSignal();
		
		SmLogicalBool boolIO = null;
		SmLogicalBool boolMatch = null;
		if (signal.getLogic() instanceof SmLogicalBinOp) {
			for (SmLogical logic : (SmLogical[]) signal.getLogic().getChildren()) {
				if (logic instanceof SmLogicalBool) {
					switch (((SmLogicalBool) logic).getIOchild().getType()) {
					case SmIO.VAR_BOOLEAN:
						boolIO = (SmLogicalBool) logic;
						break;
					case SmIO.SCT_MATCH_L:
					case SmIO.SCT_MATCH_H:
					case SmIO.SCT_MATCH_U:
						boolMatch = (SmLogicalBool) logic;
						break;
					default:
						RedStateLog.logError("Unknown child io type in signal",null);
						return null;
					}
				}
			}
			// After checkSignalInTransition has passed, an AND/OR holds exactly one of each, so
			// this is only a guard.
			if (boolMatch == null && boolIO == null) {
				// Must be an AND/ OR with no match / io defined.
				return null;
			}
		} else if (signal.getLogic() instanceof SmLogicalBool) {
			switch (((SmLogicalBool) signal.getLogic()).getIOchild().getType()) {
			case SmIO.VAR_BOOLEAN:
				boolIO = (SmLogicalBool) signal.getLogic();
				break;
			case SmIO.SCT_MATCH_L:
			case SmIO.SCT_MATCH_H:
			case SmIO.SCT_MATCH_U:
				boolMatch = (SmLogicalBool) signal.getLogic();
				break;
			default:
				RedStateLog.logError("Unknown io type in signal",null);
				return null;
			}
		} else {
			RedStateLog.logError("Unknown io type in signal",null);
			return null;
		}

		// The output takes forms such as "MATCH <match> AND INPUT (<pin>) RISE", "MATCH <match>"
		// alone, or "MATCH INPUT (<pin>) LOW" for an I/O condition alone.
		String result = "MATCH ";
		if (boolMatch != null) {
			result += boolMatch.getIOchild().getSafeName();
			if (boolIO != null) {
				// Both parts are set only for an AND/OR, so this cast holds. Operation 1 gives
				// AND, and any other value gives OR.
				if (((SmLogicalBinOp) signal.getLogic()).getOperation() == SmLogicalBinOp.LOGICAL_AND) {
					result += " AND ";
				} else {
					result += " OR ";
				}
			}
		}

		if (boolIO != null) {
			if (boolIO.getIOchild() instanceof SmInput) {
				result += "INPUT (" + ((SmInput)boolIO.getIOchild()).getSafeName();
			} else if (boolIO.getIOchild() instanceof SmOutput) {
				result += "OUTPUT (" + ((SmOutput)boolIO.getIOchild()).getSafeName();
			} else {
				RedStateLog.logError("Error parsing signal - IO child neither an input nor an output.", null);
				return null;
			}
			
			// This is the condition type of the SmLogicalBool, not of the I/O. Values 0 to 3 give
			// LOW, HIGH, RISE and FALL.
			switch (boolIO.getType()) {
			case SmLogicalBool.LOW:
				result += ") LOW";
				break;
			case SmLogicalBool.HIGH:
				result += ") HIGH";
				break;
			case SmLogicalBool.RISING_EDGE:
				result += ") RISE";
				break;
			case SmLogicalBool.FALLING_EDGE:
				result += ") FALL";
				break;
			default:
				RedStateLog.logError("Error parsing signal - Unknown I/O condition.", null);
				return null;
			}
		}
		
		return result;
	}
	
	public SmSCTv1(StateMachine machine, boolean unified, boolean createAlways, boolean createEntry) {
		super(machine);
		// Limits must be set before buildNewSCT, which sizes the pin lists from smLimits. The
		// final check runs only after all IO and special states exist.
		initLimits();
		// setTimerUnified runs checkAll only when the value differs from the default of false.
		setTimerUnified( unified );
		buildNewSCT( unified , createAlways , createEntry );
		setupSctUser(machine);
		
		check(machine,REFRESH_ALL);
	}

	public SmSCTv1( StateMachine machine, IMemento sctMemento ) {
		super( machine );
		Assert.isNotNull( sctMemento, "Null Memento passed to SmSCT constructor - must be non null" );
		initLimits();
		load(sctMemento);
		// Pin names are converted before the check, so warnings see the new names.
		updatePinNames();
		setupSctUser(machine);
		
		check(machine,REFRESH_ALL);
	}

	private void setupSctUser(StateMachine machine) {
		// This only fills in a default. An existing header setting, such as one written by
		// changeTarget, is kept.
		if (machine.getSetting(HEADER_IN_SCT_USER) == null) {
			machine.putSetting(HEADER_IN_SCT_USER, HEADER_IN_SCT_USER_DEFAULT);
		}
	}
	
	@Override
	public boolean allowIOconditions() {
		return true;
	}
	
	public void buildNewSCT(boolean unified, boolean createAlways,boolean createEntry) {
		
		// First build inputs
		for(int i = 0; i < smLimits.maxInputs; i++) {
			SmInput in = new SmInput(stateMachine,"Input pin " + i,SmIO.VAR_BOOLEAN,
					inputPinPrefix + i);
			// Both read-only flags are set on every generated IO. updatePinsHelper requires both
			// before it renames a pin.
			in.setReadOnly(SmIO.SOURCE_PERM);
			in.setReadOnly(SmIO.TYPE_PERM);
			stateMachine.addInput(in);
		}
		
		// Now outputs
		for(int i = 0; i < smLimits.maxOutputs; i++) {
			SmOutput out = new SmOutput(stateMachine,"Output pin " + i,SmIO.VAR_BOOLEAN,
					outputPinPrefix + i);
			out.setReadOnly(SmIO.SOURCE_PERM);
			out.setReadOnly(SmIO.TYPE_PERM);
			stateMachine.addOutput(out);
		}
		
		// Now add limit, start, stop and halt outputs for each counter
		final String[] prefixes = { "U", "L", "H" };
		final String[] prefixNames = { "unified", "low", "high" };
		final String[] suffixes = { "_LIMIT", "_START", "_STOP" ,"_HALT" };
		final String[] suffixNames = { "Limit " , "Start " , "Stop " , "Halt " };
		// All twelve counter outputs, U_LIMIT through H_HALT, are created whether or not the timer
		// is unified.
		for(int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				SmOutput out = new SmOutput(stateMachine,suffixNames[j] + prefixNames[i] + " counter",SmIO.FUNCTION,
						prefixes[i] + suffixes[j]);
				out.setReadOnly(SmIO.SOURCE_PERM);
				out.setReadOnly(SmIO.TYPE_PERM);
				stateMachine.addOutput(out);
			}
		}

		// DMA0 and DMA1 exist only on LPC18xx/43xx. updateDma adds or removes the same two outputs
		// on a target change.
		final String[] dmas = this.isLpc18_43() ? new String[] {"DMA0", "DMA1", "IRQ"} : new String[] {"IRQ"};
		final String dmasp = "name";
		for ( final String s : dmas ) {
			SmOutput out = new SmOutput(stateMachine,s + dmasp,SmIO.FUNCTION,s);
			out.setReadOnly(SmIO.SOURCE_PERM);
			out.setReadOnly(SmIO.TYPE_PERM);
			stateMachine.addOutput(out);
		}
		
		// Build the special X_ALWAYS and X_ENTRY states.
		
		if (createAlways) {
			if (!unified) {
				// Indices 1 and 2 select L and H. Index 0 (U) is used only for a unified timer.
				for(int i = 1; i < 3; i++) {
					// Add always state for each timer
					State always = new State();
					always.setName(prefixes[i] + "_ALWAYS");
					stateMachine.addState(always);
				}
			} else {
				// Only need one state for U_ALWAYS
				State always = new State();
				always.setName("U_ALWAYS");
				stateMachine.addState(always);
			}
		}
		
		if (createEntry) {
			if (!unified) {
				for(int i = 1; i < 3; i++) {
					// Add entry state for each timer
					State always = new State();
					always.setName(prefixes[i] + "_ENTRY");
					stateMachine.addState(always);
				}
			} else {
				// Only need one state for U_ENTRY
				State entry = new State();
				entry.setName("U_ENTRY");
				stateMachine.addState(entry);
			}
		}
	}
	
	/**
	 * @param logic
	 * @return true if the given object can have an and or an or element added to it
	 */
	@Override
	public boolean canAddBinOp(Object logic) {
		if (logic == null) {
			return false;
		}
		// Only a top-level element, one with no parent or sitting directly under the signal, may
		// gain an AND/OR. Signals therefore never nest binary operations, which matches the
		// one-match, one-I/O rule.
		if (logic instanceof SmLogical) {
			SmLogical element = (SmLogical) logic;
			final SmLogical parent = element.getParent();
			if (parent == null || parent instanceof SmSignal) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs the error checks for the given object according to the message code.
	 * @param whichObject
	 * @param changeCode
	 */
	@Override
	public void check(Object whichObject, int changeCode) {
		if (suspendChecking) {
			return;
		}
		
		// Check what type of object it is.
		if (whichObject instanceof StateMachine) {
			// REFRESH_ALL is 0 and so shares its value with WARN_NEG_PRIORITY. The second argument
			// here is a check code, not a warning index.
			switch(changeCode) {
			case REFRESH_ALL:
				checkAll();
				break;
			default:
				RedStateLog.logError("Unknown message passed to SCT check when checking whole state machine.",null);
			}
		} else if (whichObject instanceof State) {
			// Codes 0, 1, 3, 9 and 10 act on states, and code 2 does nothing. Codes 4 to 7 act on
			// transitions, and any other code is only logged.
			switch (changeCode) {
			case REFRESH_ALL:
				checkStateName((State)whichObject);
				checkAllStateCount();
				break;
			case SmNode.CHANGED_COLOR:
				checkStateColor((State)whichObject);
				break;
			case SmNode.CHANGED_TRANSITION_ADDED:
				break;
			case SmNode.CHANGED_TRANSITION_REMOVED:
				refreshColors();
				break;
			case SmNode.CHANGED_ADDED_TO_SM:
				checkStateName((State) whichObject);
				checkStateColor((State) whichObject);
				checkStateCount((State) whichObject,this.countStates());
				break;
			case SmNode.CHANGED_REMOVED_FROM_SM:
				checkAllStateCount();
				break;
			default:
				RedStateLog.logError("Unknown message passed to SCT check when checking state.",null);
			}
		} else if (whichObject instanceof Transition) {
			Transition tran = (Transition) whichObject;
			switch (changeCode) {
			case SmNode.CHANGED_CURRENT:
				State source = tran.getSource();

				if( source != null ) {
					checkStateName( source );
					tran.removeWarning( WARN_MISSING_CURRENT_STATE );
				} else {
					tran.addWarning( WARN_MISSING_CURRENT_STATE );
				}
				// refreshTransition repeats the missing-state check and then rechecks colour,
				// signal and action.
				refreshTransition(tran);
				break;
			case SmNode.CHANGED_NEXT:
				State target = tran.getTarget();

				if( target != null ) {
					checkStateName( target );
					tran.removeWarning( WARN_MISSING_NEXT_STATE );
				} else {
					tran.addWarning( WARN_MISSING_NEXT_STATE );
				}
				refreshTransition(tran);
				break;
			case SmNode.CHANGED_ACTION:
				checkActionInTransition((Transition) whichObject);
				break;
			case SmNode.CHANGED_SIGNAL:
				checkSignalInTransition((Transition) whichObject);
				break;
			default:
				RedStateLog.logError("Unknown message passed to SCT check when checking transition.",null);
			}
		} else {
			RedStateLog.logError("Unknown object passed to SCT check.",null);
		}
	}
	
	@Override
	public void checkAll() {
		// Need to produce the colours first
		refreshColors();
		checkAllStateCount();
		
		Collection<Transition> transitions = stateMachine.getTransitions();
		for (Transition t : transitions) {
			refreshTransition(t); 				
		}										
	} // checkAll
	
	private void checkStateColor(State state) {
		String stateColor = state.getColor();
		if (stateColor.equals(TIMER_WORKING)) {
			return;
		}
		// A machine with a single state is never flagged as unreachable.
		if (stateColor.equals(TIMER_NONE) && stateMachine.getStates().size() > 1) {
			state.addWarning(WARN_STATE_NOT_ASSOCIATED_WITH_TIMER);
		} else {
			state.removeWarning(WARN_STATE_NOT_ASSOCIATED_WITH_TIMER);
		}

		// Transitions in both directions are rechecked, because a colour change here can alter the
		// match-timer and low/high warnings of any attached transition.
		for (Transition t : state.getSourceTransitions()) {
			checkTransitionColor(t);
			checkSignalInTransition(t);
			t.notifyObservers("warnings");
		}
		for (Transition t : state.getTargetTransitions()) {
			checkTransitionColor(t);
			checkSignalInTransition(t);
			t.notifyObservers("warnings");
		}
	} // checkStateColor(State state)

	/**
	 * Colours states with special names such as L_ENTRY, H_ALWAYS etc. and flags
	 * reserved names or special names that don't fit the timer set up.
	 * @param state
	 */
	private void checkStateName(State state) {
		String safeName = state.getSafeName();
		state.removeWarning(WARN_RESERVED_STATE_NAME);
		state.removeWarning(WARN_STATE_INCOMPATIBLE_TIMER);
	
		if (safeName.matches("[UL]_(ENTRY|ALWAYS)")) {
			// While refreshColors runs, every state is coloured "working", so this branch is
			// skipped there and the call back into refreshColors cannot recurse. Outside a
			// refresh, a special state that is not already on this timer triggers a full recolour.
			if (!state.getColor().equals(TIMER_WORKING) && !state.getColor().startsWith(TIMER_LOW)) {
				state.setColor(TIMER_LOW_SOURCE);
				refreshColors();
			} else {
				state.setColor(TIMER_LOW_SOURCE);
			}
			if (safeName.startsWith("U")) {
				if (!this.isTimerUnified())
					state.addWarning(WARN_STATE_INCOMPATIBLE_TIMER);	
			} else {
				if (this.isTimerUnified()) {
					state.addWarning(WARN_STATE_INCOMPATIBLE_TIMER);
				}
			}
		} else if (safeName.matches("H_(ENTRY|ALWAYS)")) {
			// This is the same guard as in the low branch. A state that is already "working" or
			// already HIGH-coloured is recoloured in place without a full refresh.
			if (!state.getColor().equals(TIMER_WORKING) && !state.getColor().startsWith(TIMER_HIGH)) {
				state.setColor(TIMER_HIGH_SOURCE);
				refreshColors();	
			} else {
				state.setColor(TIMER_HIGH_SOURCE);
			}
			state.setColor(TIMER_HIGH_SOURCE);
			state.removeWarning(WARN_RESERVED_STATE_NAME);
			if (this.isTimerUnified()) {
				state.addWarning(WARN_STATE_INCOMPATIBLE_TIMER);
			}
		} else {
			if (Generate4nxpParser.isReserved(safeName)) {
				state.addWarning(WARN_RESERVED_STATE_NAME);
			} else {
				state.removeWarning(WARN_RESERVED_STATE_NAME);
			}
				
			// A state renamed away from a special name still carries its X_SOURCE colour. Clearing
			// it and recolouring stops it seeding a timer. refreshColors only calls this method
			// for special names, so this branch is never reached from there.
			if (state.getColor().endsWith(TIMER_SOURCE_SUFFIX)) {
				state.setColor(TIMER_NONE);
				refreshColors(); // This will propagate the changes in color through the state machine.
			} 
		}
	}
	
	/**
	 * Propagates the timer colour across a transition and warns when it links low and high states.
	 * This method can only generate proper results AFTER the colours
	 * have been appropriately set up. {@link #refreshColors()}
	 */
	private void checkTransitionColor(Transition tran) {
		State s = tran.getSource();
		State t = tran.getTarget();
		// With an end missing there is nothing to compare, so any earlier low/high warning is
		// cleared.
		if (s == null || t == null) {
			tran.removeWarning(WARN_L_H_TOUCH);
			return;
		}
		if (s.getColor().isEmpty() && t.getColor().isEmpty()) {
			tran.removeWarning(WARN_L_H_TOUCH);
			return;
		}
		// Colours are being recomputed, so any existing WARN_L_H_TOUCH is left as it is until they
		// settle.
		if (s.getColor().equals(TIMER_WORKING) || t.getColor().equals(TIMER_WORKING)) {
			return;
		}
		
		// An uncoloured end takes the colour of the other end with the _SOURCE suffix dropped.
		// Timer colours therefore spread one transition at a time as transitions are checked.
		if (s.getColor().isEmpty()) {
			this.setColorFromOtherState(t,s);
			return;
		} else if (t.getColor().isEmpty()) {
			this.setColorFromOtherState(s,t);
			return;
		} else {	
			// Only the first three characters are compared, so a source colour and its propagated
			// form agree: "HIGH_SOURCE" and "HIGH" both give "HIG". "LOW" against "HIG" raises the
			// warning.
			if (!s.getColor().startsWith(t.getColor().substring(0,3))) {
				tran.addWarning(WARN_L_H_TOUCH);
			} else {
				tran.removeWarning(WARN_L_H_TOUCH);
			}
		}
	}
	
	@Override
	public int countErrors() {
		int errors = 0;
		// This counts warnings, so one object with three warnings adds three.
		for (State state : stateMachine.getStates()) {
			errors += state.countWarnings();
		}
		for (Transition tran : stateMachine.getTransitions()) {
			errors += tran.countWarnings();
		}
		return errors;
	}

	@Override
	public String getAllErrorMessages() {
		StringBuffer buf = new StringBuffer();
		Collection<State> states = stateMachine.getStates();
		for (State state : states) {
			for (Integer warning : state.getWarnings()) {
				buf.append("State '");
				buf.append(state.getName());
				buf.append("': ");
				// Every stored warning code must be a valid index into WARN_MSG.
				buf.append(WARN_MSG[warning]);
				buf.append('\n');
			}
		}
		Collection<Transition> trans = stateMachine.getTransitions();
		for (Transition tran : trans) {
			for (Integer warning : tran.getWarnings()) {
				buf.append("Transition from ");
				buf.append(tran.getSource() == null ? "??" : tran.getSource().getName());
				buf.append(" to ");
				buf.append(tran.getTarget() == null ? "??" : tran.getTarget().getName());
				buf.append(": ");
				buf.append(WARN_MSG[warning]);
				buf.append('\n');
				
			}
		}
		return buf.toString();
	}
	
	
	
	protected final int[] editInputTypes = { SmIO.CONST_INT, SmIO.SCT_MATCH_L, SmIO.SCT_MATCH_H, SmIO.SCT_MATCH_U };
	protected final int[] editOutputTypes = { SmIO.CAPTURE, SmIO.FUNCTION };
	protected String[] editInputTypesNames = {}; 
	protected String[] editOutputTypesNames = {};
	
	
	@Override
	public int[] getEditInputTypes() { return editInputTypes; }

	@Override
	public String[] getEditInputTypesNames() { return editInputTypesNames; }

	@Override
	public int[] getEditOutputTypes() { return editOutputTypes; }

	@Override
	public String[] getEditOutputTypesNames() { return editOutputTypesNames; }

	@Override
	public String getWarningMessage(int warningCode) {
		// TODO : this code doesn't ensure that warningCode is defined correctly
		// or even examine it to see if it is positive.
		return WARN_MSG[warningCode];
	}

	/**
	 * Set up the limits for the current target.
	 */
	public void initLimits() {
		boolean isLPC18 = isLpc18_43();
		int lpc8xx = isLPC18 ? 0 : 1;
		if (isLPC18) {
			this.smLimits = LPC18_43_LIMITS;
		} else if (lpc8xx != 0) {
			this.smLimits = LPC800_LIMITS;
		}

		// The name arrays stay empty until this runs. They follow the order of editInputTypes and
		// editOutputTypes.
		editInputTypesNames = buildNameArrays(editInputTypes,SmIO.TYPE_NAMES);
		editOutputTypesNames = buildNameArrays(editOutputTypes,SmIO.TYPE_NAMES);
	}
	
	/**
	 * @return true if we believe that the target settings are for LPC18/43
	 */
	protected boolean isLpc18_43() {
		String tar = stateMachine.getSetting(StateMachine.SETTING_TARGET);
		// A missing target is assumed to be LPC18/43.
		boolean isLPC18 = (tar == null) || LPC18XX.equals(tar) || LPC43XX.equals(tar); 
		// This also records the raw setting in target, so calling it has a side effect.
		target = tar;
		return isLPC18;
	}
	
	protected static SmLimits initLpc18_43() {
		return new SmLimits(32,8,16,16,16);
	}
	
	protected static SmLimits initLpc800() {
		return new SmLimits(2,4,4,6,5);
	}
	
	@Override
	public boolean isActionValid(int actionType) {
		switch(actionType) {
		case SmActionElement.NULL_ACT:
		case SmActionElement.CLEAR:
		case SmActionElement.SET:
		case SmActionElement.CALL:
		case SmActionElement.SET_VARIABLE:
		case SmActionElement.CAPTURE:
		case SmActionElement.TOGGLE:
			return true;
		default:
			return false;
		}
	}

	public boolean isTimerUnified() {
		return isTimerUnified;
	}

	/**
	 * Read specific information for this specification from the memento.
	 * 
	 * @param sctMemento
	 */
	protected void load(IMemento sctMemento) {
		Boolean unified = sctMemento.getBoolean(TAG_ISUNIFIED);
		if( unified != null ) {
			// A memento without the key loads as a dual low/high timer.
			isTimerUnified = unified;
		} else { // The key is missing
			isTimerUnified = false;
		}
	}	
	
	/**
	 * Recomputes the timer colours of all states, starting from the special states.
	 */
	private void refreshColors() {
		Collection<State> states = stateMachine.getStates();
		List<State> L_and_H_states = new LinkedList<State>();
		
		// States are muted while they pass through the temporary "working" colour, and observers
		// are notified once at the end.
		for (State state : states) {
			state.setMute(true);
			state.setColor(TIMER_WORKING);
			if (state.getSafeName().matches("[UHL]_(ENTRY|ALWAYS)")) {
				L_and_H_states.add(state);
			}
		}

		// Special states must be coloured before the reset below, because every state still set to
		// "working" after this loop is treated as unreached.
		for (State state : L_and_H_states) {
			this.checkStateName(state); // By coloring these first we can then refresh all anyway.
		}
		
		for (State state : states) {
			// Empty remaining colours so that we know that they haven't been checked / propagated.
			if (state.getColor().equals(TIMER_WORKING)) {
				state.setColor(TIMER_NONE);
			}
		}
		
		for (State state : states) {
			state.setMute(false);
			state.notifyObservers(); // Refresh the Color representation.
		}
	}
	
	/**
	 * Force a refresh of the transition w.r.t. possibly changed state status.
	 * @param trans
	 */
	private void refreshTransition(Transition trans) {
		if (trans == null) {
			return;
		}
		State source = trans.getSource();
		State target = trans.getTarget();
		if (source != null) {
			trans.removeWarning(WARN_MISSING_CURRENT_STATE);
		} else {
			trans.addWarning(WARN_MISSING_CURRENT_STATE);
		}
		if (target != null) {
			trans.removeWarning(WARN_MISSING_NEXT_STATE);
		} else {
			trans.addWarning(WARN_MISSING_NEXT_STATE);
		}
		checkTransitionColor(trans);
		checkSignalInTransition(trans);
		checkActionInTransition(trans);
	}

	@Override
	public void save(IMemento memento) {
		// Only the unified flag is stored, because the target lives in the machine's settings.
		IMemento child = memento.createChild(SmSpecification.ID,ID);
		child.putBoolean(TAG_ISUNIFIED, isTimerUnified());
	}

	/**
	 * Sets to color for state j equal to the color for state i.
	 * This function works for checkTransitionColors and will remove the X_SOURCE in state j.color
	 * @param i
	 * @param j
	 */
	private  void setColorFromOtherState(State i, State j) {
		if (i.getColor().endsWith(TIMER_SOURCE_SUFFIX)) {
			// For example, "LOW_SOURCE" becomes "LOW" in j, so only the special states carry the
			// suffix.
			j.setColor(i.getColor().replace(TIMER_SOURCE_SUFFIX, ""));
		} else {
			j.setColor(i.getColor());
		}
	}

	public void setTimerUnified(boolean isTimerUnified) {
		// Only a real change triggers checkAll, since unified and dual set-ups change which
		// special state names are valid.
		if (this.isTimerUnified != isTimerUnified) {
			this.isTimerUnified = isTimerUnified;
			// This may have changed the status of error warnings associated with other states
			// and transitions - do a check all
			this.checkAll();
			// The mode is saved with the machine: putSetting marks the machine dirty and tells its observers.
			stateMachine.putSetting(HEADER_IN_SCT_USER, stateMachine.getSetting(HEADER_IN_SCT_USER));
		}
	}
	
	/**
	 * Checks whether the io may be used in the given logical element,
	 * based on its type and on the sibling in a binary operation.
	 */
	@Override
	public boolean validSignalIO(SmIO io, SmLogical logical) {
		if (io == null || logical == null) {
			return false;
		}
		
		// Check that we have the correct type.
		if (! (io.getType() == SmIO.VAR_BOOLEAN || io.getType() == SmIO.SCT_MATCH_H || 
				io.getType() == SmIO.SCT_MATCH_L || io.getType() == SmIO.SCT_MATCH_U)) {
			return false;
		}
		
		SmLogical parent = logical.getParent();
		if (parent == null) {
			if (logical instanceof SmSignal) {
				// When called on the signal itself, the check moves down to its top-level logic.
				// The parent is then the signal rather than an AND/OR, so any allowed type passes.
				parent = logical;
				logical = ((SmSignal)parent).getLogic();
			} else {
				return false;
			}
		} 
		
		if (parent instanceof SmLogicalBinOp) {
			// Need to check that the IO corresponds to any bool in the children
			// and is intrinsically allowed by the spec.
			SmLogical sibling = null;
			// The sibling is the first child that is not this element, compared by identity.
			for (SmLogical child : ((SmLogicalBinOp)parent).getChildren()) {
				if (child != logical) {
					sibling = child;
					break;
				}
			}
			if (sibling == null) {
				// This shouldn't happen!
				RedStateLog.logError("Unexpected null as child in binary operation.", null);
				return false;
			}
			
			// An empty slot places no constraint on this element.
			if (sibling instanceof SmLogicalNull) {
				return true;
			}
			
			if(sibling instanceof SmLogicalBool) {
				SmIO siblingIO = ((SmLogicalBool)sibling).getIOchild();
				if (siblingIO == null) {
					// This also shouldn't happen - a bool that does not reference any io
					// is a valid null reference.
					RedStateLog.logError("Unexpected missing SmIO in sibling in binary operation.", null);
					return false;
				}
				// One side must be an I/O condition and the other a match
				if (siblingIO.getType() == SmIO.VAR_BOOLEAN && io.getType() != SmIO.VAR_BOOLEAN) {
					return true;
				} else if (siblingIO.getType() != SmIO.VAR_BOOLEAN && io.getType() == SmIO.VAR_BOOLEAN) {
					return true;
				} else {
					return false;
				}
			} else {
				// Other sibling types are allowed.
				return true;
			}
		} else {
			// No binary operation - nothing further to check.
			return true;
		}
	}
	
	public int countStates() {
		int result = 0;
		for (State state : stateMachine.getStates()) {
			// X_ALWAYS states are left out, as the WARN_STATE_TOO_MANY_STATES message says.
			// X_ENTRY states are counted.
			if (!state.getSafeName().matches("[HLU]_ALWAYS")) {
				++result;
			}
		}
		return result;
	}
	
	/**
	 * Add warning to a state if the state count is large than {@link SmLimits}.maxStates
	 * @param state 
	 * @param stateCount
	 */
	public void checkStateCount(State state, int stateCount) {
		// A maxStates of zero or less means there is no limit. When the limit is exceeded, every
		// state gets the warning.
		if (smLimits.maxStates > 0 && stateCount > smLimits.maxStates) {
			state.addWarning(WARN_STATE_TOO_MANY_STATES);
		} else {
			state.removeWarning(WARN_STATE_TOO_MANY_STATES);
		}
	}
	
	private void checkAllStateCount() {
		int count = this.countStates();
		for (State state : stateMachine.getStates()) {
			checkStateCount(state,count);
		}
	}
	
	/**
	 * Older files name the pin inputs and outputs IN_PIN_n or OUT_PIN_n. To
	 * be compatible with NXPs documentation these are renamed to CTIN_n and CTOUT_n.
	 * This function examines the names of inputs and outputs when a file is opened and converts them if needed.
	 */
	private void updatePinNames() {
		int count = 0;
		boolean exception = false;
		
		List<SmInput> ins = stateMachine.getInputs();
		for (SmInput i : ins) {
			Boolean res = this.updatePinsHelper(i, inputPinPrefixOld,inputPinPrefix);			
			// A null result counts as a change and also sets exception, so a failure alone still
			// shows the error dialog.
			if (res== null) {
				++count;
				exception = true;
			} else if (res) {
				++count;
			}
		}
		List<SmOutput> outs = stateMachine.getOutputs();
		for (SmOutput o : outs) {
			Boolean res = this.updatePinsHelper(o, outputPinPrefixOld,outputPinPrefix);
			if (res== null) {
				++count;
				exception = true;
			} else if (res) {
				++count;
			}
		}
		// If nothing was converted, no dialog is shown.
		if (count == 0) {
			return;
		} else if (exception) {
			Reporter.showMessageBox("SCT Pin name conversion", "To maintain consistency with NXPs documentation " +
					"the input and output pin source have been updated from " +
					 inputPinPrefixOld + "n and " + outputPinPrefixOld + "n to " + 
					 inputPinPrefix + "n and " + outputPinPrefix + "n. \n\n" +
					 "Whilst attempting automatic conversion of your file RedState encounted an unexpected error. " +
					 "Please contact support@vendor.example", 2);
		} else {
			Reporter.showMessageBox("SCT Pin name conversion", "To maintain consistency with NXPs documentation " +
				"the input and output pin source have been automatically updated from " +
				 inputPinPrefixOld + "n and " + outputPinPrefixOld + "n to " + 
				 inputPinPrefix + "n and " + outputPinPrefix + "n. \n\n" +
				 "Note that saving your file will apply these name changes which may not be compatible with older " +
				 "version of Red State.", 3);
		}
		
		
	}
	
	/**
	 * Helper function to update pin names and keep count of when conversions occur
	 * on a pin basis
	 * @param io
	 * @param oldPinPrefix
	 * @param newPinPrefix
	 * @return null in the case of an error that we couldn't recover from,
	 * true if we made a change to the name in the pin
	 * false if there was nothing to do
	 */
	private Boolean updatePinsHelper(SmIO io, String oldPinPrefix, String newPinPrefix) {
		// The following combination allows us to differentiate pin IO from timer IO
		Boolean res = false;
		// Both read-only flags and the old prefix must be present, so IOs added by the user are
		// left alone.
		if (io.isReadOnly(SmIO.SOURCE_PERM) && io.isReadOnly(SmIO.TYPE_PERM)
				&& io.getSource().startsWith(oldPinPrefix)) {
			String nbrStr = io.getSource().substring(oldPinPrefix.length());
			try {
				// "IN_PIN_3" gives "3" and becomes "CTIN_3". Parsing drops leading zeros, so
				// "IN_PIN_03" also becomes "CTIN_3". A non-numeric tail returns null and leaves
				// the name unchanged.
				int pin = Integer.parseInt(nbrStr);
				io.setSource(newPinPrefix + pin);
			} catch (NumberFormatException e) {
				// This means that something much bigger is wrong with the file and we can't handle it.
				RedStateLog.logError("Unable to conver old pin name to new pin name.",e);
				return null;
			}
			res = true;
		}
		return res;
	}
	
	/**
	 * Sets the target for this state machine and, where needed outputs and inputs
	 * @param target
	 */
	public void changeTarget(String target) {
		String currentTarget = stateMachine.getSetting(StateMachine.SETTING_TARGET);
		// Without a stored target or a new target, nothing changes. Choosing the current target
		// also changes nothing.
		if (currentTarget == null || target == null) {
			return;
		}
		if (currentTarget.equals(target)) {
			return;
		}
		// Warn the user when moving to a target with fewer inputs and outputs
		// and allow the user to back out of the change.
		boolean changingFromLpc18 = false;
		boolean wasLpc18 = currentTarget.equals(LPC18XX) || currentTarget.equals(LPC43XX);
		// Leaving LPC18xx/43xx for LPC8xx asks first, and declining returns before any setting
		// changes.
		if (target.equals(LPC8XX) && ( currentTarget.equals(LPC18XX) || currentTarget.equals(LPC43XX) )) {
			 if (warnTargetChange(currentTarget,target)) {
				 changingFromLpc18 = true;
			 } else {
				 return;
			 }
		}
		
		// The old limits are captured here, before initLimits replaces smLimits.
		int maxInputs = smLimits.maxInputs;
		int maxOutputs = smLimits.maxOutputs;
		
		stateMachine.putSetting(StateMachine.SETTING_TARGET, target);
		// Also update the header used in sct_user.h
		stateMachine.putSetting(HEADER_IN_SCT_USER, target + ".h");
		this.initLimits();
		
		updateIO(maxInputs, smLimits.maxInputs, stateMachine.getInputs(), SmInput.class);
		updateIO(maxOutputs, smLimits.maxOutputs, stateMachine.getOutputs(), SmOutput.class);
		// DMA outputs only need adding when they don't exist yet
		if (changingFromLpc18 || (!wasLpc18 && isLpc18_43())) {
			updateDma(changingFromLpc18);
		}
	}

	private void updateDma(boolean removing) {
		final String[] dmas = new String[] {"DMA0", "DMA1"};
		if (removing) {
			for ( final String s : dmas ) {
				SmOutput out = null;
				// At most there should only be one
				for (SmOutput o : stateMachine.getOutputs()) {
					if (o.getSource().equals(s)) {
						out = o;
						break;
					}
				}
				if (out != null) {
					out.clearReadOnly(SmIO.SOURCE_PERM);
					out.clearReadOnly(SmIO.TYPE_PERM);
					stateMachine.removeIO(out);
				}
			}
			
		} else {
			final String dmasp = "name";
			for ( final String s : dmas ) {
				SmOutput out = new SmOutput(stateMachine,s + dmasp,SmIO.FUNCTION,s);
				out.setReadOnly(SmIO.SOURCE_PERM);
				out.setReadOnly(SmIO.TYPE_PERM);
				stateMachine.addOutput(out);
			}
		}
	}
	
	/**
	 * Adds or removes pin IO elements of the state machine to match a new pin count
	 * @param pCount is the number of IOs before the target change
	 * @param newCount is the number of IOs after the target change
	 * @param list is a list of IOs of the appropriate type.
	 * @param ioClass is the IO class, SmInput or SmOutput
	 */
	private <T extends SmIO> void updateIO(int pCount, int newCount, List<T> list, Class<T> ioClass) {
		String pinPrefix = "";
		if (ioClass == SmInput.class) {
			pinPrefix = inputPinPrefix;
		} else if (ioClass == SmOutput.class) {
			pinPrefix = outputPinPrefix;
		} else {
			return;
		}
		
		if (pCount > newCount) {
			// We are losing pins from the sct timer. Cycle through the list to find the pin with the appropriate
			// name
			for (int i = newCount; i < pCount; ++i) {
				T io = null;
				for (T o : list) {
					if (o.getSource().equals(pinPrefix + i)) {
						io = o;
						break;
					}
				}
				if (io != null) {
					io.clearReadOnly(SmIO.SOURCE_PERM);
					io.clearReadOnly(SmIO.TYPE_PERM);
					stateMachine.removeIO(io);
				}
			}
		} else if (pCount < newCount)  {
			// We are adding pins to the sct timer - no need to worry about ordering.
			for (int i = pCount; i < newCount; ++i) {
				SmIO io = null;
				if (ioClass == SmInput.class){
					io = new SmInput(stateMachine,"Input pin " + i,SmIO.VAR_BOOLEAN,
							pinPrefix + i);
				} else {
					// New pins follow the same naming as in buildNewSCT.
					io = new SmOutput(stateMachine,"Output pin " + i,SmIO.VAR_BOOLEAN,
							outputPinPrefix + i);
				}
				io.setReadOnly(SmIO.SOURCE_PERM);
				io.setReadOnly(SmIO.TYPE_PERM);
				stateMachine.addIO(io);
			}
		}
	}
		
	
	/**
	 * Checks to see if the user wants to change to the given target.
	 * If the user chooses no return false, otherwise true.
	 * @param existingTarget
	 * @param targetBeingTested
	 * @return
	 */
	static public boolean warnTargetChange(String existingTarget, String targetBeingTested) {
		// Only a move to LPC8xx prompts the user. Any other target is accepted without asking.
		if (LPC8XX.equals(targetBeingTested)) {
			return Reporter.showMessageBox("Changing target", 
					"The " + targetBeingTested + " has fewer inputs and output than the " 
					+ existingTarget + ". Changing the target will result in the unsupported inputs " +
					"and outputs being removed from your state machine.\n" +
					"Are you sure you would like to continue?",
					1);
		}
		return true;
	}
	

}
