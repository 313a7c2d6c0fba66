package com.fenvavio.redstate.codegen;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalBool;
import com.fenvavio.redstate.statemachine.SmLogicalMatch;
import com.fenvavio.redstate.statemachine.SmLogicalMatchChild;
import com.fenvavio.redstate.statemachine.SmLogicalNull;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

/**
 * Builds the text of the main header and C file and the action header and C files for a state
 * machine. Subclasses decide where each buffer is written.
 */
public abstract class CodeGenerator extends CodeGen {
	protected StateMachine stateMachine;

	protected java.util.Map<String, String> stateEnum;

	protected java.util.Map<String, String> signalEnum;

	/**
	 * Nonzero once any step has failed; read through hasErrors.
	 */
	protected int totalErrors;

	protected java.util.SortedMap<String, String> actionFunctions;

	protected java.util.SortedMap<String, SmOutput> outputStaticVariables;

	protected java.util.SortedMap<String, SmInput> inputVariables;

	static final String indent = "    ";

	protected Map<String, String> globals;

	/**
	 * Holds the truncated form of every generated name.
	 */
	Set<String> usedNames;

	/**
	 * Number of leading characters that must differ between generated names.
	 */
	private final static int MAX_VAR_LEN = 31;

	private String inputSignal;
	private String initialState;
	private String currentState;
	private String stateType;
	private String signalType;
	private String getState;
	private String getInput;
	private String outputStructType;
	private String preloadOutputName;
	private String preloadFnName;
	private String getOutput;
	private String preloadPrototype;
	private String inRef;
	private String outRef;

	private boolean initialized = false;

	private String rootPrefix;

	public CodeGenerator(StateMachine machine, IPath root) {
		totalErrors = 0;

		// On any failed check the constructor returns before init, so isInitialized stays false
		// and every make method only logs.
		if (machine == null) {
			RedStateLog.logError("null State Machine passed to CodeGenerator",
					null);
			return;
		}

		// This check reads the manager's current machine, not the machine argument.
		if (!(StateMachineManager.getInstance().getStateMachine().getSpec() instanceof SmSoftware)) {
			RedStateLog
					.logError(
							"State Machine does not have a Software specification.",
							null);
			return;
		}

		if (root == null) {
			RedStateLog.logError("null project root passed to CodeGenerator.",
					null);
			return;
		}

		/* Initialize the CodeGenerator */
		init(machine);

	}

	/**
	 * Common method for setting up the enums and data structures used by the
	 * CodeGenerator. This method needs to be called from the constructor in all
	 * implementation so that the enum names get reserved before any other file
	 * names are created.
	 * 
	 * @param machine
	 *            The machine.
	 */
	protected void init(final StateMachine machine) {
		if (machine == null) {
			RedStateLog.logError("null State Machine passed to CodeGenerator",
					null);
			return;
		}

		if (!(StateMachineManager.getInstance().getStateMachine().getSpec() instanceof SmSoftware)) {
			RedStateLog
					.logError(
							"State Machine does not have a Software specification.",
							null);
			return;
		}
		stateMachine = machine;
		usedNames = new HashSet<String>();
		globals = new HashMap<String, String>();
		rootPrefix = makeRootPrefix();
		initTypes();
		stateEnum = makeStateEnum();

		signalEnum = makeSignalEnum();

		// A sorted map, so action prototypes and templates come out ordered by action name.
		actionFunctions = new TreeMap<String, String>();
		buildActionFunctionNames();
		buildStaticOutputVariables();
		buildInputVariables();

		initialized = true;
	}

	/**
	 * Define some commonly occurring type names. These are included to ensure
	 * consistency between the the different generated files for a given
	 * statemachine. Changes can thus be made from one place if necessary.
	 */
	private void initTypes() {
		assert (rootPrefix != null);
		inputSignal = rootPrefix + "inputs";
		initialState = rootPrefix + "initialState";
		currentState = rootPrefix + "currentState";
		stateType = rootPrefix + "state";
		signalType = rootPrefix + "signal";
		getState = "int " + rootPrefix + "getState()";
		getInput = "const " + inputSignal + " * " + rootPrefix + "getInput()";
		outputStructType = rootPrefix + "outputs";
		preloadOutputName = "out";
		preloadFnName = rootPrefix + "preload";
		getOutput = outputStructType + " * " + rootPrefix + "getOutput()";
		preloadPrototype = "void " + preloadFnName + "(" + outputStructType
				+ " * " + preloadOutputName + ")";
		inRef = rootPrefix + "inRef";
		outRef = rootPrefix + "outRef";

	}

	protected String makeRootPrefix() {
		assert (stateMachine != null);
		String prefix = stateMachine.getSetting("Prefix");
		// A null or empty setting gives no prefix. Otherwise non-alphanumerics become underscores
		// and one is appended, so "my-app" becomes "my_app_".
		if (prefix == null || prefix.isEmpty()) {
			return "";
		} else {

			prefix = prefix.replaceAll("[^A-Za-z0-9]", "_");
			prefix = prefix + "_";
		}
		return prefix;
	}

	/**
	 * Appends action function prototypes with header file comment block, to the
	 * passed string buffer
	 * 
	 * @param buffer
	 */
	protected void appendActionPrototypes(StringBuffer buffer) {
		for (Entry<String, String> action : actionFunctions.entrySet()) {
			appendLine(0, buffer, "void " + action.getValue() + "(); "
					+ makeComment("Action: " + action.getKey()));
		}
	}

	/**
	 * Appends the preload function.
	 * 
	 * @param buffer
	 */
	protected void appendPreload(StringBuffer buffer) {

		appendLine(0, buffer, preloadPrototype);
		appendLine(0, buffer, "{");
		for (SmOutput output : stateMachine.getOutputs()) {
			// Only outputs that have a safe name get a preload line, because only those are fields
			// of the output struct.
			if (this.outputStaticVariables.get(output.getName()) != null) {
				// An output with no preload value gets a commented-out assignment instead of code,
				// so the generated C still compiles.
				if (!output.getPreload().isEmpty()) {
					appendLine(1, buffer, preloadOutputName + "->"
							+ output.getSafeName() + " = "
							+ output.getPreload() + ";");
				} else {
					appendLine(1, buffer, makeComment(output.getSource() + " "
							+ preloadOutputName + "->" + output.getSafeName()
							+ " = ???;")
							+ "/* no preload value defined */");
				}
			}
		}
		appendLine(0, buffer, "}");
		appendLine(0, buffer, "");
	}

