/*
 * Sets the given level as the type of the first selected element when it is an SmLogicalBool; any
 * other selection, or none, is left alone.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmLogicalBool;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class LogicalSetBoolLevel
{

	public static Object doSetLevel(ExecutionEvent event, int level)
	{
		StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);
		if (selection != null) {
			Object o = selection.getFirstElement();
			if (o instanceof SmLogicalBool) {
				((SmLogicalBool) o).setType(level);
			}
		}
		return null;

	}

}
