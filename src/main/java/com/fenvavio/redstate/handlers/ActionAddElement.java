/*
 * Appends a new element to the given action, built from the operation, output and value and linked
 * back to that action; a null action is ignored.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmOutput;

import org.eclipse.core.commands.ExecutionEvent;

public class ActionAddElement
{

	public static Object doAddActionElement(ExecutionEvent event, int operation, SmOutput output, String value,
			SmAction action)
	{
		if (action != null) {
			action.addElement(new SmActionElement(operation, output, value, action));
		}
		return null;
	}
}
