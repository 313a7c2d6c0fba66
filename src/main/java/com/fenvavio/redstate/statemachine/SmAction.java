package com.fenvavio.redstate.statemachine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * A named action holding an ordered list of elements, linked to transitions. It observes its
 * elements and notifies its own observers when any of them changes.
 */
public class SmAction extends Observable implements IPropertySource, Named, Observer {

	// MODEL

	/** The name of the action */
	private String name;
	
	/** The description of the action */
	private String description;
	
	/** The list of transitions that this action is associated with. */
	private List<Transition> transitions;

	/** This linked list will hold the order of the elements. */ 
	private List<SmActionElement> elements;

	/** This is the state machine being represented * */
	private StateMachine stateMachine;
	
	// PROPERTIES

	/** Action ID */
	private static final String    ACTION_ID    = "crt.fsm.action.name";
	
	/** Property for the id */
	private static final TextPropertyDescriptor NAME_PROPERTY_DESCRIPTOR    = new TextPropertyDescriptor(ACTION_ID, "Name");
	
	/** The description property ID */
	private static final String ACTION_DESC   = "crt.fsm.action.description";
	
	/** Property for the description */
	private static final TextPropertyDescriptor DESC_PROPERTY_DESCRIPTOR = new TextPropertyDescriptor(ACTION_DESC, "Description");
	
	/** the descriptors for these objects. */
	private static final IPropertyDescriptor[] DESCRIPTORS           = {
		NAME_PROPERTY_DESCRIPTOR,
		DESC_PROPERTY_DESCRIPTOR
	};

	static {
		// Marked always incompatible so these properties are hidden when several objects are
		// selected at once.
		NAME_PROPERTY_DESCRIPTOR.setAlwaysIncompatible(true);
		DESC_PROPERTY_DESCRIPTOR.setAlwaysIncompatible(true);
	}

	/**
	 * Basic constructor that just sets the parent.
	 * @param container
	 * 		parent for this generic object
	 */
	public SmAction( StateMachine      container ) {
	    stateMachine = container;
	}
	
	/**
	 * Constructor with a StateMachine, and a name and description.
	 * 
	 * @param container
	 * 		container that is the parent of the action
	 * @param name
	 * 		name of the action
	 * @param description
	 * 		description of the action
	 */
	public SmAction( StateMachine      container,
					 String            name,
					 String            description ) {
	    stateMachine = container;
		setName(name);
		setDescription(description);
	}
	
	/**
	 * This method adds a transition to the action.
	 * @param t
	 * 		transition to add as an association.
	 */
	public void addTransition( Transition t ) {
		getTransitions().add(t);
	}
	
	/**
	 * This method returns the description of this action.  This is for 
	 * properties.  If not set, will return an empty string.
	 * 
	 * @return description of the action.
	 */
	public String getDescription() {
		// A null description becomes an empty string on first read, so the field is never null
		// after that.
		if (description == null) description = "";
		return description;
	}
	
