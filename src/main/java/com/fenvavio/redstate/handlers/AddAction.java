/*
 * Command handler that creates a new action in the current state machine, names it with the
 * machine's next action name and registers it; with no machine loaded it does nothing.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class AddAction extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		String name;
		if (StateMachineManager.getInstance().getStateMachine() == null)
			return null;

		name = StateMachineManager.getInstance().getStateMachine().getNextActionName();
		// The action is built with a reference to its machine, then named, then added.
		SmAction action = new SmAction(StateMachineManager.getInstance().getStateMachine());
		action.setName(name);
		StateMachineManager.getInstance().getStateMachine().addAction(action);

		return null;
	}

}
