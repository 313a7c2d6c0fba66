/*
 * Command handler that turns the selected logic node into an AND by delegating to LogicalBinOpAdd
 * with SmLogicalBinOp.LOGICAL_AND.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmLogicalBinOp;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class LogicAndAdd extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// 1 selects the AND operator
		return LogicalBinOpAdd.doAddBinOp(event, SmLogicalBinOp.LOGICAL_AND);
	}

}
