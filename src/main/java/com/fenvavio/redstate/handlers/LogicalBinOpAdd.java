/*
 * Replaces the selected logic node with a new binary operator of the given type and keeps the old
 * node's operands.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalBinOp;
import com.fenvavio.redstate.statemachine.SmSignal;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class LogicalBinOpAdd
{

	public static Object doAddBinOp(ExecutionEvent event, int type)
	{
		SmLogical selectedLogical;
		SmLogical parent;
		// Only the first selected element is used; no selection or a non-logic element does
		// nothing.
		StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);

		if (selection != null) {
			Object o = selection.getFirstElement();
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
							// replace the logic
			if (selectedLogical instanceof SmSignal) {
				parent = selectedLogical;// setting the parent to the signal
				// so the signal gets replaced.
				selectedLogical = ((SmSignal) selectedLogical).getLogic();
			} else {
				return null;
			}
		}

		SmLogicalBinOp replacement = new SmLogicalBinOp(type);
		// Operands are moved only if the replacement took place; otherwise the new operator is
		// dropped.
		if (parent.replaceChild(selectedLogical, replacement)) {
			// An existing binary operator hands over both children, so selecting AND(a, b) and
			// choosing OR gives OR(a, b); any other node becomes the left operand.
			if (selectedLogical instanceof SmLogicalBinOp) {
				SmLogical[] children = ((SmLogicalBinOp) selectedLogical).getChildren();
				replacement.setLHS(children[0]);
				replacement.setRHS(children[1]);
			} else {
				replacement.setLHS(selectedLogical);
			}
		}

		return null;

	}

}