	/**
	 * This method will return a list of action element descriptions in a nice 
	 * neat little text block meant to be used in properties.  If there are no
	 * action-elements it will return "(no actions)"
	 * 
	 * @return description of the elements.
	 */
	public String getActionElDescriptions() {
	    
	    String retVal = "(no actions)";
	    
	    // If there are not elements the return no actions.
	    if (elements == null || elements.isEmpty()) return retVal; 

	    // get a buffer for the return values
	    StringBuffer buffer = new StringBuffer();
	    // Each name is prefixed with a newline and a space, so the text starts with a line break.
	    // Example: elements SET a and CLEAR b give "\n SET a\n CLEAR b".
	    for (SmActionElement el : elements) {
	        buffer.append("\n ");
	        buffer.append(el.getName());
	    }
	    
	    return buffer.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#getEditableValue()
	 */
	public Object getEditableValue() {
		return this;
	}

	/**
	 * This method will get the name of the action.
	 * 
	 * @return Name of the action.
	 * @see Named#getName()
	 */
	public String getName() {
		// A missing name is stored as "(none)" on first read. toString reads the field directly
		// and can still return null.
		if (name == null) name = "(none)";
		return name;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return DESCRIPTORS;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
	 */
	public Object getPropertyValue(Object id) {
		if (ACTION_ID.equals(id)) return getName();
		else if (ACTION_DESC.equals(id)) return getDescription();
		else return null;
	}

	/**
	 * This will return the list of transition related to this action.
	 * 
	 * @return
	 * 		list of transitions related to this action
	 */
	public List<Transition> getTransitions() {
	    if (transitions == null) this.transitions = new ArrayList<Transition>();
		return transitions;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#isPropertySet(java.lang.Object)
	 */
	public boolean isPropertySet(Object id) {
		// Both known properties always count as set.
		if (ACTION_ID.equals(id)) return true;
		else if (ACTION_DESC.equals(id)) return true;
		else return false;
	}
	
	/**
	 * This method will remove the transition from the list of current
	 * transitions.
	 * 
	 * @param t
	 * 		transition to remove
	 */
	public void removeTransition( Transition t ) {
		getTransitions().remove(t);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#resetPropertyValue(java.lang.Object)
	 */
	public void resetPropertyValue(Object id) {
		// Only the description can be reset; the name stays as it is.
		if (ACTION_DESC.equals(id)) {
			setDescription("");
		}
	}

	/**
	 * Deletes everything associated with this action.  DOES NOT DELETE THE
	 * ALIASES, but it will erase these from the other transitions.
	 */
	public void selfDestruct( ) {
		if (transitions != null) {
			// Loops over a copy so that any change setAction(null) makes to this list cannot
			// disturb the loop.
			List<Transition> clone = new ArrayList<Transition>(transitions);
			for (Iterator<Transition> i = clone.iterator(); i.hasNext(); ) {
				i.next().setAction(null);
			}
			transitions.clear();
		}
		// Removes the action from the machine held by StateMachineManager, not from the
		// stateMachine field set at construction.
		StateMachineManager.getInstance().getStateMachine().removeAction(this);
	}
	
	/**
	 * This method will set the description
	 * 
	 * @param description
	 * 		description for the action.
	 */
	public void setDescription( String description ) {
		// Notifies only on a real change. The comparison goes through getDescription, so a null
		// field counts as empty.
		if (!getDescription().equals(description)) {
			this.description = description;
			this.setChanged();
			this.notifyObservers();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fenvavio.redstate.statemachine.Named#setName(java.lang.String)
	 */
	public void setName(String name) {
		
		// Null, empty or unchanged names are ignored, and no observer is notified.
		if (name == null || name.isEmpty() || name.equals(this.name)) return;

		// names must be unique within the state machine
		if (this.stateMachine != null && this.stateMachine.getActionByName(name) != null) return;
		this.name = name;

		this.setChanged();
		// Observers receive the new name as the argument.
		this.notifyObservers(getName());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(java.lang.Object, java.lang.Object)
	 */
	public void setPropertyValue(Object id, Object value) {

		// Values must be Strings. An id that matches neither branch does nothing.
		if (ACTION_ID.equals(id)) setName((String)value);
		if (ACTION_DESC.equals(id)) setDescription((String)value);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name;
	}

	/**
	 * This method will return the list of action-elements for the action.
	 * 
	 * @return
	 * 		list of action-elements for the action
	 */
	public List<SmActionElement> getElements() {
	    if (elements == null) elements = new LinkedList<SmActionElement>();
	    return elements;
	}

	/**
	 * This method will add the action-element to end of the list.
	 * 
	 * @param el
	 * 		operation to add
	 */
	public void addElement( SmActionElement      el ) {
	    // Duplicates are ignored. Observing the element lets its changes reach update and be
	    // passed on.
	    if (getElements().contains(el)) return;
	    getElements().add(el);
	    el.addObserver(this);
	    
	    // because things have changed.
	    this.setChanged();
	    // Observers receive the element list itself as the argument.
	    this.notifyObservers(elements);
	}
	
	/**
	 * This method will remove the action-element from the list.
	 * 
	 * @param el
	 * 		operation to remove
	 */
	public void removeElement( SmActionElement      el ) {
	    if (!getElements().contains(el)) return;
	    getElements().remove(el);
	    // Stops passing on changes from the removed element.
	    el.deleteObserver(this);
	    
	    // because things have changed.
	    this.setChanged();
	    this.notifyObservers(elements);
	}
	
	/**
	 * This method will move the action-element after the targeted
	 * operation.
	 * 
	 * @param el
	 * 		operation to move.
	 * @param target
	 * 		operation where the our el need to follow.
	 */
	public void moveElement( SmActionElement el,
						     SmActionElement target ) {
	    
	    // Rebuilds the list with el taken out and put back right after target. Example: moving A
	    // after C in [A,B,C] gives [B,C,A]. Moving el after itself finds no target and leaves the
	    // list unchanged.
	    List<SmActionElement> newList = new LinkedList<SmActionElement>();
	    boolean el_found = false;
	    boolean target_found = false;
	    
	    // Cycling through to move the one object after the other.
	    for (SmActionElement i : getElements()) {
	        
	        if (i == el) {
	            el_found = true;
	            continue;
	        }
	        
	        if (i == target) {
	            target_found = true;
	            newList.add(target);
	            newList.add(el);
	        }
	        else {
	            newList.add(i);
	        }
	    }
	    
	    // both elements must be in the list for the move to apply
	    if (!el_found || !target_found) return;
	    
	    // The list object is replaced, so a list obtained earlier from getElements keeps the old
	    // order.
	    elements = newList;
	    
	    // because things have changed.
	    this.setChanged();
	    this.notifyObservers(elements);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {
	    // forward any change of an element to our own observers
	    this.setChanged();
	    // Passes no argument, unlike add, remove and move, which pass the element list.
	    this.notifyObservers();
	}
}
