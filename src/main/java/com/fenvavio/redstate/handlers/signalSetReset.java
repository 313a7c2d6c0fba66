/*
 * Command handler that records the name of the first selected signal as the machine's reset
 * signal. The name is stored under the setting key "Reset Signal" on the state machine held by
 * StateMachineManager.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class signalSetReset extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);
		if (selection != null) {
			Object selected = selection.getFirstElement();
			// When the first selected element is not a signal, the setting keeps its current
			// value.
			if (selected instanceof SmSignal) {
				StateMachine machine = StateMachineManager.getInstance().getStateMachine();
				machine.putSetting("Reset Signal", ((SmSignal) selected).getName());
			}
		}
		return null;
	}
}
