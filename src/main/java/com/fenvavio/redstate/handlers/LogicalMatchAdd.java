/*
 * Command handler that replaces the selected logic node, or a selected signal's whole logic, with
 * a new SmLogicalMatch built with both arguments null.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalMatch;
import com.fenvavio.redstate.statemachine.SmSignal;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class LogicalMatchAdd extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		SmLogical selectedLogical = null;
		SmLogical parent = null;
		StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);

		if (selection != null) {
			Object o = selection.getFirstElement();
			// Any other kind of selected element leaves the tree unchanged.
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
							// replace the
			// logic
			if (selectedLogical instanceof SmSignal) {
				parent = selectedLogical;// setting the parent to the signal
				// so the signal gets replaced.
				selectedLogical = ((SmSignal) selectedLogical).getLogic();
			} else {
				return null;
			}
		}

		// The old subtree is discarded rather than attached to the new match node.
		parent.replaceChild(selectedLogical, new SmLogicalMatch(null, null));

		return null;
	}

}
