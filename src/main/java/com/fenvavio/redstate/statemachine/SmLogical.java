package com.fenvavio.redstate.statemachine;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.ui.IMemento;

/**
 * Node of a condition tree. Each node is observed by its parent, so a change anywhere is reported
 * up to the root.
 */
public abstract class SmLogical extends Observable implements Observer, SmIFamily {
	
	// fields for saving and loading
	static final String TAG_NAME 				= "SML_NAME";
	static final String TAG_DESC 				= "SML_DESC";
	static final String TAG_TYPE 				= "SML_TYPE";
	static final String TAG_ARG1				= "SML_ARG1";
	static final String TAG_ARG2 				= "SML_ARG2";
	static final String TAG_SUPER_TYPE 			= "SmLogical";
	
	public final static String ID = TAG_SUPER_TYPE;
	
	private SmLogical parent;

	public Boolean isTrue() {
	  return false;
	}
	
	public String getName() {
		return null;
	}
	
	/**
	 * Returns the description of the SmLogical, if it is a container for other SmLogicals
	 * the description will be calculated from the preceedings subtree. This is the general
	 * description, safe description returns the version suitable for use in the state machine,
	 * i.e. with names replaced with safe names
	 * 
	 * @return description
	 */
	public String getDescription() {
		return null;
	}
	
	/**
	 * Returns a description of the condition suitable for the state machines
	 * 
	 * @return
	 */
	public String getSafeDescription(String prefix) {
	  return null;
	}
	
	/**
	 * return an array of children, empty unless overridden
	 */
	@Override
	public Object[] getChildren() {
		return new SmLogical[0];
	}
	
	public SmLogical getParent() {
		return parent;
	}

	/**
	 * Moves the observer registration from the old parent to the new one, so a node notifies only
	 * its current parent.
	 */
	public void setParent(SmLogical parent) {
		if (this.parent != null) {
			deleteObserver(this.parent);
		}
		if (parent != null) {
			addObserver(parent);
		}
		this.parent = parent;
	}
	
	// can return true if we managed to find a match and replace it.
	public boolean replaceChild(Object search, Object replace) {
		return false;
	}
	
	/**
	 * save the SmLogical. All classes extending SmLogical should
	 * create their child memento.
	 */
	public IMemento save(IMemento memento, String tag) {
		return null;
	}
	
	
	
	/**
	 * load the SmLogical this should be the only
	 * place where loading of SmLogial's happens
	 * it is strongly recommended that classes
	 * extending SmLogical should have a factory method like
	 * the load
	 */
	public boolean load(IMemento memento, SmLogical newParent, StateMachine stateMachine) {
		return false;
	}
	
	/**
	 * Notifies with no argument, so parents take the relay branch of update.
	 */
	public void changed() {
		setChanged();
		notifyObservers();
	}
	
	/**
	 * A node whose observed SmIO is being deleted removes itself from the tree. Every other
	 * notification is passed upward.
	 */
	@Override
	public void update(Observable observable, Object arg) {
		// If we are a child and we are updated that we will check if our
		// notification is that we are being deleted, if so, then we will
		// manipulate out parent data to remove the object.
		if((observable instanceof SmIO) && (arg instanceof Integer) && (((Integer)arg) == SmIO.MESS_BEING_DELETED)) {
			// The node is swapped for an SmLogicalNull through the parent's replaceChild. A node
			// with no parent is in no tree, so there is nothing to swap.
			if (getParent() != null)
				getParent().replaceChild(this, new SmLogicalNull());
		} else {
			// just relay the message
			setChanged();
			notifyObservers();
		}
	}

}