	/**
	 * Appends the input signal type definition to the passed string buffer
	 * 
	 * @param buffer
	 */
	protected void appendInputStruct(StringBuffer buffer) {
		appendLine(0, buffer, "typedef struct " + inputSignal + "Struct {");
		int level = 1;
		for (Entry<String, SmInput> input : inputVariables.entrySet()) {
			SmInput in = input.getValue();
			String comment, type, value;
			// Types 5 and 6 emit a const field; C allows no initialiser in a struct, so the
			// dispatch function takes their value from the input's source text. Type 1 uses the
			// source text as the C type.
			switch (in.getType()) {
			case SmIO.VAR_BOOLEAN:
				comment = makeComment("boolean variable " + in.getName());
				type = "int";
				value = "";
				break;
			case SmIO.VAR_INT:
				comment = makeComment("integer variable " + in.getName());
				type = "int";
				value = "";
				break;
			case SmIO.CONST_BOOL:
				comment = makeComment("boolean constant " + in.getName()
						+ " setting value from input source.");
				type = "const int";
				value = in.getSource();
				break;
			case SmIO.CONST_INT:
				comment = makeComment("integer constant " + in.getName()
						+ " setting value from input source.");
				type = "const int";
				value = in.getSource();
				break;
			case SmIO.VARIABLE:
				comment = makeComment("generic constant " + in.getName()
						+ " setting type from input source.");
				type = in.getSource();
				value = "";
				break;
			// An unknown type leaves only a comment, so the field is missing from the struct.
			default:
				comment = makeComment("Unknown type for input " + in.getName());
				appendLine(level, buffer, comment);
				continue;
			}
			if (value.isEmpty()) {
				appendLine(level, buffer, type + " " + in.getSafeName() + ";  "
						+ comment);
			} else {
				appendLine(level, buffer, type + " " + in.getSafeName() + ";  "
						+ comment);
			}
		}
		appendLine(0, buffer, "} " + inputSignal + ";");
		appendLine(0, buffer, "");
	}

	/**
	 * Appends the output variable type definition to the passed string buffer
	 * 
	 * @param buffer
	 */
	protected void appendOutputStruct(StringBuffer buffer) {
		appendLine(0, buffer, "typedef struct " + outputStructType + "Struct {");
		int level = 1;
		for (Entry<String, SmOutput> output : outputStaticVariables.entrySet()) {
			String type, comment;

			// Type 1 uses the source text as the field type without checking it.
			switch (output.getValue().getType()) {
			case SmIO.VAR_BOOLEAN:
				type = "int";
				comment = " output variable " + output.getKey()
						+ " - should be treated as boolean variable";
				break;

			case SmIO.VARIABLE:
				type = output.getValue().getSource();
				comment = " output variable " + output.getKey()
						+ " (type taken from variable's source field - not checked)";
				break;

			default:
				comment = makeComment("Unknown output type for variable "
						+ output.getKey());
				appendLine(0, buffer, comment);
				continue;
			}
			// An output without a safe name is left out of the struct and counted as an error.
			if (output.getValue().getSafeName() == null) {
				comment = makeComment("ERROR No safe name set for variable "
						+ output.getKey());
				appendLine(0, buffer, comment);
				totalErrors += 1;
				continue;
			}
			appendLine(level, buffer, type + " "
					+ output.getValue().getSafeName() + ";   "
					+ makeComment(comment));
		}
		appendLine(0, buffer, "} " + outputStructType + ";");
		appendLine(0, buffer, "");
		appendLine(0, buffer, "");
	}

	/**
	 * Appends an block of code creating local variables taken from the contents
	 * of the passed output struct to the end of the passed buffer
	 * 
	 * @param buffer
	 * @param name
	 *            The name of the output struct
	 */
	protected void explodeOutputStruct(StringBuffer buffer, String name) {
		int level = 1;
		appendLine(level, buffer, makeComment("The outputs"));
		for (Entry<String, SmOutput> output : outputStaticVariables.entrySet()) {
			String type, comment;

			switch (output.getValue().getType()) {
			case SmIO.VAR_BOOLEAN:
				type = "int";
				comment = " output variable " + output.getKey()
						+ " - should be treated as boolean variable";
				break;
			case SmIO.VARIABLE:
				type = output.getValue().getSource();
				comment = " output variable " + output.getKey()
						+ " (type taken from variable's source field - not checked)";
				break;
			default:
				comment = makeComment("Unknown output type for variable "
						+ output.getKey());
				appendLine(0, buffer, comment);
				continue;
			}
			if (output.getValue().getSafeName() == null) {
				comment = makeComment("ERROR No safe name set for variable "
						+ output.getKey());
				appendLine(0, buffer, comment);
				totalErrors += 1;
				continue;
			}
			appendLine(level, buffer, type + " "
					+ output.getValue().getSafeName() + " = " + name + "->"
					+ output.getValue().getSafeName() + ";  "
					+ makeComment(comment));
		}
		appendLine(0, buffer, "");
	}

