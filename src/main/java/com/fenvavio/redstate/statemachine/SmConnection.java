package com.fenvavio.redstate.statemachine;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Links two SmNodes and, optionally, a Transition. It observes that transition and notifies its
 * own observers only for bounds and bendpoint changes.
 */
public class SmConnection extends Observable implements Observer {
	
	/** Link to source and target objects. */
	private SmNode         source, target;

	/** The associated transition. */
	private Transition     transition;
    
    /**
     * Connection model
     */
    public SmConnection()
	{
    	// Without a transition nothing is observed until setTransition is called.
    	this.transition = null;
    }

	public SmConnection( Transition      transition )
	{
		this.transition = transition;
		if (this.transition != null) this.transition.addObserver(this);
	}
	
	/**
	 * Sets the source and notifies the part
	 * @param source
	 * 		the start 
	 */
	public void setSource( SmNode source ) {
		this.source = source;
		this.setChanged();
		this.notifyObservers();
	}

	/**
	 * This will get the source of this connection
	 * @return
	 * 		source of this node
	 */
	public SmNode getSource()
	{
		return source;
	}

	/**
	 * Set the target  and notifies the part
	 * @param target
	 * 		the new target for the connection
	 */
	public void setTarget( SmNode target )
	{
        this.target = target;
        this.setChanged();
		this.notifyObservers();
	}

	/**
	 * Get the target for this connection
	 * @return
	 * 		target for this connection
	 */
	public SmNode getTarget()
	{
		return target;
	}

	/**
	 * Sets the transition
	 * @param transition
	 * 		the transition this connection represents
	 */
	public void setTransition(Transition transition) {
		// Moves the observer registration from the old transition to the new one, and does not
		// notify observers.
		if (this.transition != null) this.transition.deleteObserver(this);
		this.transition = transition;
		if (this.transition != null) this.transition.addObserver(this);
	}
	
	/**
	 * Gets the transition associated with this connection.  This would be the
	 * case where the transition is the source or the target.
	 * @return
	 * 		transition
	 */
	public Transition getTransition() {
	    // An explicit transition comes first. Otherwise a Transition at the source end is used,
	    // then one at the target end, else null.
	    if (transition != null) return transition;
	    if (source instanceof Transition) return (Transition)source;
	    if (target instanceof Transition) return (Transition)target;
	    return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {
		if (o == transition) {
			// Only Rectangle bounds or the "bendpoint" marker from the transition are passed on;
			// other changes are ignored.
			if (arg instanceof Rectangle || "bendpoint".equals(arg)) {
				this.setChanged();
				this.notifyObservers();
			}
		}
	}
}
