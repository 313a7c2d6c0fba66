package com.fenvavio.redstate.statemachine;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.SmSpecification.SmSpecification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

public class StateMachineManager extends Observable implements Observer {

	
	// The statemachine currently open in the main view
	private StateMachine stateMachine;

	private Set<StateMachine> stateMachines = new HashSet<StateMachine>();

	// Views register to get told when important stuff changes on the state machine
	private Set<Observer> stateMachineListeners = new HashSet<Observer>();
	
	private Set<Observer> stateListeners = new HashSet<Observer>();

	private Set<Observer> transitionListeners = new HashSet<Observer>();

	private static final String TAG_INPUT = "Input";
	private static final String TAG_OUTPUT = "Output";
	private static final String TAG_OUTPUT_NAME = "name";
	private static final String TAG_STATE = "State";
	private static final String TAG_STATE_NAME = "name";
	private static final String TAG_STATE_X = "x";
	private static final String TAG_STATE_Y = "y";
	private static final String TAG_STATE_W = "w";
	private static final String TAG_STATE_H = "h";
	private static final String TAG_TRANSITION = "Transition";

	private static final String TAG_STATEMACHINE = "StateMachine";

	private static final String TAG_GLOBALS = "Global";
	private static final String TAG_GLOBALS_KEY = "key";
	private static final String TAG_GLOBALS_VALUE = "value";
	
	private static final String TAG_ACTION = "Action";
	private static final String TAG_ACTION_NAME = "name";
	private static final String TAG_ACTION_DESC = "description";
	private static final String TAG_ACTION_ELEMENT = "ActionElement";
	private static final String TAG_ACTION_ELEMENT_NUM = "numElements";
	private static final String TAG_ACTION_ELEMENT_ORDER = "order";
	private static final String TAG_ACTION_ELEMENT_OPERATION = "op";
	private static final String TAG_ACTION_ELEMENT_VALUE = "value";
	

	public static final int SORT_CURRENT = 0;
	public static final int SORT_NEXT = 1;
	public static final int SORT_ACTION = 2;
	public static final int SORT_SIGNAL = 3;
	public static final int SORT_PRIORITY = 4;

	/**
	 * Transitions sort by current state first and next state second until setCompareBy is called.
	 */
	private int compareBy = SORT_CURRENT;
	private int compareBySecondary = SORT_NEXT;
	
	

	/**
	 * @param order
	 *            changes the sort for transition
	 */
	public void setCompareBy(int order) {

		// Re-selecting the current primary order returns early, so the secondary order is not
		// overwritten by the primary itself.
		if (order == compareBy)
			return;

		// The previous primary order becomes the secondary one. For example, with primary
		// SORT_CURRENT and secondary SORT_NEXT, calling with SORT_SIGNAL leaves primary
		// SORT_SIGNAL and secondary SORT_CURRENT.
		switch (order) {
			case SORT_CURRENT : {
				compareBySecondary = compareBy;
				compareBy = SORT_CURRENT;
				break;
			}
			case SORT_NEXT : {
				compareBySecondary = compareBy;
				compareBy = SORT_NEXT;
				break;
			}
			case SORT_ACTION : {
				compareBySecondary = compareBy;
				compareBy = SORT_ACTION;
				break;
			}
			case SORT_SIGNAL : {
				compareBySecondary = compareBy;
				compareBy = SORT_SIGNAL;
				break;
			}
			case SORT_PRIORITY : {
				compareBySecondary = compareBy;
				compareBy = SORT_PRIORITY;
				break;
			}
			default : {
				// Assert.isLegal(false) throws IllegalArgumentException, so an unknown value
				// leaves both orders unchanged.
				Assert.isLegal(false, "Unknown sort order passed to transiton");
			}
		}
	}

	/**
	 * @return returns the order used for the transition compare
	 */
	public int getCompareBy() {
		return compareBy;
	}

	/**
	 * @return returns the ordering to use as a second stage in logical transitions
	 */
	public int getCompareBySecondary() {
		return compareBySecondary;
	}

	/**
	 * Add all listeners in set to the specified state machine.
	 * 
	 * @param machine
	 * @param set
	 */
	private void addListenersToStateMachine(StateMachine machine, Set<Observer> set) {
		for (Observer observer : set) {
			addListenersToStateMachine(machine, observer);
		}
	}	
	
