/*
 * Wizard page that creates a new state machine file with the "rsm" extension, supplies no initial
 * contents, and exposes the chosen container path as a string.
 */
package com.fenvavio.redstate.wizards;

import java.io.InputStream;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class RedStateNewWizardSC extends WizardNewFileCreationPage {
	public RedStateNewWizardSC(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
		setTitle(pageName);
		setDescription("Creates a new State Machine file");
		setFileExtension("rsm");
	}

	/**
	 * No initial contents are supplied for the new file.
	 */
	protected InputStream getInitialContents() {
		return null;
	}

	public String getContainerName() {
		return this.getContainerFullPath().toString();
	}

}
