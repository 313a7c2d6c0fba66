/*
 * Generates the output file for state machines whose specification is SmSCTv1. The command needs a
 * loaded machine, that specification type, a passing licence check and an active GraphEditor. It
 * then picks a path by the kind of editor input: workspace files go through the workspace API, URI
 * inputs through java.io and EFS. Either way the output sits in the folder of the edited file and
 * is named by the machine's "Main output file" setting. It is created if missing and handed, with
 * that folder, to Generate4nxpParser.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.Activator;
import com.fenvavio.redstate.GraphEditor;
import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.codegen.Generate4nxpParser;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class GenerateSCTfile extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{

		if (StateMachineManager.getInstance().getStateMachine() == null)
			return null;

		// Other specification types are ignored without any message.
		if (!(StateMachineManager.getInstance().getStateMachine().getSpec() instanceof SmSCTv1))
			return null;

		if (!Activator.getDefault().isLicenced(StateMachineManager.getInstance().getStateMachine().getSpec())) {
			RedStateLog.logError("Generate code - License failed", null);
			MessageDialog.openError(null, "Error", "Unable to Generate code due to license restrictions.");
			return null;
		}

		/* Get the active workbench */
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		/* Get the active page of the workbench */
		IWorkbenchPage page = window.getActivePage();
		/* Get the active editor of the page */
		IEditorPart activeEditor = page.getActiveEditor();

		// The active editor's input decides where the output goes, so any other kind of editor
		// makes this command a no-op.
		if (!(activeEditor instanceof GraphEditor))
			return null;

		IEditorInput iei = activeEditor.getEditorInput();
		if (iei instanceof IFileEditorInput)
			generateSCTfileInWorkspace((IFileEditorInput) iei);
		else if (iei instanceof IURIEditorInput)
			generateSCTfileOutsideWorkspace((IURIEditorInput) iei);
		else {
			// Only file and URI inputs give a parent folder; any other input type is logged and
			// reported.
			RedStateLog.logError("RedState Generate Code - unable to generate code as can't locate parent folder for input class: " +
			                             iei.getClass().toString(),
			        null);
			MessageDialog.openError(null, "Error", "Unable to generate code");
			return null;
		}

		return null;
	}

	private void generateSCTfileInWorkspace(IFileEditorInput iei)
	{
		// Workspace-relative path of the folder holding the edited file; the output name is
		// resolved against it.
		IPath parentPath = iei.getFile().getParent().getFullPath();
		String mainFilename = StateMachineManager.getInstance().getStateMachine().getSetting("Main output file");
		IFile file = null;
		file = ResourcesPlugin.getWorkspace().getRoot().getFile(parentPath.append(mainFilename));
		ByteArrayInputStream source;
		if (file == null) {
			String errmsg = "Error: unable to make the file: " + parentPath.append(mainFilename);
			RedStateLog.logInfo(errmsg);
			MessageDialog.openError(null, "Generating SCT code", errmsg);
			return;
		}

		// This initial content only matters when the file does not exist yet and is created below.
		source = new ByteArrayInputStream("# creating state machine smd output ...".getBytes());
		try {
			if (!file.exists())
				file.create(source, IResource.NONE, null);

			// Generation is done by the parser's constructor, given the machine, the output file
			// and the folder.
			new Generate4nxpParser(StateMachineManager.getInstance().getStateMachine(),file, parentPath);
		} catch (CoreException e) {
			String msg = "Problem creating file";
			RedStateLog.logError(msg, e);
			MessageDialog.openError(null, "Generating code", msg);
		}
	}

	private void generateSCTfileOutsideWorkspace(IURIEditorInput iei)
	{
		// Drops the last segment of the input's URI path to get its folder, e.g. /proj/sm/model
		// becomes /proj/sm.
		IPath parentPath = new Path(iei.getURI().getPath()).removeLastSegments(1);
		String mainFilename = StateMachineManager.getInstance().getStateMachine().getSetting("Main output file");
		File file = parentPath.append(mainFilename).toFile();
		if (file == null) {
			String errmsg = "Error: unable to make the file: "
			        + parentPath.append(mainFilename);
			RedStateLog.logInfo(errmsg);
			MessageDialog.openError(null, "Generating SCT code", errmsg);
			return;
		}

		try {
			if (!file.exists()) {
				// A false result becomes an IOException, so it is logged and shown by the same
				// catch as other I/O failures.
				boolean created = file.createNewFile();
				if (!created) {
					throw new IOException("Unable to create file: " + file.getAbsolutePath());
				}
			}

			// Wraps the local file as an EFS store, the handle the parser takes for files outside
			// the workspace.
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());

			new Generate4nxpParser(StateMachineManager.getInstance().getStateMachine(), fileStore, parentPath);
		} catch (IOException e) {
			String msg = "Problem creating file";
			RedStateLog.logError(msg, e);
			MessageDialog.openError(null, "Generating code", msg);
		}
	}
}