	/**
	 * Appends an block of code creating local variables taken from the contents
	 * of the passed input struct to the end of the passed buffer
	 * 
	 * @param buffer
	 * @param name
	 *            The name of the input struct
	 */
	protected void explodeInputStruct(StringBuffer buffer, String name) {
		appendLine(1, buffer, makeComment("The inputs"));
		for (Entry<String, SmInput> input : inputVariables.entrySet()) {
			SmInput in = input.getValue();
			String comment, type, value = name + "." + in.getSafeName();
			switch (in.getType()) {
			case SmIO.VAR_BOOLEAN:
				comment = makeComment("boolean variable " + in.getName());
				type = "int";
				break;
			case SmIO.VAR_INT:
				comment = makeComment("integer variable " + in.getName());
				type = "int";
				break;
			case SmIO.CONST_BOOL:
				comment = makeComment("boolean constant "
						+ in.getName() + " setting value for input source.");
				type = "const int";
				value = in.getSource();
				break;
			case SmIO.CONST_INT:
				comment = makeComment("integer constant " + in.getName()
						+ " setting value for input source.");
				type = "const int";
				value = in.getSource();
				break;
			case SmIO.VARIABLE:
				comment = makeComment("generic variable " + in.getName()
						+ " setting type from input source.");
				type = in.getSource();
				break;
			default:
				comment = makeComment("Unknown type for input " + in.getName());
				appendLine(1, buffer, comment);
				totalErrors += 1;
				continue;
			}
			appendLine(1, buffer, type + " " + in.getSafeName() + " = " + value
					+ ";  " + comment);
		}
		appendLine(0, buffer, "");
	}

	/**
	 * Fill map of input variables
	 */
	protected void buildInputVariables() {
		inputVariables = new TreeMap<String, SmInput>();

		for (SmSignal signal : stateMachine.getSignals()) {
			if (signal == null) {
				return;
			}
			findIOinLogic(signal.getLogic());
		}
	}

	/**
	 * Helper method - do recursive search through logic for inputs and outputs;
	 * adds any found to the maps.
	 * 
	 * @param node
	 *            A signal's logic root node
	 */
	private void findIOinLogic(SmLogical node) {
		if (node == null) {
			return;
		}
		if (node instanceof SmLogicalNull) {
			return;
		}
		SmIO nodeIO = null;
		// determine type
		if (node instanceof SmLogicalBool) {
			nodeIO = ((SmLogicalBool) node).getIOchild();
			if (nodeIO != null) {
				if (nodeIO instanceof SmInput) {
					SmInput input = (SmInput) nodeIO;
					// Entries are keyed by the model name, so only the first occurrence of a name
					// gets a safe name and a map entry.
					if (inputVariables.get(input.getName()) == null) {

						String clVar = makeValidVariableName("", input.getName(),
								false);

						if (clVar == null) {
							RedStateLog
									.logError(
											"Unable to make signal input name a valid C variable name",
											null);
							totalErrors += 1;
						} else {
							// The safe name is stored on the SmInput itself, so later struct and
							// assignment code reads it from there.
							input.setSafeName(clVar);
							inputVariables.put(input.getName(), input);
						}
					}
				} else if (nodeIO instanceof SmOutput) {
					SmOutput output = (SmOutput) nodeIO;
					if (outputStaticVariables.get(output.getName()) == null) {

						String clVar = makeValidVariableName("", output.getName(),
								false);

						if (clVar == null) {
							RedStateLog
									.logError(
											"Unable to make signal output name a valid C variable name",
											null);
							totalErrors += 1;
						} else {
							output.setSafeName(clVar);
							outputStaticVariables.put(output.getName(), output);
						}
					}
				}
			}
		} else if (node instanceof SmLogicalMatch) {
			SmLogicalMatchChild[] childArray = ((SmLogicalMatch) node)
					.getChildren();
			// Each match child's input is wrapped in an SmLogicalBool so it goes through the same
			// input/output registration as a plain boolean node.
			for (SmLogicalMatchChild child : childArray) {
				findIOinLogic(new SmLogicalBool(child.getInput()));
			}
		} else { // it must be a SmLogical object now
			for (Object child : node.getChildren()) {
				if (child instanceof SmLogical) {
					findIOinLogic((SmLogical) child);
				}
			}
		}
	}

	/**
	 * Make a map of unique variable names used in transition actions.
	 */
	protected void buildStaticOutputVariables() {
		outputStaticVariables = new TreeMap<String, SmOutput>();
		for (SmAction action : stateMachine.getActions()) {
			// A null action ends the scan; actions after it are not visited.
			if (action == null) {
				return;
			}
			for (SmActionElement element : action.getElements()) {
				// Operations 0, 1 and 3 refer to an output variable. Operation 2 is an action
				// function call and is handled by buildActionFunctionNames.
				if ((element.getOperation() == SmActionElement.SET)
						|| (element.getOperation() == SmActionElement.CLEAR)
						|| (element.getOperation() == SmActionElement.SET_VARIABLE)) {
					if (outputStaticVariables
							.get(element.getOutput().getName()) == null) {
						String clVar = makeValidVariableName("", element
								.getOutput().getName(), false);

						if (clVar == null) {
							RedStateLog
									.logError(
											"Unable to make action name a valid C variable name",
											null);
							totalErrors += 1;
						} else {
							element.getOutput().setSafeName(clVar);
							outputStaticVariables.put(element.getOutput()
									.getName(), element.getOutput());
						}
					}
				}
			}
		}
	}

	protected void appendStaticVariableDeclaration(StringBuffer buffer) {

		appendLine(buffer, "static const " + inputSignal + " * " + inRef + "; "
				+ makeComment("Const pointer to the last input sent to the "
						+ "dispatch function"));
		appendLine(buffer, "static " + outputStructType + " * " + outRef
				+ "; "
				+ makeComment("Pointer to the outputs sent to the "
						+ "dispatch function"));
		appendLine(0, buffer, "");
	}

	/**
	 * Appends action function templates with comment block, to the passed
	 * string buffer
	 * 
	 * @param buffer
	 */
	protected void appendActionTemplates(StringBuffer buffer) {
		for (Entry<String, String> action : actionFunctions.entrySet()) {
			appendLine(0, buffer, "");
			appendLine(0, buffer,
					makeComment("Action: " + action.getKey()));
			appendLine(0, buffer, "void " + action.getValue() + "()");
			appendLine(0, buffer, "{");
			appendLine(1, buffer, makeComment("TODO: replace "
					+ "auto generated stub"));
			appendLine(0, buffer, "}");
		}
	}

