/*
 * Command handler that deletes the first selected element of a signal tree. A signal removes
 * itself. A logical node or match child is instead swapped, inside its parent, for an empty
 * replacement, so the parent keeps its place for that child.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalMatch;
import com.fenvavio.redstate.statemachine.SmLogicalMatchChild;
import com.fenvavio.redstate.statemachine.SmLogicalNull;
import com.fenvavio.redstate.statemachine.SmSignal;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class signalRemove extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);
		if (selection != null) {
			// Only the first selected element is handled. With several elements selected the rest
			// are left untouched, and a selected element of any other type changes nothing.
			Object selected = selection.getFirstElement();
			if (selected instanceof SmSignal) {
				((SmSignal) selected).selfDestruct();
			}
			else if (selected instanceof SmLogical) {
				// the deleted node is replaced by a null placeholder, leaving a hole in the logical expression
				((SmLogical) selected).getParent().replaceChild(selected, new SmLogicalNull());
			}
			// a match child is replaced by a new empty match child of the same parent
			else if (selected instanceof SmLogicalMatchChild) {
				SmLogicalMatch parent = (SmLogicalMatch) ((SmLogicalMatchChild) selected).getParent();
				parent.replaceChild(selected, new SmLogicalMatchChild(null, parent));
			}
		}
		return null;
	}

}
