/*
 * Refreshes the enablement of every UpdateAction in one editor's action registry. This happens
 * when that editor's command stack changes, or when the workbench selection changes in the part
 * that owns the same registry. Entries of other types are skipped.
 */
package com.fenvavio.redstate;

import java.util.EventObject;
import java.util.Iterator;

import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Keeps the enablement of an editor's actions (undo, redo, delete, ...) up to date when its command stack or its
 * selection changes.
 */
public class GraphEditorListener implements CommandStackListener, ISelectionListener {

	private final ActionRegistry registry;

	public GraphEditorListener(ActionRegistry registry) {
		this.registry = registry;
	}

	public void commandStackChanged(EventObject event) {
		updateActions();
	}

	/**
	 * Only selections in the editor that owns the registry count.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Comparing registries by identity keeps a selection in another GraphEditor from updating
		// this editor's actions.
		if (part instanceof GraphEditor && ((GraphEditor) part).getActionRegistry() == registry)
			updateActions();
	}

	@SuppressWarnings("unchecked")
	private void updateActions() {
		for (Iterator<Object> it = registry.getActions(); it.hasNext();) {
			Object next = it.next();
			if (next instanceof UpdateAction)
				((UpdateAction) next).update();
		}
	}
}
