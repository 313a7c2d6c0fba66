package com.fenvavio.redstate.statemachine;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.Assert;

/**
 * One step of an action: an operation on an output, with an optional value. It observes its output
 * so that changes to the output reach update.
 */
public class SmActionElement extends Observable implements Observer {

	/**
	 * Operation codes. NULL_ACT is the empty element left behind when arguments are rejected.
	 */
	public static final int NULL_ACT           = -1,
							SET                = 1,
							CLEAR              = 0,
							CALL               = 2,
							SET_VARIABLE       = 3,
							CAPTURE            = 4,
							TOGGLE             = 5;
	
	// MODEL
	
    /** The id for the operation that is to be performed. */
    private int      operation;
    
    /** The associated output */
    private SmOutput output;
    
    /** a literal value or a name of a variable that takes its place */
    private String   value;
    
    /** the parent of this element */
    private SmAction parent;

	/**
	 * This constructor initializes the ActionElement with the given values in 
	 * operation a value. Note: not all selections have values.
	 * 
	 * @param operation
	 * 		operation to preform on the output
	 * @param output
	 * 		output that is being affected
	 * @param value
	 * 		a literal or variable name to assign to the output.
	 * @param parent
	 * 		the action this element belongs to
	 */
    public SmActionElement( int operation, SmOutput output, String value, SmAction parent ) {
		// The parent is set first. Invalid arguments leave a NULL_ACT element rather than failing
		// the constructor. An unknown operation code throws IllegalArgumentException.
		this.setParent(parent);
		if (!this.setActionElement(operation, output, value)) return;
	}
    
	/**
	 * This method will set the action-element to the given values.  The input
	 * will be validated by an internal method.
	 * 
	 * @param operation
	 * 		operation to preform on the output
	 * @param output
	 * 		output that is being affected
	 * @param value
	 * 		a literal or variable name to assign to the output.
	 * @return
	 * 		true if set, else false.
	 */
	public boolean setActionElement( int      operation,
			 						 SmOutput output,
			 						 String   value		) {
		
		/* This input needs to be validated. */
		if (!this.isCompatable(operation, output, value)) {
			// Rejected input clears all three fields and detaches from the old output, but
			// observers are not notified.
			this.operation = NULL_ACT;
			this.setOutput(null);
			this.value     = null;
			
			return false;
		}
		
		/* Arguments are valid so now we set them to mirror the arguments */
		this.operation = operation;
		this.setOutput(output);
		this.value     = value;
		// Notifies only after all three fields are set, so observers see a consistent element.
		this.changed();
		
		return true;
	}
	
	/**
	 * This method is used to set the output. It will also make sure that the 
	 * link is between the SmOutput and the action element it is self. It also
	 * handles the case where the output needs to be reset to null.
	 * @param output
	 * 		output to be assigned
	 */
	private void setOutput( SmOutput output ) {
		
		// Identity check: setting the same output again leaves observer registration alone.
		if (this.output == output) return; // nothing changed
		
		// Removing the set 
		if (this.output != null) this.output.deleteObserver(this);
		
		// Setting the new world order
		this.output = output;
		// Marks the change but does not notify; the caller decides when to notify.
		if (this.output != null) this.output.addObserver(this);
		this.setChanged();
	}
	
	/**
	 * This notifies all observers of the change and is meant to be called
	 * from local set methods.
	 */
	private void changed() {
		// because things have changed.
		this.setChanged();
		this.notifyObservers();
	}
	