	/**
	 * Add the specified observer to the statemachine (machine)
	 * 
	 * @param machine
	 * @param observer
	 */
	private void addListenersToStateMachine(StateMachine machine, Observer observer) {

		// A null machine trips a Java assert when assertions are enabled, and is otherwise
		// ignored.
		if (machine == null) {
			assert false;
			return;
		}
		
		machine.addObserver(observer);
	}
	
	/**
	 * Adds the observer to all states of the state machine.
	 * 
	 * @param machine
	 * @param observer
	 */
	private void addListenersToStates(StateMachine machine, Observer observer) {

		// Add observer to all states
		for (Iterator<State> it = machine.getStates().iterator(); it.hasNext();) {
			State s = it.next();
			s.addObserver(observer);
		}
	}

	private void addListenersToStates(StateMachine machine, Set<Observer> set) {
		for (Observer observer : set) {
			addListenersToStates(machine, observer);
		}
	}

	/**
	 * Adds a listsner to all transitions in a state machine. This allows dispatching the representation to listeners.
	 * 
	 * @param machine
	 * @param observer
	 */
	private void addListenersToTransitions(StateMachine machine, Observer observer) {

		// Add observer to all transitions
		for (Iterator<Transition> it = machine.getTransitions().iterator(); it.hasNext();) {
			Transition t = it.next();
			t.addObserver(observer);
		}
	}
	private void addListenersToTransitions(StateMachine machine, Set<Observer> set) {
		for (Observer observer : set) {
			addListenersToTransitions(machine, observer);
		}
	}

	/**
	 * Adds a new state machine to the listeners with the proviso that it must be different from the current machine
	 * being edited.
	 * 
	 * @param machine
	 */
	public void addNewStateMachine(StateMachine machine) {
		if (machine == null)
			return;

		// Passing the machine that is already current does nothing, so it is not added, observed
		// or announced twice.
		if (machine != stateMachine) {

			stateMachine = machine;
			
			stateMachines.add(machine);
			// This statemachine changes when states or transitions are added.
			setChanged();
			// The manager observes the machine so that states and transitions added later also get
			// the registered listeners, through update.
			machine.addObserver(this);

			// Add the various watchers to the state machine.
			addListenersToStateMachine(machine, stateMachineListeners);
			addListenersToStates(machine, stateListeners);
			addListenersToTransitions(machine, transitionListeners);
			
			// Notify statemachine listeners of a new state machine (add it to the list of state machines)
			notifyObservers(new SmMessage(machine, SmMessage.STATEMACHINE_ADDED));
		}
	}

	/**
	 * Remove the listener from the state machine
	 * 
	 * @param machine
	 * @param obs
	 */
	private void deleteListenersFromStateMachine(StateMachine machine, Observer obs) {

		if (machine == null) {
			assert false;
			return;
		}

		machine.deleteObserver(obs);
	}
	private void deleteListenersFromStateMachine(StateMachine machine, Set<Observer> set) {
		for (Observer observer : set) {
			deleteListenersFromStateMachine(machine, observer);
		}
	}
	
	
	/**
	 * Removes a listener from all states of the state machine
	 * 
	 * @param machine
	 * @param obs
	 */
	private void deleteListenersFromStates(StateMachine machine, Observer obs) {

		// Remove observer from all states
		for (Iterator<State> it = machine.getStates().iterator(); it.hasNext();) {
			State s = it.next();
			s.deleteObserver(obs);
		}
	}

	private void deleteListenersFromStates(StateMachine machine, Set<Observer> set) {
		for (Observer observer : set) {
			deleteListenersFromStates(machine, observer);
		}
	}
	
	/**
	 * Delete a listener from all transitions.
	 * 
	 * @param machine
	 * @param obs
	 */
	private void deleteListenersFromTransitions(StateMachine machine, Observer obs) {

		// Remove observer from all transitions
		for (Iterator<Transition> it = machine.getTransitions().iterator(); it.hasNext();) {
			Transition t = it.next();
			t.deleteObserver(obs);
		}
	}
	private void deleteListenersFromTransitions(StateMachine machine, Set<Observer> set) {
		for (Observer observer : set) {
			deleteListenersFromTransitions(machine, observer);
		}
	}

