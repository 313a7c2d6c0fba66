package com.fenvavio.redstate;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.DeleteRetargetAction;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Editor contributor for GraphEditor. It points the workbench Undo, Redo, Print and Delete entries
 * at the active editor's own actions and adds a zoom combo to the toolbar.
 */
public class ActionBarContributor extends EditorActionBarContributor
{
	
	/**
     * Single delete retarget action, re-used across all GEF editor instances.
     */
    DeleteRetargetAction deleteRetargetAction = new DeleteRetargetAction();

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.EditorActionBarContributor#dispose()
     */
    public void dispose()
    {
        // Disconnect the global delete action from the workbench page's part listener
        getPage().removePartListener(deleteRetargetAction);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.EditorActionBarContributor#setActiveEditor(org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IEditorPart part)
    {
    	IActionBars bars = getActionBars();

        // Without action bars there is nothing to hook. Otherwise part must be a non-null
        // GraphEditor, because the registry is read through that cast.
        if (bars == null)
            return;

        /**
         * NOTE: The actions are pulled via the action registry of the current
         * editor, so the action/action label in the workbench menu are updated
         */
        ActionRegistry registry = ((GraphEditor)part).getActionRegistry();
        String id;
        IAction action;

        // Undo
        id = ActionFactory.UNDO.getId();
        // GEF's undo, redo, delete and print actions carry the workbench ids, so each lookup finds
        // the action the editor registered.
        action = registry.getAction(id);
        bars.setGlobalActionHandler(id, action);
        
        // Redo
        id = ActionFactory.REDO.getId();
        action = registry.getAction(id);
        bars.setGlobalActionHandler(id, action);
        
        // Print
        id = ActionFactory.PRINT.getId();
        action = registry.getAction(id);
        bars.setGlobalActionHandler(id, action);

        // Delete
        id = ActionFactory.DELETE.getId();
        action = registry.getAction(id);
        bars.setGlobalActionHandler(id, action);

        // Refresh once the handlers are swapped, so menu labels and enablement follow the newly
        // active editor.
        bars.updateActionBars();

        // Connect the global delete action to the workbench page part listener
        getPage().addPartListener(deleteRetargetAction);
        bars.updateActionBars();
    }

	/* (non-Javadoc)
     * @see org.eclipse.ui.part.EditorActionBarContributor#contributeToToolBar(org.eclipse.jface.action.IToolBarManager)
     */
    @Override
    public void contributeToToolBar(IToolBarManager toolBarManager)
    {
        super.contributeToToolBar(toolBarManager);
        
        toolBarManager.add(new Separator());
        // The combo looks up the active editor's ZoomManager, which GraphEditor supplies through
        // getAdapter.
        toolBarManager.add(new ZoomComboContributionItem(getPage()));
    }

    @Override
    public void contributeToMenu(IMenuManager menuManager)
    {
        super.contributeToMenu(menuManager);
    }
}
