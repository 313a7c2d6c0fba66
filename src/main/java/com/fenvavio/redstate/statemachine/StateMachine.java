/*
 * Keeps a state-machine model (states, actions, signals, inputs, outputs and a string settings
 * map) and is both Observable and Observer. Each add method ignores null, unnamed or duplicate
 * elements, appends the rest, subscribes the machine to them, marks it dirty and notifies the
 * machine's observers with the added element. Edits that children later report through update are
 * relayed the same way, so observers of the machine see any child change. Transitions are not
 * stored on their own: getTransitions rebuilds them from each state's source transitions on every
 * call. An optional SmSpecification is asked to check states as they are added or removed.
 */
package com.fenvavio.redstate.statemachine;

import com.fenvavio.redstate.SmSpecification.SmSpecification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class StateMachine extends Observable implements Observer{
	/**
	 * These lists are created lazily by their getters, so code should go through the getters,
	 * since a field may still be null.
	 */
	private List<State> states;
	private List<SmAction> actions;
	private List<SmSignal> signals;
	/**
	 * Scratch list that getTransitions clears and refills on every call, so a list returned
	 * earlier changes on the next call.
	 */
	private List<Transition> transitions;
	private List<SmInput> inputs;
	private List<SmOutput> outputs;
	/**
	 * Keys into the settings map, read with getSetting and written with putSetting; removeState
	 * clears the initial-state entry and removeSignal clears the reset-signal entry when they name
	 * the removed item.
	 */
	public static final String SETTING_IS_MEALY="isMealy";
	public static final String SETTING_CLOCK="clock";
	public static final String SETTING_INITIAL_STATE = "Initial State";
	public static final String SETTING_RESET_SIGNAL = "Reset Signal";
	public static final String SETTING_ACTION_HEADER = "Action Header";
	public static final String SETTING_ACTION_C_FILE = "Action C file";
	public static final String SETTING_DISPATCH_FUNCTION = "Dispatch Function";
	public static final String SETTING_MAIN_FILE = "Main output file";
	public static final String SETTING_HEADER_FILE = "Main Header file";
	public static final String SETTING_SM_NAME = "Name";
	public static final String SETTING_PREFIX = "Prefix";
	public static final String SETTING_TARGET = "Target";

	public static final int CHANGED_ADDED_STATE = 0;
	
	// x position past which new constraints wrap to the next row
	private static int MAX_X = 800;
	
	/**
	 * Handed out and then advanced by getNextTransitionIndex, and reset to the transition count by
	 * sortTransitions.
	 */
	private int nextTransitionIndex;
	private SmSpecification spec;
	private boolean isMealy;

	private Map<String,String> settings  = new HashMap<String,String>();
	/**
	 * Set by every mutating call and by relayed child changes; only clearDirty resets it.
	 */
	private boolean isDirty;

	

	/**
	 * Seeds the name key so getSetting(SETTING_SM_NAME) does not return null on a new machine.
	 */
	public StateMachine (){
		settings.put(SETTING_SM_NAME,"");
	
	}
	
	/**
	 * The duplicate test is an exact name match through getActionByName; a rejected action is
	 * dropped silently and gets no observer.
	 */
	public void addAction(SmAction action){
		if (action==null) return;
		if (action.getName()==null) return;
		if (getActionByName(action.getName())!=null) return;
		getActions().add(action);
		action.addObserver(this);
		setChanged();
		setDirty(true);
		notifyObservers(action);
	}
	
	public void addInput(SmInput input){
		if (input==null) return;
		if (input.getName()==null) return;
		if (getInputByName(input.getName())!=null) return;
		getInputs().add(input);
		input.addObserver(this);
		setChanged();
		setDirty(true);
		notifyObservers(input);
	}
	/**
	 * Removes nothing when isReadOnly(15) is true or when the IO is not in the list that matches
	 * its type. It unsubscribes before selfDestruct so that notifications from the destroyed IO no
	 * longer reach update, and unlike the add methods it notifies with no argument.
	 */
	public void removeIO(SmIO io){
		if (io==null) return;
		if (io.isReadOnly(15)) return;
		if (io instanceof SmInput&&getInputs().contains(io)){
			getInputs().remove(io);
			io.deleteObserver(this);
			io.selfDestruct();
			setDirty(true);
			setChanged();
			notifyObservers();
		} else if (io instanceof SmOutput&&getOutputs().contains(io)){
			getOutputs().remove(io);
			io.deleteObserver(this);
			io.selfDestruct();
			setDirty(true);
			setChanged();
			notifyObservers();
		}
	}
	
	public void addOutput(SmOutput output){
		if (output==null) return;
		if (output.getName()==null) return;
		if (getOutputByName(output.getName())!=null) return;
		getOutputs().add(output);
		output.addObserver(this);
		setChanged();
		setDirty(true);
		notifyObservers(output);
	}
	
	/**
	 * Dispatches on the runtime type, testing SmOutput first; null or any other type is ignored.
	 */
	public void addIO(SmIO io) {
		if (io instanceof SmOutput)
			addOutput((SmOutput)io);
		else if (io instanceof SmInput)
			addInput((SmInput)io);		
	}

	public void addSignal(SmSignal signal){
		if (signal==null) return;
		if (signal.getName()==null) return;
		if (getSignalByName(signal.getName())!=null) return;
		getSignals().add(signal);
		signal.addObserver(this);
		setChanged();
		setDirty(true);
		notifyObservers(signal);
	}

	/**
	 * Duplicates are detected by safe name, not display name. A state with no constraint gets a
	 * 65x35 box that starts at (10,10) and is then moved clear of existing shapes.
	 */
	public void addState(State state){
		if (state==null) return;
		if (state.getName()==null) return;
		if (getStateBySafeName(state.getSafeName())!=null) return;
		if (state.getConstraint()==null){
			Dimension de = new Dimension(65,35);
			Point po = new Point(10,10);
			state.setConstraint(chooseNewConstraint(new Rectangle(po.x,po.y, de.width, de.height)));
		}
		// The state is added to the list and given this machine as parent before the specification
		// check runs.
		getStates().add(state);
		state.setParent(this);
		state.addObserver(this);
		if (getSpec()!=null) getSpec().check(state,SmNode.CHANGED_ADDED_TO_SM);
		setChanged();
		setDirty(true);
		notifyObservers(state);
	}
	
	
	
	/**
	 * Mutates and returns the rectangle passed in. While it overlaps any state or transition
	 * constraint, it moves right by three widths, and once x passes MAX_X it wraps to x=10, three
	 * heights lower. Example: a 65x35 box at (10,10) that keeps colliding visits x=205, 400, 595
	 * and 790, and then moves to (10,115), because 985 exceeds 800.
	 */
	protected Rectangle chooseNewConstraint(Rectangle rectangle){
		boolean DONE=false;
		boolean safe=true;
		List<State> states=getStates();
		List<Transition> trans = getTransitions();
		// With no states or transitions there is nothing to collide with, so the rectangle is
		// returned unchanged.
		if(states.size()+trans.size()>0){
			//first check for colliding constraints
			while (!DONE){
				safe=true;
				for(State ns:states){
					if(ns.getConstraint()!=null){
						if(ns.getConstraint().intersects(rectangle)){
							safe=false;
							break;
						}
					}
				}
				//go through transitions
				for (Transition t:trans){
					if(t.getConstraint()!=null){
						if (t.getConstraint().intersects(rectangle)){
							safe=false;
							break;
						}
					}
				}
				if (safe){
					DONE=true;
				}
				else{
					//scoot it over some more
					rectangle.performTranslate(3*rectangle.width, 0);
					if(rectangle.x>MAX_X){
						rectangle.x=10;
						rectangle.y += 3*rectangle.height;
					}
				}
			}
		}
		return rectangle;
	}

	
	public void clearDirty() {
		isDirty=false;
		
	}

	/**
	 * Linear scan that returns the first exact match; a null name yields null.
	 */
	public SmAction getActionByName(String name){
		if (name==null) return null;

		for (int i=0; i< getActions().size(); i++){ // For all actions in machine
				if(name.equals(getActions().get(i).getName())){
					return getActions().get(i);
			}
		}
		return null;
	}
	
	public List<SmAction> getActions(){
		if (actions==null){
			actions=new ArrayList<SmAction>();
		}
		return actions;
	}
	
	public SmInput getInputByName(String name){
		if (name==null) return null;
		for (int i=0; i< getInputs().size(); i++){ // For all inputs in machine
				if(name.equals(getInputs().get(i).getName())){
					return getInputs().get(i);
			}
		}
		return null;
	}
	
	public SmInput getInputBySafeName(String safeName) {
		if (safeName==null) return null;
		for (int i=0; i< getInputs().size(); i++){ // For all inputs in machine
				if(safeName.equals(getInputs().get(i).getSafeName())){
					return getInputs().get(i);
			}
		}
		return null;
	}
	
	public List<SmInput> getInputs(){
		if (inputs==null){
			inputs=new ArrayList<SmInput>();
		}
		return inputs;
	}
	
	/**
	 * Names come back in the order of the inputs list, and the array is empty when no input has
	 * the type.
	 */
	public String[] getInputNamesOfType(int type){
		List<String> result=new ArrayList<String>();
		for (SmInput i:getInputs()){
			if (i.getType()==type){
				result.add(i.getName());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Returns the smallest unused "action i" counting from 1; with "action 1" and "action 3"
	 * present it returns "action 2". The scan ends because the list is finite.
	 */
	public String getNextActionName(){
		for (int i = 1; ; i++){
			String tempsname="action "+i;
			if (getActionByName(tempsname)==null) return tempsname;
		}
	}
	
	public String getNextInputName(){
		for (int i = 1; ; i++){
			String tempsname="input "+i;
			if (getInputByName(tempsname)==null) return tempsname;
		}
	}

	public String getNextOutputName(){
		for (int i = 1; ; i++){
			String tempsname="output "+i;
			if (getOutputByName(tempsname)==null) return tempsname;
		}
	}
	public String getNextSignalName(){
		for (int i = 1; ; i++){
			String tempsname="signal "+i;
			if (getSignalByName(tempsname)==null) return tempsname;
		}
	}
	/**
	 * Tests uniqueness by display name, while addState rejects duplicates by safe name.
	 */
	public String getNextStateName(){
		for (int i = 1; ; i++){
			String tempsname="state "+i;
			if (getStateByName(tempsname)==null) return tempsname;
		}
	}

	/**
	 * Post-increment: returns the current value (0 on a new machine) and then advances it.
	 */
	public int getNextTransitionIndex(){
		return nextTransitionIndex++;
	}
	
	public SmOutput getOutputByName(String name){
		if (name==null) return null;
		for (int i=0; i< getOutputs().size(); i++){ // For all outputs in machine
				if(name.equals(getOutputs().get(i).getName())){
					return getOutputs().get(i);
			}
		}
		return null;
	}
	
	public SmOutput getOutputBySafeName(String safeName) {
		if (safeName==null) return null;
		for (int i=0; i< getOutputs().size(); i++){ // For all outputs in machine
				if(safeName.equals(getOutputs().get(i).getSafeName())){
					return getOutputs().get(i);
			}
		}
		return null;
	}
	
	public List<SmOutput> getOutputs() {
		if (outputs==null){
			outputs=new ArrayList<SmOutput>();
		}
		return outputs;
	}

	public String getSetting(String setting) {
		return settings.get(setting);
	}
	
	/**
	 * Live map: putting into it directly skips the dirty flag and the notification that putSetting
	 * performs.
	 */
	public Map<String,String> getSettings(){
		return settings;
	}

	public SmSignal getSignalByName(String name){
		if (name==null) return null;
		for (int i=0; i< getSignals().size(); i++){ // For all signals in machine
				if(name.equals(getSignals().get(i).getName())){
					return getSignals().get(i);
			}
		}
		return null;
	}

	

	public List<SmSignal> getSignals() {
		if (signals==null){
			signals=new ArrayList<SmSignal>();
		}
		return signals;
	}

	

	public SmSpecification getSpec() {
		return spec;
	}


	public State getStateByName(String name){
		if (name==null) return null;

		for (int i=0; i< getStates().size(); i++){ // For all states in machine
				if(name.equals(getStates().get(i).getName())){
					return getStates().get(i);
			}
		}
		return null;
	}
	public State getStateBySafeName(String safeName){
		for (int i=0; i< getStates().size(); i++){ // For all states in machine
				if(safeName.equals(getStates().get(i).getSafeName())){
					return getStates().get(i);
			}
		}
		return null;
	}

	public List<State> getStates(){

		if (states== null){
				states=new ArrayList<State>();
		}
		return states;
	}
	/**
	 * Each call rebuilds the list in state order from every state's source transitions.
	 */
	public List<Transition> getTransitions(){
		if (transitions == null){
			transitions=new ArrayList<Transition>();
		}
		transitions.clear();
		for (State s:getStates()){
			transitions.addAll(s.getSourceTransitions());
		}
		return transitions;
	}


	public boolean isDirty() {
		return isDirty;
	}

	public boolean isMealy() {
		return isMealy;
	}
	
	/**
	 * Observers receive the whole settings map as the notification argument.
	 */
	public void putSetting(String name, String value){
		settings.put(name, value);
		setDirty(true);
		setChanged();
		notifyObservers(settings);
	}
	
	/**
	 * Marks dirty and notifies even when the action was not in the list.
	 */
	public void removeAction(SmAction action){
		getActions().remove(action);
		setDirty(true);
		setChanged();
		notifyObservers(action);
	}

	public void removeSignal(SmSignal signal) {
		if (signal==null) return;
		// Clearing the reset-signal setting goes through putSetting, so observers receive one
		// notification for the setting and another for the removal.
		if ((getSetting(SETTING_RESET_SIGNAL)!=null)&&getSetting(SETTING_RESET_SIGNAL).equals(signal.getName())){
			putSetting(SETTING_RESET_SIGNAL, "");
		}
		getSignals().remove(signal);
		setDirty(true);
		setChanged();
		notifyObservers(signal);
	}

	/**
	 * The initial-state setting is compared by display name and cleared before removal; the
	 * specification is checked after the state has left the list.
	 */
	public void removeState(State state){
		if (state==null) return;

		String initState=getSetting(SETTING_INITIAL_STATE);
		if ((initState!=null)&&initState.equals(state.getName())){
			putSetting(SETTING_INITIAL_STATE, "");
		}
		getStates().remove(state);
		
		if (getSpec()!=null) getSpec().check(state,SmNode.CHANGED_REMOVED_FROM_SM);
		setDirty(true);
		setChanged();
		notifyObservers();
	}


	private void setDirty(boolean b) {
		isDirty=b;
		
	}

	/**
	 * Acts only on a real change, so setting the same value again neither dirties nor notifies.
	 */
	public void setMealy(boolean isMealy){
		if (this.isMealy != isMealy){
			this.isMealy=isMealy;
			setDirty(true);
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Replaces the list reference outright, without subscribing to the new outputs, marking dirty
	 * or notifying.
	 */
	public void setOutputs(List<SmOutput> outputs) {
		this.outputs = outputs;
	}

	public void setSpec(SmSpecification spec) {
		this.spec = spec;
	}

	/**
	 * Iterates the live entries of the settings map.
	 */
	public Iterator<Map.Entry<String,String>> settingsIterator(){
		return settings.entrySet().iterator();
	}

	/**
	 * Sorts by the natural order of Transition and stamps sort indexes 0 to n-1, then sets the
	 * next index to n; with three transitions they get 0, 1 and 2, and the next index is 3. The
	 * sorted order stays only on the sort indexes, because the next getTransitions call rebuilds
	 * the list in state order.
	 */
	public void sortTransitions() {
		List<Transition> transList = getTransitions();
		Collections.sort(transList);
		int ndx=0;
		for (Transition t:transList){
			t.setSortIndex(ndx++);
		}
		this.nextTransitionIndex = transList.size();
		
	}
	
	/**
	 * Relays child changes to the machine's observers and marks the machine dirty. For a State,
	 * only Rectangle, String or Transition arguments are relayed, and a Transition is passed on as
	 * the argument. For actions and signals, only String or null arguments are relayed.
	 * Transitions and inputs/outputs are relayed whatever the argument.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof State){
			if (arg instanceof Rectangle){ //updated constraints
				setDirty(true);
				setChanged();
				notifyObservers();
			}
			if (arg instanceof String){ //updated names
				setDirty(true);
				setChanged();
				notifyObservers();
			}
			if (arg instanceof Transition){ //have added or removed a source transition
				setDirty(true);
				setChanged();
				notifyObservers(arg);
			}
			
		}
		if (o instanceof SmAction){
			if (arg instanceof String){ //updated names
				setDirty(true);
				setChanged();
				notifyObservers();
			}
			if (arg==null){
				setDirty(true);
				setChanged();
				notifyObservers();
			}
			
		}
		if (o instanceof SmSignal){
			if (arg instanceof String){ //updated names
				setDirty(true);
				setChanged();
				notifyObservers();
				
			}
			if (arg==null){
				setDirty(true);
				setChanged();
				notifyObservers();
				
			}
		}
		if (o instanceof Transition){
			setDirty(true);
			setChanged();
			notifyObservers();
			
		}
		if (o instanceof SmIO){
			setDirty(true);
			setChanged();
			notifyObservers();
			
		}
	}

	
	
	/**
	 * Hands the machine itself and the code to the specification, if one is set.
	 */
	protected void selfCheck(int code){
		if (getSpec()!=null) getSpec().check(this,code);
	}
	
	
	
}
