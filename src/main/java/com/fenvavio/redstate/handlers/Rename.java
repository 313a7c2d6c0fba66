/*
 * Command handler that, when the active part is an SmView, starts in-place editing of the first
 * selected row of that view's table in the first column.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.ActionView.SmView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class Rename extends AbstractHandler
{
	/**
	 * Column index handed to TableViewer.editElement; 0 is the leftmost column.
	 */
	private static final int COLUMN_TO_EDIT = 0;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IWorkbenchPart iworkbenchpart = HandlerUtil.getActivePart(event);
		if (!(iworkbenchpart instanceof SmView))
			return null;
		SmView view = (SmView) iworkbenchpart;
		editElement(view);
		return null;
	}

	private void editElement(SmView view)
	{
		TableViewer viewer = view.getView();
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		// With an empty selection there is nothing to edit, so the command does nothing.
		if (!selection.isEmpty()) {
			Object element = selection.getFirstElement();
			viewer.editElement(element, Rename.COLUMN_TO_EDIT);
		}
	}

}
