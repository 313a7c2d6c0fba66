/*
 * Saves the workbench and the selection in init, and builds the file page and the settings page in
 * addPages. On finish it creates a fresh StateMachine and lets the settings page fill it. It then
 * creates the file, saves the machine into it and opens the file in the graph editor.
 */
package com.fenvavio.redstate.wizards;

import com.fenvavio.redstate.GraphEditor;
import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * File > New wizard for a state machine file: page 1 picks the file, page 2 the settings. Finish writes the new
 * machine to the file and opens it in the editor.
 */
public class RedStateNewWizard extends Wizard implements INewWizard {

	private IWorkbench workbench;
	private IStructuredSelection selection;
	private RedStateNewWizardSC fileCreationPage;
	private RedStateNewWizardSettings settingsPage;
	private StateMachine model;

	public RedStateNewWizard() {
		setWindowTitle("New State Machine");
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	/**
	 * The settings page must follow the file page, whose file name gives its defaults.
	 */
	public void addPages() {
		fileCreationPage = new RedStateNewWizardSC("New State Machine", selection);
		addPage(fileCreationPage);
		settingsPage = new RedStateNewWizardSettings("New State Machine");
		addPage(settingsPage);
	}

	/**
	 * @return the machine that the settings page fills
	 */
	public StateMachine getModel() {
		return model;
	}

	public boolean performFinish() {
		// Created before applySettings because the settings page fills the machine returned by
		// getModel; every finish starts from a new machine.
		model = new StateMachine();
		settingsPage.applySettings();
		IFile file = fileCreationPage.createNewFile();
		// Returning false keeps the wizard open when the file cannot be created or the machine
		// cannot be saved.
		if (file == null)
			return false;
		// The editor cannot load an empty file, so the machine is saved into it before it opens.
		if (!StateMachineManager.getInstance().saveStateMachine(model, file.getLocationURI()))
			return false;
		try {
			// The machine was written through the file's location URI, outside the workspace API,
			// so the file is refreshed before the editor reads it.
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			IDE.openEditor(workbench.getActiveWorkbenchWindow().getActivePage(), file, GraphEditor.ID, true);
		} catch (PartInitException e) {
			RedStateLog.logError("Unable to open " + file.getName(), e);
			MessageDialog.openError(getShell(), "Unable to open", e.getMessage());
		} catch (CoreException e) {
			RedStateLog.logError("Unable to refresh " + file.getName(), e);
		}
		// A failure to refresh or open is logged but still closes the wizard, since the file
		// already holds the saved machine.
		return true;
	}
}
