package com.fenvavio.redstate.codegen;

import com.fenvavio.redstate.GraphEditor;
import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.statemachine.StateMachine;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * Static factory only; the private constructor prevents instances.
 */
public class CodeGeneratorFactory {
	
	private CodeGeneratorFactory() {		
	}
	/**
	 * Constructs a code generator appropriate for location of active editor
	 * If the editor is inside the workspace we use the workspace API, if outside we use the file store API
	 */
	public static CodeGenerator fromActiveEditor(StateMachine model) {
		// The chained calls assume an active window and page. Off the UI thread,
		// getActiveWorkbenchWindow returns null and this throws.
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor();

		// Returns null without a message when the active editor is not a GraphEditor, so callers
		// must check.
		if (editor instanceof GraphEditor) {
			IEditorInput input = editor.getEditorInput();
			// Workspace inputs can also implement IURIEditorInput, so testing IFileEditorInput
			// first keeps workspace files on the workspace API.
			if (input instanceof IFileEditorInput)
				return CodeGeneratorFactory.fromIFileEditor(model,
						(IFileEditorInput) input);
			else if (input instanceof IURIEditorInput)
				return CodeGeneratorFactory.fromURIEditor(model,
						(IURIEditorInput) input);
			else { // This shouldn't happen
				String log = "RedState Generate Code - unable to generate code as can't locate parent folder for input class: ";
				log += input.getClass().toString();
				RedStateLog.logError(log, null);
				MessageDialog.openError(null, "Error",
						"Unable to generate code");
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Factory method for file system codegenerator
	 * @param model  Model to generate code from
	 * @param input Editor input for currently active editor.
	 * @return a code generator.
	 */
	public static CodeGenerator fromURIEditor(StateMachine model,IURIEditorInput input) {
        IPath modelFileFolder = null;
		// The URI path includes the file name. For example, /home/u/model.rs gives the folder
		// /home/u.
		IPath p = new Path(input.getURI().getPath());
		// p will include the filename
		modelFileFolder = p.removeLastSegments(1);
		return new FileStoreCodeGenerator(model, modelFileFolder);	
	}
	
	/**
	 * Factory method for workspace relative generator
	 * @param model  Model to generate code from
	 * @param input Editor input for currently active editor.
	 * @return a code generator.
	 */
	public static CodeGenerator fromIFileEditor(StateMachine model, IFileEditorInput input) {
		IPath modelFileFolder = null;
		// Full workspace path of the file's containing folder or project.
		modelFileFolder = input.getFile().getParent().getFullPath();
    	return new WorkspaceCodeGenerator(model, modelFileFolder);
	}
}