	/**
	 * Appends the action text to the passed string buffer
	 * 
	 * @param action
	 * @param buffer
	 * @param indent
	 */
	protected void appendActionText(SmAction action, StringBuffer buffer,
			int indent) {
		if (action == null) {
			return;
		}
		for (SmActionElement element : action.getElements()) {

			// Operation 2 becomes a call to the generated action function, and operation 3 becomes
			// an assignment through the outputs pointer.
			if (element.getOperation() == SmActionElement.CALL) {
				String aName = actionFunctions
						.get(element.getOutput().getName());
				if (aName == null) {
					appendLine(
							indent,
							buffer,
							makeComment("ERROR: Unable to generate valid "
									+ "function name for action "
									+ "function:'"
									+ element.getOutput().getName()
									+ "' please change name."));
					totalErrors += 1;
					// A missing name stops output for the rest of this action's elements, after
					// recording one error.
					return;
				}
				appendLine(
						indent,
						buffer,
						aName
								+ "();  "
								+ makeComment("Action: "
										+ element.getOutput().getName()));
			} else if (element.getOperation() == SmActionElement.SET_VARIABLE) {
				SmOutput output = outputStaticVariables.get(element.getOutput()
						.getName());
				if (output == null) {
					appendLine(
							indent,
							buffer,
							makeComment("ERROR: Unable to generate valid "
									+ "variable name for output variable:'"
									+ element.getOutput().getName()
									+ "' please change name."));
					totalErrors += 1;
					return;
				}
				if (element.getValue() == null || element.getValue().isEmpty()) {
					appendLine(
							indent,
							buffer,
							preloadOutputName + "->" + output.getSafeName()
									+ " = " + " ????? " + ";  "
									+ makeComment("ERROR: No value entered to "
											+ "set to output variable:'"
											+ element.getOutput().getName()
											+ "' please enter a value."));
					totalErrors += 1;
				} else
				appendLine(indent, buffer, preloadOutputName + "->"
						+ output.getSafeName() + " = " + element.getValue()
						+ ";  "
						+ makeComment("Setting " + element.getOutput().getName()
								+ " to value."));
			}
		}
	}

	/**
	 * Fills the map of action function names.
	 */
	protected void buildActionFunctionNames() {
		for (SmAction action : stateMachine.getActions()) {
			if (action == null) {
				return;
			}
			for (SmActionElement element : action.getElements()) {
				if (element.getOperation() == SmActionElement.CALL) {
					if (actionFunctions.get(element.getOutput()
							.getName()) == null) {
						// Function names use the root prefix as it is, without uppercasing.
						String clVar = makeValidVariableName(rootPrefix, element
								.getOutput().getName(), false);
						if (clVar == null) {
							RedStateLog
									.logError(
											"Unable to make action name a "
													+ "valid C function name",
											null);
							totalErrors += 1;
						} else {
							actionFunctions.put(
									element.getOutput().getName(),
									clVar);
						}
					}
				}
			}
		}
	}

	/**
	 * Appends code to handle reset signal as a single if statement.
	 * 
	 * @param indent
	 * @param buffer
	 * @param resetSignal
	 *            The (reset) signal to be handled
	 */
	protected void appendDoReset(int indent, StringBuffer buffer,
			SmSignal resetSignal) {
		appendLine(indent, buffer, "if("
				+ resetSignal.getLogic().getSafeDescription("") + ") {");
		indent++;

		appendLine(indent, buffer, preloadFnName + "(" + preloadOutputName
				+ ");");
		appendLine(indent, buffer, currentState + " = " + initialState + ";");
		appendLine(indent, buffer, "return;");
		indent--;
		appendLine(indent, buffer, "}");
	}

	/**
	 * Appends the dispatch function to the passed string buffer.
	 * 
	 * @param buffer
	 */
	protected void appendDispatchFunciton(StringBuffer buffer) {
		int indent = 0;
		boolean stop = false;
		SmSignal resetSignal = stateMachine.getSignalByName(stateMachine
				.getSetting("Reset Signal"));
		if (resetSignal == null) {
			appendLine(indent, buffer,
					makeComment("TODO: Reset signal not defined -"
							+ " unable to generate state machine."));
			stop = true;
		}
		String iState = stateEnum.get(stateMachine
				.getSetting("Initial State"));
		if (iState == null) {
			appendLine(indent, buffer,
					makeComment("TODO: Initial state not defined -"
							+ " unable to generate state machine."));
			stop = true;
		}
		String dispatchFn = dispatchFnPrototype();
		if (dispatchFn.isEmpty()) {
			appendLine(indent, buffer, makeComment("TODO: Invalid dispatch"
					+ " function name '" + dispatchFn + "'."));
			stop = true;
		}
		if (stop)
			return;

		appendLine(indent, buffer, dispatchFn);
		appendLine(indent, buffer, "{");

		indent++;

		explodeInputStruct(buffer, "theInputSignal");
		explodeOutputStruct(buffer, preloadOutputName);

		// theInputSignal is passed by value, so inRef points at this call's copy. Action functions
		// called during dispatch can read it through the getter.
		appendLine(indent, buffer, inRef + " = &theInputSignal; "
				+ makeComment("To give functions access to"
						+ " the input signal via " + getInput));

		appendLine(indent, buffer, outRef + " = " + preloadOutputName + "; "
				+ makeComment("To give functions access to"
						+ " the outputs via " + getOutput));

		appendLine(0, buffer, "");

		appendLine(indent, buffer, makeComment("Check for the reset signal: "
				+ resetSignal.getName()));
		// The reset check is emitted before the state switch, so a reset always wins over any
		// transition from the current state.
		appendDoReset(indent, buffer, resetSignal);
		appendLine(1, buffer, makeComment("Perform any actions and state"
				+ " transitions for the current state and input"));
		appendStateSwitch(stateEnum, signalEnum, indent, buffer);

		indent--;
		indent--;
		appendLine(indent, buffer, "}");
	}

	// return the prototype for the dispatch function
	private String dispatchFnPrototype() {
		// An invalid or missing setting yields "", which callers treat as no dispatch function.
		String df = stateMachine.getSetting("Dispatch Function");
		if (!goodCVariable(df)) {
			return "";
		}
		return "void " + df + "(" + inputSignal + " theInputSignal, "
				+ outputStructType + " * " + preloadOutputName + ")";
	}