	/**
	 * This throws NullPointerException when no machine is current. The same applies to the other
	 * name getters.
	 */
	public String[] getActionNames() {
		List<String> list = new ArrayList<String>();
		
		for(SmAction action: getStateMachine().getActions()) {
			list.add(action.getName());
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Method getSignalNames.
	 * 
	 * @return String[]
	 */
	public String[] getSignalNames() {
		List<String> list = new ArrayList<String>();
		for (SmSignal logical : getStateMachine().getSignals()){
			list.add(logical.getName());
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Method getSignalNamesAndNone.
	 * 
	 * @return String[]
	 */
	public String[] getSignalNamesAndNone() {
				
		List<String> list = new ArrayList<String>();
		// "(none)" is always at index 0, so signal i of the machine is at index i + 1.
		list.add("(none)");
		
		for (SmSignal logical : getStateMachine().getSignals())	{
			list.add(logical.getName());
		}
		
		return list.toArray(new String[list.size()]);
	}

	public StateMachine getStateMachine() {
		return stateMachine;
	}

	/**
	 * Returns the stateMachines.
	 * 
	 * @return Set
	 */
	public Set<StateMachine> getStateMachines() {
		// This returns the live set, so changes by callers bypass listener attachment and removal.
		return stateMachines;
	}

	public String[] getStateNames() {

		List<String> list = new ArrayList<String>();
		for (State state : getStateMachine().getStates()){
			list.add(state.getName());
		}
		return list.toArray(new String[list.size()]);
	}


	/**
	 * Reads the XML file at path into machine. When machine is null, a new StateMachine is
	 * filled instead.
	 */
	public void loadStateMachine(String path, StateMachine machine) {

		if (machine == null) {
			machine = new StateMachine();
		}
		
		FileReader reader = null;
		try {
			reader = new FileReader(path);
			XMLMemento memento = XMLMemento.createReadRoot(reader);
			loadStateMachine(memento, machine);
		} catch (FileNotFoundException e) {
			// A missing file is silently ignored
		} catch (Exception e) {
			String errorString = "Problem loading State Machine " + path;
			RedStateLog.logError(errorString , e);
			MessageDialog.openError(null, "Loading", errorString);
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				RedStateLog.logError("Closing reader after loading statemachine", e);
			}
		}
	}

	/**
	 * The load order matters: outputs must be in the machine before actions, because each action
	 * element looks its output up by name.
	 */
	private void loadStateMachine(XMLMemento memento, StateMachine machine) {
				
						
		// Load the globals first
		IMemento mem[] = memento.getChildren(TAG_GLOBALS);
		for (int i = 0; i < mem.length; i++) {
			machine.putSetting(mem[i].getString(TAG_GLOBALS_KEY), mem[i].getString(TAG_GLOBALS_VALUE));
		}

		// Load the inputs
		IMemento memIn[] = memento.getChildren(TAG_INPUT);
		for (int i = 0; i < memIn.length; i++) {
			
			SmInput in = (SmInput) SmIO.load(memIn[i], machine); 
			machine.addInput(in);
		}

		// Load the outputs
		IMemento memOut[] = memento.getChildren(TAG_OUTPUT);
		for (int i = 0; i < memOut.length; i++) {
			
			SmOutput out = (SmOutput) SmIO.load(memOut[i], machine);
			machine.addOutput(out);
		}


		IMemento memState[] = memento.getChildren(TAG_STATE);

		for (int i = 0; i < memState.length; i++) {
			String name = memState[i].getString(TAG_STATE_NAME);
			// A state missing any of x, y, w or h gives a null Integer and throws here. The
			// caller's generic catch logs it and leaves the machine partly loaded.
			int x = memState[i].getInteger(TAG_STATE_X).intValue();
			int y = memState[i].getInteger(TAG_STATE_Y).intValue();
			int w = memState[i].getInteger(TAG_STATE_W).intValue();
			int h = memState[i].getInteger(TAG_STATE_H).intValue();

			// The first state with a given name wins. Later duplicates are logged and dropped.
			if (machine.getStateByName(name) == null)
				machine.addState(new State(name, x, y, w, h));
			else
				RedStateLog.logInfo("Warning duplicate state in file - ignored (states must have unique names)");
		}

		/******************************
		 * Load all the actions  & elements
		 ******************************/
		
		IMemento memAction[] = memento.getChildren(TAG_ACTION);
		for (int i = 0; i < memAction.length; i++) {
			String name = memAction[i].getString(TAG_ACTION_NAME);
			String desc = memAction[i].getString(TAG_ACTION_DESC);
			
			if (machine.getActionByName(name) == null) {
				SmAction action = new SmAction(machine, name, desc);
				machine.addAction(action);
				
				Integer elements = memAction[i].getInteger(TAG_ACTION_ELEMENT_NUM);
				// A missing or zero numElements skips all ActionElement children of this action,
				// even if some are present.
				if (elements == null || elements.intValue() == 0) {
					// No elements to add
					continue;
				}
				
				IMemento memElement[] = memAction[i].getChildren(TAG_ACTION_ELEMENT);
				for (int j = 0; j < memElement.length; j++) {
					Integer order = memElement[j].getInteger(TAG_ACTION_ELEMENT_ORDER);
					Integer op = memElement[j].getInteger(TAG_ACTION_ELEMENT_OPERATION);
					String output = memElement[j].getString(TAG_OUTPUT_NAME);
					String value = memElement[j].getString(TAG_ACTION_ELEMENT_VALUE);
					
					// I will assert that the elements are added in order as a safety check as they must be added in order for the <order > to work correctly
					Assert.isTrue(order.intValue() == j + 1, "Not loading the action elements in correct order");
					SmActionElement ae = new SmActionElement(op, machine.getOutputByName(output), value, action);
					action.addElement(ae);
				}
				
			}
			else {
				RedStateLog.logInfo("Warning duplicate action in file - ignored (actions must have unique names)");
			}
		}
		
		
		// Load the logicals
		IMemento memLogic[] = memento.getChildren(SmLogical.TAG_SUPER_TYPE);
		for (int i = 0; i < memLogic.length; i++) {
			SmSignal signal = new SmSignal(machine);
			signal.load(memLogic[i], null, machine);

			// The name as the file gives it: SmSignal.setName already refused a duplicate, leaving signal unnamed.
			if (machine.getSignalByName(memLogic[i].getString(SmLogical.TAG_NAME)) == null)
				machine.addSignal(signal);
			else
				RedStateLog.logInfo("Warning duplicate signal in file - ignored (signals must have unique names)");
		}

		// Transitions are loaded after states, actions and signals, so these are all present by
		// the time each transition is read.
		IMemento memTran[] = memento.getChildren(TAG_TRANSITION);
		for (int i = 0; i < memTran.length; i++) {
			Transition.load(memTran[i], machine);
		}
		
		
		/*************************************
		 * Load the specification
		 ************************************/
		
		IMemento spec = memento.getChild(SmSpecification.ID);
		// The specification is optional. It is loaded only when an SmSpecification child exists.
		if (spec != null) {
			SmSpecification sp = SmSpecification.load(machine, spec);
			if (sp == null)
				RedStateLog.logInfo("Warning no specification for state machine loaded!");
		}

	}

	/**
	 * The listener goes into the set for future machines and is also attached to the states of
	 * every known machine.
	 */
	public void registerStateListener(Observer o) {
		stateListeners.add(o);

		// Add the specified display to each existing state machine.
		for (Iterator<StateMachine> it = stateMachines.iterator(); it.hasNext();) {
			StateMachine statemach = it.next();
			addListenersToStates(statemach, o);
		}
	}

	/**
	 * The listener goes into the set for future machines and is also attached to every known
	 * machine.
	 */
	public void registerStateMachineListener(Observer o) {
		stateMachineListeners.add(o);

		// Add the specified display to each existing state machine.
		for (Iterator<StateMachine> it = stateMachines.iterator(); it.hasNext();) {
			StateMachine statemach = it.next();
			addListenersToStateMachine(statemach, o);
		}
	}

	/**
	 * The listener goes into the set for future machines and is also attached to the transitions
	 * of every known machine.
	 */
	public void registerTransitionListener(Observer o) {
		transitionListeners.add(o);

		// Add the specified display to each existing state machine.
		for (Iterator<StateMachine> it = stateMachines.iterator(); it.hasNext();) {
			StateMachine statemach = it.next();
			addListenersToTransitions(statemach, o);
		}
	}

	/**
	 * @param machine
	 */
	public void removeStateMachine(StateMachine machine) {

		stateMachines.remove(machine);

		// A null machine throws NullPointerException here.
		machine.deleteObserver(this);

		// Remove listeners from removed state machine
		deleteListenersFromStateMachine(machine, stateMachineListeners);
		deleteListenersFromStates(machine, stateListeners);
		deleteListenersFromTransitions(machine, transitionListeners);

		// Notify any listeners at state machine level that a state machine has been removed.
		setChanged();
		notifyObservers(new SmMessage(machine, SmMessage.STATEMACHINE_REMOVED));
	}

	/**
	 * Method saveStateMachine.
	 * 
	 * @param machine
	 * @param uri
	 * @return boolean
	 */
	public boolean saveStateMachine(StateMachine machine, URI uri) {

		if (uri == null) {
			return false;
		}

		if (machine == null) {
			return false;
		}

		// new File(URI) throws IllegalArgumentException unless the uri is an absolute,
		// hierarchical "file" URI.
		File f = new File(uri);
		
		// Save the current machine to use it again later.
		StateMachine oldStateMachine = stateMachine;
		
		// We change out the machine we're looking at to enable saving it.
		if (stateMachine != machine) {
			stateMachine = machine;
		}

		XMLMemento memento = XMLMemento.createWriteRoot(TAG_STATEMACHINE);

		saveStateMachine(memento);

		FileWriter writer = null;
		boolean saved = false;
		try {
			writer = new FileWriter(f);
			memento.save(writer);
			saved = true;

		} catch (IOException ce) {
			
			String errorString = "Unable to save state machine to " + uri;
			RedStateLog.logError(errorString, ce);
			MessageDialog.openError(null, "Problem Saving", errorString);

		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException io) {
				// A failed close also reports failure, because buffered data may not have reached
				// the file.
				saved = false;
				String errorString = "IOException";
				RedStateLog.logError(errorString, io);
				MessageDialog.openError(null, "Problem Saving", errorString);
			}
		}
		
		// At the end we set he machine back to the original.
		stateMachine = oldStateMachine;

		return saved;
	}

	/**
	 * Store all relevant data in XML format.
	 * 
	 * @param mem
	 */
	private void saveStateMachine(XMLMemento mem) {

		IMemento n = null;

		Iterator it = stateMachine.settingsIterator();
		while (it.hasNext()) {
			n = mem.createChild(TAG_GLOBALS);
			Map.Entry entry = (Map.Entry) it.next();

			n.putString(TAG_GLOBALS_KEY, (String) entry.getKey());
			n.putString(TAG_GLOBALS_VALUE, (String) entry.getValue());
		}
		
		
		// Save inputs
		for (SmInput in : stateMachine.getInputs()) {
			in.save(mem, TAG_INPUT);
		}
		
		// Save the outputs
		for (SmOutput out : stateMachine.getOutputs()) {
			out.save(mem, TAG_OUTPUT);
		}
		

		// Now save all the states associated with the machine.
		for (State state : stateMachine.getStates()) {
			n = mem.createChild(TAG_STATE);

			// Every saved state needs a constraint, because its bounds are written as x, y, w and
			// h.
			Assert.isTrue(state.getConstraint() != null);
			n.putString(TAG_STATE_NAME, state.getName());
			n.putInteger(TAG_STATE_X, state.getConstraint().x);
			n.putInteger(TAG_STATE_Y, state.getConstraint().y);
			n.putInteger(TAG_STATE_W, state.getConstraint().width);
			n.putInteger(TAG_STATE_H, state.getConstraint().height);
		}

		
		for (SmAction action: stateMachine.getActions()) {
			
			IMemento action_mem = mem.createChild(TAG_ACTION);
			// A null name or description is left out of the file. On load, getString then returns
			// null for it.
			if (action.getName() != null) action_mem.putString(TAG_ACTION_NAME, action.getName());
			if (action.getDescription() != null) action_mem.putString(TAG_ACTION_DESC, action.getDescription());
			// numElements must equal the number of ActionElement children written. The loader
			// skips all children when this is zero.
			action_mem.putInteger(TAG_ACTION_ELEMENT_NUM, action.getElements().size());
			
			int i = 0;
			for (SmActionElement element: action.getElements()) {
				// The order starts at 1, which matches the loader's check order == j + 1.
				i++;
				IMemento element_mem = action_mem.createChild(TAG_ACTION_ELEMENT);
				element_mem.putInteger(TAG_ACTION_ELEMENT_ORDER, i);
				if (element.getOutput() != null) element_mem.putString(TAG_OUTPUT_NAME, element.getOutput().getName());
				element_mem.putInteger(TAG_ACTION_ELEMENT_OPERATION, element.getOperation());
				element_mem.putString(TAG_ACTION_ELEMENT_VALUE, element.getValue());
			}
		}

		// Add the logicals
		for (SmSignal logical : stateMachine.getSignals()) {
			logical.save(mem, SmLogical.TAG_SUPER_TYPE);
		}

		// Add the transitions
		for (Transition t : stateMachine.getTransitions()) {
			t.save(mem, TAG_TRANSITION);
		}


		if (stateMachine.getSpec() != null) {
			stateMachine.getSpec().save(mem);
		}
	}

	/**
	 * @param machine
	 */
	public void setStateMachine(StateMachine machine) {
		// Observers receive the StateMachine itself as the argument, unlike addNewStateMachine,
		// which sends an SmMessage.
		if (machine != stateMachine) {
			stateMachine = machine;
			setChanged();
			notifyObservers(stateMachine);
		}
	}

	public void unregisterStateListener(Observer o) {
		stateListeners.remove(o);

		for (Iterator<StateMachine> it = stateMachines.iterator(); it.hasNext();) {
			StateMachine statmach = it.next();
			deleteListenersFromStates(statmach, o);
		}
	}

	public void unregisterStateMachineListener(Observer o) {
		stateMachineListeners.remove(o);

		for (Iterator<StateMachine> it = stateMachines.iterator(); it.hasNext();) {
			StateMachine statmach = it.next();
			deleteListenersFromStateMachine(statmach, o);
		}
	}

	public void unregisterTransitionListener(Observer o) {
		transitionListeners.remove(o);

		for (Iterator<StateMachine> it = stateMachines.iterator(); it.hasNext();) {
			StateMachine statmach = it.next();
			deleteListenersFromTransitions(statmach, o);
		}
	}

	/**
	 * For states and transitions being added.
	 */
	@Override
	public void update(Observable observable, Object arg) {

		// Only additions reported by a machine are handled here. Notifications from states and
		// transitions that the manager also observes fall through.
		if (observable instanceof StateMachine) {
			// A state added after the machine was registered gets the manager and all registered
			// state listeners, like states present at registration.
			if (arg instanceof State) {
				((State) arg).addObserver(this);

				// Make sure all listeners are plugged into the State. This probleay shouldn't 
				// be necessary if listeners are only added when they are created e.g. when
				// a display for a new state is created
				addListenersToStates((State) arg, stateListeners);
			}

			// A transition added later gets the manager and all registered transition listeners.
			if (arg instanceof Transition) {
				((Transition) arg).addObserver(this);

				// Make sure all listeners are plugged into the Transition. This probably shouldn't 
				// be necessary if listeners are only added when they are created e.g. when
				// a display for a new transition is created
				addListenersToTransitions((Transition) arg, transitionListeners);
			}
		}
	}

	private void addListenersToTransitions(Transition transition, Set<Observer> set) {
		for (Observer observer : set) {
			transition.addObserver(observer);
		}
	}
	
	private void addListenersToStates(State state, Set<Observer> set) {
		for (Observer observer : set) {
			state.addObserver(observer);
		}
	}
	
	/**
	 * The instance shared through getInstance.
	 */
	private static final StateMachineManager INSTANCE = new StateMachineManager();
	
	public static StateMachineManager getInstance() {
		return INSTANCE;
	}
}
