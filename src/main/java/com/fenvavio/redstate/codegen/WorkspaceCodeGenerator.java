/*
 * Finds the same four output files inside the workspace through the IFile resource API. Each
 * file's name is a state machine setting, resolved relative to the model's folder. Only when all
 * four resolve are any missing ones created, each holding a short placeholder comment. Existing
 * files keep their content until a write replaces it. The write methods pass buffers to
 * writeStringBuf for IFile, which replaces the contents of an existing file or creates a new one.
 */
package com.fenvavio.redstate.codegen;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.utility.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * This class generates the buffered output for the C code files and writes them to
 * the workspace ( using the IFile system API).
 */
public class WorkspaceCodeGenerator extends CodeGenerator {

	private IFile file_main_c;
	private IFile file_main_h;
	private IFile file_action_c;
	private IFile file_action_h;
	


	public WorkspaceCodeGenerator(StateMachine model,IPath parent_folder) {
		super(model,parent_folder);	
		initFilesInWorkspace(parent_folder);
	}
	/**
	 *  Using the settings in the workspace for filename, create the files if not already there
	 */
	private void initFilesInWorkspace(IPath parent_folder) {
			
			// A file that fails to resolve is reported and counted by makeFile, and its field is
			// left null.
			file_main_c = makeFile("Main output file",parent_folder);
			file_main_h = makeFile("Main Header file",parent_folder);
			file_action_c = makeFile("Action C file",parent_folder);			
			file_action_h = makeFile("Action Header",parent_folder);
				
		// If even one handle is null, no placeholder file is created, including for the files that
		// did resolve.
		if (file_main_c != null && file_main_h != null 
				&& file_action_c != null
				&& file_action_h != null) {
			// getBytes() without a charset uses the platform default encoding, which does not
			// matter here because the placeholder text is plain ASCII.
			InputStream s_main_c = new ByteArrayInputStream("/* creating state machine c output ... */".getBytes());
			InputStream s_main_h = new ByteArrayInputStream("/* creating state machine header output ... */".getBytes());
			InputStream s_action_h = new ByteArrayInputStream("/* creating state machine action header output ... */".getBytes());
			// Only the action C placeholder warns that regenerating the file overwrites any
			// hand-written content.
			InputStream s_action_c = new ByteArrayInputStream("/* edit this file to implement action functions. \n  You can also regenerate this file to fill with auto generated stubs,\n but any existing content will be OVERWRITTEN! */".getBytes());			

			// The files are created in a fixed order. A CoreException skips the creations that
			// come after it, while files already created stay in place.
			try {
				if (!file_main_c.exists()) 
					file_main_c.create(s_main_c, IFile.NONE, null);
				if (!file_main_h.exists()) 
					file_main_h.create(s_main_h, IFile.NONE, null);
				if (!file_action_h.exists()) 
					file_action_h.create(s_action_h, IFile.NONE, null);
				if (!file_action_c.exists()) 
					file_action_c.create(s_action_c, IFile.NONE, null);
			} catch (CoreException e) {
				String msg = "Problem creating files when generating C code";
				RedStateLog.logError(msg, e);
				
				MessageDialog.openError(null, "Generating C code", msg);
			}
		} 

	}

	

	/**
     * Using the settings in the uri for filename, find the file if not already there, if not create one there
     * @param settingName
     * @param parent_folder
     * @return
     */
	private IFile makeFile(String settingName,IPath parent_folder ) {
			// A null result from FileUtilities is reported at info level and in an error dialog,
			// and it also increments totalErrors.
			String stringFilename = stateMachine.getSetting(settingName);
					
			IFile f = FileUtilities.getFileRelativeToPath(stringFilename, parent_folder);
		
			if (f == null) {
				String message = "Error: unable to make the file: " + parent_folder.append(stringFilename);
				RedStateLog.logInfo(message);
				MessageDialog.openError(null, "Generating C code", message);
				totalErrors++;
				return null;
			} else
				return f;
	}
	
	/**
	 * The IFile overload of writeStringBuf encodes the buffer as UTF-8 and returns early if the
	 * file is null.
	 */
	protected void writeMainC(StringBuffer buf) {
		writeStringBuf(file_main_c,buf);
	}
	
	protected void writeMainH(StringBuffer buf) {
		writeStringBuf(file_main_h,buf);
	}
	
	protected void writeActionH(StringBuffer buf) {
		writeStringBuf(file_action_h,buf);
	}
	protected void writeActionC(StringBuffer buf) {
		writeStringBuf(file_action_c,buf);
	}
	
	
}