	/**
	 * This method is used to verify that the arguments are valid for this 
	 * action element.  It will dispatch the call based on the operation that
	 * was passed in and it will make sure that the output meets the 
	 * prerequisites for this type of call.
	 * 
	 * @param operation
	 * 		operation to be performed
	 * @param output
	 * 		output to be affected (can be null for unary operations)
	 * @param value
	 * 		value to set to the output, can be null is a non literal.
	 * @return
	 * 		true if the values are compatible, else false.
	 */
	private boolean isCompatable( int operation, SmOutput output, String value) {
		
		// Rules: NULL_ACT takes no output and no value. SET, CLEAR and TOGGLE need an output of
		// type VAR_BOOLEAN and no value. CALL needs type FUNCTION and CAPTURE type CAPTURE, both
		// without a value. SET_VARIABLE needs type VARIABLE and a value.
		switch (operation) {
		
			// These all compatible only if there is not an output or value.
			case NULL_ACT: 
			    if (output != null || value != null) return false;
			break;
		
			// These require the output to exist, and output type VAR_BOOLEAN
			case CLEAR:
			case SET:
			case TOGGLE:
				if (output == null || value != null || output.getType() != SmIO.VAR_BOOLEAN)
					return false;
			break;
			
			case CALL:
				if (output == null || output.getType() != SmIO.FUNCTION || value != null)
					return false;
			break;
			
			case SET_VARIABLE:
				if (output == null || output.getType() != SmIO.VARIABLE || value == null)
					return false;
			break;
			
			case CAPTURE:
				if (output == null || output.getType() != SmIO.CAPTURE || value != null)
					return false;
			break;
			
			// These will be caught.
			default:
				// Assert.isLegal(false) throws IllegalArgumentException, so the return below is
				// never reached.
				Assert.isLegal(false, "Unknown operation passed to SmActionElement.");
				return false;
		}
		
		return true;
	}
	
	/**
	 * This method will get the name of the control that this action-element is 
	 * to effect.
	 * 
	 * @return
	 * 	name of the control that the action-element is to effect.
	 */
	public String getName() {
		switch (operation) {
			case NULL_ACT: return "(none)";
			case SET: return "SET " + output.getName();
			case CLEAR: return "CLEAR " + output.getName();
			case CALL: return "CALL " + output.getName();
			case SET_VARIABLE: return "SET " + output.getName() + " to " + value;
			// CAPTURE shows the output's source as well as the output.
			case CAPTURE: return "CAPTURE " + output.getSource() + " into " + output.getName();
			case TOGGLE: return "TOGGLE " + output.getName();
		
			default :
				Assert.isLegal(false, "Unknown operation passed to SmActionElement.");
				return null;
		}
	}
	
	/**
	 * This method will return the name of the operation.
	 * 
	 * @return
	 * 		name of the operation
	 */
	public String getOperationName( ) {
		switch (operation) {
			case NULL_ACT: return "(none)";
			case SET: return "SET";
			case CLEAR: return "CLEAR";
			case CALL: return "CALL";
			// SET_VARIABLE also reports SET; use getOperation to tell it from plain SET.
			case SET_VARIABLE: return "SET"; 
			case CAPTURE: return "CAPTURE"; 
			case TOGGLE: return "TOGGLE";
			default :
				Assert.isLegal(false, "Unknown operation passed to SmActionElement.");
				return null;
		}
	}

	
	
	/**
	 * This will set the action-element's parent.
	 * @param parent
	 * 		the action-element's parent
	 */
	public void setParent( SmAction      parent ) {
	    this.parent = parent;
	}
	
	/**
	 * This will get the parent of this element
	 * @return
	 * 		parent object, if it is not valid, may be null.
	 */
	public SmAction getParent() {
	    return this.parent;
	}
	
	/**
	 * This will get the operation that the action-element is to preform on 
	 * the output.
	 * 
	 * @return
	 * 		operation to be performed.
	 */
	public int getOperation() {
		return operation;
	}

	/**
	 * This will get the output of the action-element
	 * @return
	 * 		output affected
	 */
	public SmOutput getOutput() {
		return output;
	}

	/**
	 * This will get the value of the action-element.  If this is not a set-
	 * variable it may not have any affect.
	 * 
	 * @return
	 * 		value of the output
	 */
	public String getValue() {
		return value;
	}

	/**
	 * This will set the value of the action-element.
	 * @param value
	 * 		new value of the element.
	 */
	public void setValue( String      value ) {
	    // Notifies even when the value is unchanged.
	    this.value = value;
	    this.setChanged();
	    this.notifyObservers();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {
	    
	    // An SmIO reporting MESS_BEING_DELETED removes this element from its parent;
	    // any other notification is forwarded.
	    if ( o instanceof SmIO && arg instanceof Integer &&
	         ((Integer)arg).intValue() == SmIO.MESS_BEING_DELETED) 
	    {
	        // Needs a parent. Removal also makes the parent stop observing this element.
	        getParent().removeElement(this); // remove itself from the list.
	    }
	    else 
	    {
	        this.changed(); // forward message and validate
	    }
	}
}
