/*
 * Builds the workbench's initial layout around the editor area. The project explorer sits on the
 * left with a bookmark placeholder, and the outline and property sheet sit below it. Input, signal
 * and output views are stacked on the right. A folder under the editor holds the state table and
 * properties views, with the action view to its right. Each folder is placed relative to an
 * earlier folder ID, so the order of creation matters.
 */
package com.fenvavio.redstate.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class RedStatePerspective implements IPerspectiveFactory {

	public static final String ID = "com.fenvavio.redstate.perspective.RedStatePerspective";
	
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		
		addFastViews(layout);
		addViewShortcuts(layout);
		addPerspectiveShortcuts(layout);
		
		// A ratio of 0.16 gives this folder 16% of the editor area's width.
		IFolderLayout topLeft = layout.createFolder("topLeft",
				IPageLayout.LEFT, 0.16f, editorArea);
		topLeft.addView("org.eclipse.ui.navigator.ProjectExplorer");
		topLeft.addPlaceholder("org.eclipse.ui.views.BookmarkView");

		IFolderLayout bottomLeft = layout.createFolder("bottomLeft",
				IPageLayout.BOTTOM, 0.5f, "topLeft");
				
				bottomLeft.addView("org.eclipse.ui.views.ContentOutline");
		bottomLeft.addView("org.eclipse.ui.views.PropertySheet");
		
		IFolderLayout topRight = layout.createFolder("topRight",
				IPageLayout.RIGHT, 0.75f, editorArea);
		topRight.addView("com.fenvavio.redstate.InputView");
		
		IFolderLayout bottomRight = layout.createFolder("bottomRight",
				IPageLayout.BOTTOM, 0.74f, "topRight");
		bottomRight.addView("com.fenvavio.redstate.SignalView");

		// Splits topRight a second time, after bottomRight has already taken space from it.
		IFolderLayout veryBottomRight = layout.createFolder("veryBottomRight",
				IPageLayout.BOTTOM, 0.5f, "topRight");
		veryBottomRight.addView("com.fenvavio.redstate.OutputView");
		
		// create folder just under the editor
		IFolderLayout bot = layout.createFolder("belowEditor",
				IPageLayout.BOTTOM, 0.74f, layout.getEditorArea());
		
		// add the State Table view to the folder below the editor
		bot.addView("com.fenvavio.redstate.stateTable");
		
		// add the properties view to the same folder
		bot.addView("com.fenvavio.redstate.StateMachinePropertiesView");
		
		// add the action view to the right of the folder below the editor
		layout.addView("com.fenvavio.redstate.ActionView", IPageLayout.RIGHT, 0.67f, "belowEditor");
		
	}

	/**
	 * The three shortcut helpers are empty but are called before any folder is created.
	 */
	private void addFastViews(IPageLayout layout) {
	}

	private void addViewShortcuts(IPageLayout layout) {
	}

	private void addPerspectiveShortcuts(IPageLayout layout) {
	}

}