	/*
	 * Appends an enumeration block to the passed string buffer.
	 */
	protected void appendEnumBlock(final java.util.Map<String, String> e,
			final String typeName, StringBuffer buffer) {
		if ((buffer == null) || (e == null) || (typeName == null)) {
			return;
		}

		buffer.append("typedef enum ");
		buffer.append(" {");
		buffer.append(System.getProperty("line.separator"));

		int i = 0;
		int c = e.size();
		String comma;
		// Every entry except the last one is followed by a comma. With three entries, commas
		// follow only the first two. An empty map gives an empty enum body.
		for (Entry<String, String> entry : e.entrySet()) {
			i++;
			// no comma after the last entry
			if (i < c) {
				comma = ", ";
			} else {
				comma = " ";
			}
			buffer.append(indent);
			buffer.append(entry.getValue());
			buffer.append(comma);
			buffer.append(makeComment(entry.getKey()));
			buffer.append(System.getProperty("line.separator"));
		}
		buffer.append("} ");
		buffer.append(typeName);
		buffer.append(";");
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
	}

	/**
	 * Appends the required number of "indent" strings to the buffer.
	 * 
	 * @param level
	 * @param buffer
	 */
	protected void appendIndent(int level, StringBuffer buffer) {
		for (int i = 0; i < level; i++) {
			buffer.append(indent);
		}
	}

	/**
	 * Creates an information block warning the user about the dangers of
	 * editing generated code. Displays the action c file name derived from the
	 * action header file name and appends it to the passed string buffer.
	 * 
	 * @param buffer
	 */
	protected void appendInfoBlock(StringBuffer buffer) {
		final String defaultSetLine = " o Do set the name of the action header file"
				+ " and then ";
		final String defaultMessage = "    define the funcitons in"
				+ " the  corresponding c file.";
		String actionFileSetting = stateMachine
				.getSetting("Action Header");

		// "actions.h" becomes "actions.c". A name with no dot is used as it is.
		int i = actionFileSetting.lastIndexOf('.');
		if (i != -1) {
			actionFileSetting = actionFileSetting.substring(0, i) + ".c";
		}

		String actionsLine;
		String message;
		if (actionFileSetting.isEmpty()) {
			actionsLine = defaultSetLine;
			message = defaultMessage;
		} else {
			actionsLine = " o Do define your actions functions in                ";
			// The padding to 50 keeps the right edge of the comment box in line with the fixed
			// lines.
			message = "    " + String.format("%-50s", actionFileSetting);
		}
		appendLine(0, buffer,
				makeComment("******************************************************"));
		appendLine(0, buffer,
				makeComment("State machine generated by Red State Machine generator"));
		// Widths 54 and 55 match the text width of the box lines in each block, so the timestamp
		// line lines up with them.
		appendTimeStamp(buffer, 54);
		appendLine(0, buffer,
				makeComment("This file was automatically generated and will be     "));
		appendLine(0, buffer,
				makeComment("OVERWRITTEN if regenerated.                           "));
		appendLine(0, buffer,
				makeComment(" o Do not make changes to this file directly.         "));
		appendLine(0, buffer, makeComment(actionsLine));
		appendLine(0, buffer, makeComment(message));

		appendLine(0, buffer,
				makeComment("******************************************************"));
	}

	/**
	 * Creates an information block warning the user about the dangers of
	 * editing generated code. Displays the names of the functions to access
	 * inputs, outputs and current state and appends it to the passed string
	 * buffer.
	 * 
	 * @param buffer
	 */
	protected void appendActionInfoBlock(StringBuffer buffer) {
		appendLine(0, buffer,
				makeComment("* * * * * * * * * * * * * * * * * * * * * * * * * * * *"));
		appendLine(0, buffer,
				makeComment("Code generated by Red State Machine generator          "));
		appendTimeStamp(buffer, 55);
		appendLine(0, buffer,
				makeComment("This file was automatically generated and will be      "));
		appendLine(0, buffer,
				makeComment("OVERWRITTEN if regenerated.                            "));
		appendLine(0, buffer,
				makeComment(" o Edit this file to implement the action functions.   "));
		appendLine(0, buffer,
				makeComment(" o Access the current state with                       "));
		appendLine(0, buffer, makeComment("     " + padRight(getState, 50)));
		appendLine(0, buffer,
				makeComment(" o Access the last input with                          "));
		appendLine(0, buffer, makeComment("     " + padRight(getInput, 50)));
		appendLine(0, buffer,
				makeComment(" o Access the outputs with                             "));
		appendLine(0, buffer, makeComment("     " + padRight(getOutput, 50)));
		appendLine(0, buffer,
				makeComment(" o If you regenerate this file any edits you made will "));
		appendLine(0, buffer,
				makeComment("    be lost.                                           "));
		appendLine(0, buffer,
				makeComment("* * * * * * * * * * * * * * * * * * * * * * * * * * * *"));
	}

