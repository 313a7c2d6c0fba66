/*
 * Answers Eclipse expression property tests from the state machine type of the active GraphEditor.
 * The workbench window, active page and active editor are each checked in turn. Without an active
 * GraphEditor the type stays null, and every property then tests false.
 */
package com.fenvavio.redstate.propertytester;

import com.fenvavio.redstate.GraphEditor;
import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.SmSpecification.SmSpecification;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class stateMachineTypeTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,Object expectedValue) 
	{
		SmSpecification spec = null;
		{
			IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (win != null)
			{
				IWorkbenchPage page = win.getActivePage();
				if (page != null)
				{
					IEditorPart editor = page.getActiveEditor();
					if (editor instanceof GraphEditor)
					{
						spec = ((GraphEditor)editor).getStateMachineType();
					}
				}
			}
		}
		
		// The two type properties are plain instanceof checks on the type, so a null type answers
		// false.
		if ("isSmSoftware".equals(property))
		{
			return spec instanceof SmSoftware;
		}
		else if ("isSmSCT".equals(property))
		{
			return spec instanceof SmSCTv1;
		}
		else if ("canAddBinOp".equals(property))
		{
			// canAddBinOp passes the receiver under test to the type; unknown property names are
			// logged and answer false.
			if (spec == null) return false;
			return spec.canAddBinOp(receiver);
		}
		else
		{
			RedStateLog.logError("Asking for unknown property to test in state machine type tester.", null);
		}
		
		return false;
	}
}
