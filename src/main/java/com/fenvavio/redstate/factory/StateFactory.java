/*
 * Supplies GEF creation requests with a new State from its no-argument constructor, typed as
 * State.class.
 */
package com.fenvavio.redstate.factory;

import com.fenvavio.redstate.statemachine.State;

import org.eclipse.gef.requests.CreationFactory;

public class StateFactory implements CreationFactory {
	public Object getNewObject() {
		return new State();
	}
	public Object getObjectType() {
		return State.class;
	}
}