	/**
	 * Pads with spaces to at least n characters and never truncates, so padRight("ab", 4) gives
	 * "ab  ".
	 */
	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}

	protected void appendPreprocessor(StringBuffer buffer) {
		if (stateMachine.getSetting("Action Header").isEmpty()) {
			appendLine(
					0,
					buffer,
					makeComment("TODO: Define action head file in the"
							+ " state machine properties"));
			appendLine(
					0,
					buffer,
					makeComment("- the action header file will contain the"
							+ " action function prototypes."));
		} else {
			appendLine(
					0,
					buffer,
					"#include \""
							+ stateMachine.getSetting("Action Header")
							+ "\"");
		}
		appendLine(0, buffer, "");
	}

	/**
	 * Appends extra setting to the passed string buffer.
	 * 
	 * @param buffer
	 */
	protected void appendSettings(StringBuffer buffer) {
		String initial = makeValidVariableName(initialState, "", false);
		// globals maps each fixed type-derived name to the variable name actually generated for
		// it.
		globals.put(initialState, initial);
		buffer.append("static const " + stateType + " " + initial);

		String start = stateEnum.get(stateMachine
				.getSetting("Initial State"));
		if (start == null) {
			buffer.append(" = 0;   ");
			buffer.append(makeComment("TODO: specify initial state."));
		} else {
			buffer.append(" = " + start + ";   ");
			buffer.append(makeComment("The starting state : "
					+ stateMachine.getSetting("Initial State")));
		}
		buffer.append(System.getProperty("line.separator"));

		String current = makeValidVariableName(currentState, "", false);
		globals.put(currentState, current);
		buffer.append("static " + stateType + " " + current + " = "
				+ (start == null ? "0" : start) + ";");
		buffer.append(makeComment("Initialize the current state."));
		buffer.append(System.getProperty("line.separator"));

		appendLine(0, buffer, "");
	}

	/**
	 * Appends the a switch statement on the current state.
	 * 
	 * @param states
	 * @param signals
	 * @param indent
	 *            The number of indents
	 * @param buffer
	 */
	protected void appendStateSwitch(
			java.util.Map<String, String> states,
			java.util.Map<String, String> signals, int indent,
			StringBuffer buffer) {
		Map<String, String> cases = new HashMap<String, String>(states.size());
		for (Entry<String, String> state : states.entrySet()) {
			State sm_state = stateMachine.getStateByName(state.getKey());
			// States without source transitions get no case clause
			java.util.List<Transition> trans = sm_state.getSourceTransitions();
			if (!trans.isEmpty()) {
				String value = state.getValue();
				StringBuffer caseClause = new StringBuffer();
				appendTransitionIf(caseClause, indent + 2, sm_state);
				cases.put(value, caseClause.toString());
			}
		}
		appendSwitch(currentState, cases, indent, buffer);
	}

	/**
	 * Appends actions and moves to new state depending on the input in the
	 * 'case' clauses of a switch statement.
	 * 
	 * @param varName
	 *            The variable on which to switch.
	 * @param cases
	 *            The list of cases. Each string defines a case value
	 *            label and its clause. The default clause is appended.
	 * @param indent
	 *            The number of indents
	 * @param buffer
	 */
	protected void appendSwitch(String varName, Map<String, String> cases,
			int indent, StringBuffer buffer) {
		if (buffer == null) {
			return;
		}

		// The cases come from a HashMap, so their order in the output is not fixed. Each case ends
		// in break, so the order does not change behaviour.
		appendLine(indent, buffer, "switch(" + varName + ") {");
		for (Entry<String, String> clause : cases.entrySet()) {
			appendLine(indent + 1, buffer, "case " + clause.getKey() + ":");
			buffer.append(clause.getValue());
			appendLine(indent + 2, buffer, "break;");
		}

		// Default case
		appendLine(indent + 1, buffer, "default:");
		appendLine(indent + 2, buffer,
				makeComment("***************** NOTE ********************"));
		appendLine(indent + 2, buffer,
				makeComment("If the current state is not recognized     "));
		appendLine(indent + 2, buffer,
				makeComment("the state machine will stay in that unknown"));
		appendLine(indent + 2, buffer,
				makeComment("state until it receives the reset signal   "));
		appendLine(indent + 2, buffer,
				makeComment("*******************************************"));

		appendLine(indent + 2, buffer, "break;");
		appendLine(indent, buffer, "}");
	}

	/**
	 * Returns list of clauses as a string for a switch on an integer identifier
	 * for each signal in the signal list - and containing the actions for the
	 * from this state.
	 * 
	 * @param states
	 *            The map of real state names to mangled names for code
	 * @param signals
	 *            The map of real signal names to mangled names for input
	 * @param indent
	 * @param state
	 *            This is the current state containing the transitions.
	 * @return the clauses keyed by mangled signal name
	 */
	protected java.util.Map<String, String> buildTransitionSwitch(
			java.util.Map<String, String> states,
			java.util.Map<String, String> signals, int indent, State state) {

		// Build the clauses for each signal - coming from this state.
		Map<String, String> cases = new HashMap<String, String>(signals.size());
		// Cases are keyed by signal, so a later transition on the same signal replaces the clause
		// of an earlier one. Transitions with no signal are skipped.
		for (Transition trans : state
				.getSourceTransitions()) {
			if (trans.getSignal() == null) {
				continue;
			}

			String condition = signals.get(trans.getSignal().getName());
			StringBuffer clause = new StringBuffer();

			appendActionText(trans.getAction(), clause, indent);

			if ((trans.getTarget() != null) && (trans.getTarget() != state)) {
				appendLine(indent, clause, currentState + " = "
						+ states.get(trans.getTarget().getName()) + ";");
			}
			cases.put(condition, clause.toString());
		}
		return cases;

	}

	/**
	 * Appends a series of "if" clauses using all the signals' logic on the
	 * inputs, this state's actions, and the new state to be moved to from this
	 * state, to the buffer.
	 * 
	 * @param buffer
	 *            The buffer to be written to
	 * @param indent
	 *            .
	 * @param state
	 *            This is the State containing the transitions.
	 */
	protected void appendTransitionIf(StringBuffer buffer, int indent,
			State state) {
		// carve out and return from code after processing each transition
		boolean earlyRet = true;
		List<Transition> trans = state.getSourceTransitions();

		class PriorityComparator implements Comparator<Transition> {

			@Override
			public int compare(Transition t1, Transition t2) {
				int t1val = t1.getPriority();
				int t2val = t2.getPriority();
				// The comparison is reversed on purpose: a higher priority sorts first. For
				// example, priorities 1, 5, 3 come out as 5, 3, 1.
				if (t1val < t2val) {
					return 1;
				} else if (t1val > t2val) {
					return -1;
				} else {
					return 0;
				}
			}

		}

		Collections.sort(trans, new PriorityComparator());
		for (Transition t : trans) {
			appendTranstionIfHelper(buffer, indent, state, t, earlyRet);
		}
	}

	/**
	 * A helper method that is called from appendTransitionIf to build the IF
	 * statements for transitions based on their priority.
	 * 
	 * @param buffer
	 * @param indent
	 * @param state
	 * @param trans
	 * @param earlyRet
	 */
	protected void appendTranstionIfHelper(StringBuffer buffer, int indent,
			State state, Transition trans, boolean earlyRet) {

		// A transition with no signal produces no code at all.
		if (trans.getSignal() == null) {
			return;
		}
		appendLine(indent, buffer,
				makeComment(trans.getSignal().getLogic().getDescription()));
		appendLine(indent, buffer, "if("
				+ trans.getSignal().getLogic().getSafeDescription("") + ") {");
		indent++;
		appendActionText(trans.getAction(), buffer, indent);
		// A self-transition does not assign currentState; it only runs its actions.
		if ((trans.getTarget() != null) && (state != null)
				&& (trans.getTarget() != state)) {
			appendLine(indent, buffer,
					currentState + " = "
							+ stateEnum.get(trans.getTarget().getName()) + ";");
		}
		// returns from the function once a transition has been processed.
		if (earlyRet) {
			appendLine(indent, buffer, "return;");
		}
		indent--;
		appendLine(indent, buffer, "}");
	}

	/**
	 * Returns true if the string will make a legal C variable name. No illegal
	 * characters in the string and not a reserved word. Does not check for name
	 * uniqueness.
	 * 
	 * @param varName
	 */
	protected boolean goodCVariable(String varName) {
		if (varName == null) {
			return false;
		}
		// matches() must match the whole string, so "2abc" and "a-b" fail, while "_x1" passes.
		if (!varName.matches("^[A-Za-z_][A-Za-z_0-9]*")) {
			return false;
		}
		// Reserved words are rejected only on an exact match, so "ifx" or "Int" are accepted.
		if (varName
				.matches("^(?:auto|if|break|int|case|long|char|register|continue|return|default|short|do|sizeof|double|static|else|struct|entry|switch|extern|typedef|float|union|for|unsigned|goto|while|enum|void|const|signed|volatile)$")) {
			return false;
		}
		return true;
	}

	/**
	 * Make the action header file.
	 */
	public void makeActionHeaderFile() {
		if (!this.isInitialized()) {
			RedStateLog.logInfo("Uninitialised code generation attempted");
			return;
		}
		StringBuffer action_h = new StringBuffer();
		appendInfoBlock(action_h);
		appendActionPrototypes(action_h);
		writeActionH(action_h);
	}

	/**
	 * Make the action C file.
	 */
	public void makeActionCTemplateFile() {
		if (!this.isInitialized()) {
			RedStateLog.logInfo("Uninitialised code generation attempted");
			return;
		}
		StringBuffer action_c = new StringBuffer();
		appendActionInfoBlock(action_c);
		// The action template includes the main header to get the struct types and the getter
		// prototypes.
		appendLine(0, action_c,
				"#include \"" + stateMachine.getSetting("Main Header file")
						+ "\"");
		appendLine(0, action_c, "");

		appendActionTemplates(action_c);
		writeActionC(action_c);
	}

	/**
	 * Make the main header and c file.
	 */
	public void makeMainFiles() {
		if (!isInitialized()) {
			RedStateLog.logInfo("Uninitialised code generation attempted");
			return;
		}
		// The type names are reserved after init has already given out the enum, action, output
		// and input names, so a clash with any of those counts as an error.
		reserveKeyWord(stateType);
		reserveKeyWord(signalType);
		writeMainH(makeMainH());
		writeMainC(makeMainC());
	}

	/**
	 * inRef and outRef are declared before the dispatch function and the getters that use them.
	 */
	private StringBuffer makeMainC() {
		StringBuffer main_c = new StringBuffer();
		appendInfoBlock(main_c);
		appendLine(0, main_c, "#include \""
				+ stateMachine.getSetting("Main Header file") + "\"");
		appendLine(0, main_c, "");
		appendSettings(main_c);
		appendStaticVariableDeclaration(main_c);
		appendPreload(main_c);
		appendDispatchFunciton(main_c);
		appendGetState(main_c);
		appendGetInput(main_c);
		appendGetOutput(main_c);
		return main_c;
	}

	/**
	 * The state enum and both structs come before the prototypes that use them. The action header
	 * is included first.
	 */
	private StringBuffer makeMainH() {
		StringBuffer main_h = new StringBuffer();
		appendInfoBlock(main_h);
		appendPreprocessor(main_h);
		appendEnumBlock(stateEnum, stateType, main_h);
		appendInputStruct(main_h);
		appendOutputStruct(main_h);
		appendLine(0, main_h, dispatchFnPrototype() + ";");
		appendLine(0, main_h, preloadPrototype + ";");
		appendLine(0, main_h, getState + ";");
		appendLine(0, main_h, getInput + ";");
		appendLine(0, main_h, getOutput + ";");
		return main_h;
	}

	/**
	 * Nested block comments are not permitted under standard C, so any
	 * comment terminator in the text is broken up.
	 * 
	 * @param s
	 * @return the text wrapped in a C block comment
	 */
	protected String makeComment(String s) {
		s = s.replace("*/", "* /");
		return "/* " + s + " */";
	}

	/**
	 * Make an enumeration of SM signal names. The enumeration names are made
	 * distinct and valid C variable names.
	 * 
	 * @return the map of signal names to enumeration names, or null on error
	 */
	protected Map<String, String> makeSignalEnum() {
		Assert.isNotNull(stateMachine);
		Map<String, String> result = new HashMap<String, String>(
				stateMachine.getSignals().size());

		// Signal "go-now" with an empty root prefix becomes "SIG_GO_NOW".
		String pre = rootPrefix + "SIG_";
		for (SmSignal signal : stateMachine.getSignals()) {

			String name = makeValidVariableName(pre, signal.getName(), true);

			if (name == null) {
				totalErrors += 1;
				return null;
			} else if (result.put(signal.getName(), name) != null) {
				totalErrors += 1;
				return null; // somehow put returned an existing name.
			}
		}
		return result;
	}

	/**
	 * Make an enumeration for SM state names. The enumeration names are made
	 * distinct and valid C variable names.
	 * 
	 * @return the map of state names to enumeration names, or null on error
	 */
	protected Map<String, String> makeStateEnum() {
		Assert.isNotNull(stateMachine);
		Map<String, String> result = new HashMap<String, String>(
				stateMachine.getSignals().size());

		// State "Idle" with root prefix "m" becomes "M_S_IDLE", because enum names are uppercased.
		String pre = rootPrefix + "S_";
		for (State state : stateMachine.getStates()) {
			String cVar = makeValidVariableName(pre, state.getName(), true);
			if (cVar == null) {
				totalErrors += 1;
				return null;
			} else if (result.put(state.getName(), cVar) != null) {
				totalErrors += 1;
				return null;
			}
		}
		return result;
	}

	/**
	 * Makes and returns a unique, valid C variable name based on the passed
	 * name. Uniqueness is made by inserting additional characters after the
	 * prefix so that the name differs within the first MAX_VAR_LEN characters,
	 * the possible compiler limitation on the number of used characters. The
	 * truncated name is marked as being used.
	 * 
	 * @param prefix
	 *            A prefix for the name - e.g. "E_" for enumerations or "S_" for
	 *            SM state like state names. No check is performed to ensure the
	 *            compiled name is less than the compiler limit. Using prefixes
	 *            helps avoid name clashes.
	 * 
	 * @param name
	 *            The name that the variable represents
	 * 
	 * @param upper
	 *            outputs an upper case variable if true
	 * @return the variable name, or null if none could be made
	 */
	String makeValidVariableName(String prefix, String name, boolean upper) {
		// Uniqueness is decided on the first MAX_VAR_LEN characters only, and that truncated form
		// is what gets reserved in usedNames. On a clash a base-36 counter goes after the prefix:
		// prefix "S_" and name "Idle" with upper set give "S_IDLE", then "S_0_IDLE", "S_1_IDLE",
		// and after "S_9_IDLE" comes "S_A_IDLE". With an empty prefix the first retry is "_" +
		// name, and later retries use "_" as the prefix with the counter after it. Returns null if
		// a retry truncates to the same text as the one before, or if the result is not a legal C
		// name; in the second case the reservation is released.
		String added = "";
		String prevChecked = "";

		// The prefix is uppercased too, so a root prefix "my_" becomes "MY_" in enum names but
		// stays "my_" in type and function names.
		if (upper) {
			prefix = prefix.toUpperCase();
			name = name.toUpperCase();
		}
		String vName = name;
		// Uppercasing happens before this replacement, so "go-now" with upper set becomes
		// "GO_NOW".
		vName = vName.replaceAll("[^A-Za-z0-9]", "_");
		String result = prefix + vName;
		// only the first MAX_VAR_LEN characters are checked for uniqueness
		String checked = result;
		if (checked.length() > MAX_VAR_LEN) {
			checked = checked.substring(0, MAX_VAR_LEN);
		}

		int count = 0;

		// Set.add returns false when the truncated name is already taken, so the loop runs until a
		// free one is reserved.
		while (!usedNames.add(checked)) { // name already used
			prevChecked = checked;
			added = Integer.toString(count, 36).toUpperCase();

			if (prefix.isEmpty()) {
				prefix = "_";
				result = prefix + vName;
			} else {
				result = prefix + added + "_" + vName;
				count++;
			}
			checked = result;
			if (checked.length() > MAX_VAR_LEN) {
				checked = checked.substring(0, MAX_VAR_LEN);
			}

			// Once the prefix plus counter fills all MAX_VAR_LEN characters, every retry truncates
			// to the same text, so the loop gives up here.
			if (checked.equals(prevChecked)) { // gone back on ourself - error
				return null;
			}
		}
		if (!goodCVariable(result)) {
			usedNames.remove(checked);
			result = null;
		}
		return result;
	}

	/**
	 * Add a word onto the list of used words to reserve that name for future
	 * C-code generation.
	 * @param word
	 */
	private void reserveKeyWord(final String word){
		String check = makeValidVariableName("",word,false);
		if(!check.equals(word)){
			RedStateLog.logError("Unable to reserve key word when generating c-code", null);
			totalErrors += 1;
		}
	}

	/**
	 * @return true once the generator has been set up by init
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Return true if an error occurred during the code generation.
	 * 
	 * @return
	 */
	public boolean hasErrors() {
		if (totalErrors > 0) {
			return true;
		}
		return false;
	}

	// Function to allow the current state to be queried.
	private void appendGetState(StringBuffer contents) {
		appendLine(contents, this.getState);
		appendLine(contents, "{");
		appendLine(1, contents, "return " + this.currentState + ";");
		appendLine(contents, "}");
		appendLine(contents, "");
	}

	// Function to allow last input to be queried.
	private void appendGetInput(StringBuffer contents) {
		appendLine(contents, this.getInput);
		appendLine(contents, "{");
		appendLine(1, contents, "return " + this.inRef + ";");
		appendLine(contents, "}");
		appendLine(contents, "");
	}

	// Function to allow the outputs to be queried.
	private void appendGetOutput(StringBuffer contents) {
		appendLine(contents, this.getOutput);
		appendLine(contents, "{");
		appendLine(1, contents, "return " + this.outRef + ";");
		appendLine(contents, "}");
		appendLine(contents, "");
	}

	// appends the time and date when this file was generated
	protected void appendTimeStamp(StringBuffer contents, int width) {
		Date date = new Date();
		String dateLine = String.format("%1$-" + width + "s", date.toString());
		appendLine(contents, makeComment(dateLine));
	}

	/**
	 * Saves the main c file. Does nothing here; implementations of the
	 * CodeGenerator override it.
	 * 
	 */
	protected void writeMainC(StringBuffer contents) {

	}

	/**
	 * Saves the main header file. Does nothing here; implementations of the
	 * CodeGenerator override it.
	 * 
	 */
	protected void writeMainH(StringBuffer contents) {

	}

	/**
	 * Saves the action header file. Does nothing here; implementations of the
	 * CodeGenerator override it.
	 * 
	 */
	protected void writeActionH(StringBuffer contents) {

	}

	/**
	 * Saves the action c file. Does nothing here; implementations of the
	 * CodeGenerator override it.
	 * 
	 */
	protected void writeActionC(StringBuffer contents) {

	}

}
