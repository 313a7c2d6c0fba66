/*
 * Supplies GEF creation requests with a new Transition whose first four constructor arguments are
 * null and which is bound to the state machine the StateMachineManager singleton currently holds.
 */
package com.fenvavio.redstate.factory;

import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.requests.CreationFactory;

public class TransitionFactory implements CreationFactory {
	public Object getNewObject() {
		return new Transition(null, null, null, null, StateMachineManager
				.getInstance().getStateMachine());
	}

	public Object getObjectType() {
		return Transition.class;
	}
}
