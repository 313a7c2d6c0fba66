/*
 * Command handler that deletes the first selected transition by telling it to remove itself. An
 * empty selection or any other selected element leaves the model unchanged.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class transitionRemove extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);
		if (selection != null) {
			// Only the first element is considered, so a multi-selection removes just one
			// transition.
			Object selected = selection.getFirstElement();
			if (selected instanceof Transition) {
				((Transition) selected).selfDestruct();
			}
		}
		return null;
	}

}
