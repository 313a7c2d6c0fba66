/*
 * Command handler that wraps the selected logic node in a NOT. The NOT takes the node's place in
 * its parent; for a selected signal, it takes the place of the signal's logic.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalNot;
import com.fenvavio.redstate.statemachine.SmSignal;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class LogicalNotAdd extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		SmLogical selectedLogical;
		SmLogical parent;
		// Only the first selected element counts; no selection or a non-logic element does
		// nothing.
		StructuredSelection logicalSelection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);

		if (logicalSelection != null) {
			Object o = logicalSelection.getFirstElement();
			if (o instanceof SmLogical) {
				selectedLogical = (SmLogical) o;
			} else {
				return null;
			}
		} else {
			return null;
		}
		parent = selectedLogical.getParent();
		if (parent == null) {// Parent null because this is the top level.
							// replace
			// the logic
			if (selectedLogical instanceof SmSignal) {
				parent = selectedLogical;// setting the parent to the signal
				// so the signal gets replaced.
				selectedLogical = ((SmSignal) selectedLogical).getLogic();
			} else {
				return null;
			}
		}

		// Order matters: the node is replaced first and only then set as the NOT's argument, so A
		// becomes NOT(A); if replaceChild returns false the NOT is dropped.
		SmLogicalNot replacement = new SmLogicalNot();
		if (parent.replaceChild(selectedLogical, replacement)) {
			replacement.setArg(selectedLogical);
		}
		return null;
	}

}
