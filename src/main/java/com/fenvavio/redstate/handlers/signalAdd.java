/*
 * Command handler that creates a new signal for the current state machine, names it with the
 * machine's next signal name and adds it; with no machine loaded it does nothing.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class signalAdd extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		String name;
		if (StateMachineManager.getInstance().getStateMachine() == null)
			return null;

		name = StateMachineManager.getInstance().getStateMachine().getNextSignalName();
		// The signal is built with a reference to its machine before being named and added.
		SmSignal signal = new SmSignal(StateMachineManager.getInstance().getStateMachine());
		signal.setName(name);
		StateMachineManager.getInstance().getStateMachine().addSignal(signal);

		return null;
	}

}
