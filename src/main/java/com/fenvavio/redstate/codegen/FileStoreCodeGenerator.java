/*
 * Finds four output files for generated C code outside the workspace and writes buffers to them
 * through the Eclipse file-store API. Each file's name comes from a state machine setting and is
 * placed under the parent folder. A missing file is created empty on disk, and the result is
 * wrapped as a local file store. The handles are fixed in the constructor, so changing a file-name
 * setting later does not change where the write methods send their buffers.
 */
package com.fenvavio.redstate.codegen;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.statemachine.StateMachine;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;

public class FileStoreCodeGenerator extends CodeGenerator {

	private IFileStore file_store_main_c;
	private IFileStore file_store_main_h;
	private IFileStore file_store_action_c;
	private IFileStore file_store_action_h;
	
	
	
	public FileStoreCodeGenerator(StateMachine model,IPath parent_folder) {
		super(model,parent_folder);
		
		// The handles must be set here, because each write method below uses its field directly.
		initFilesOutsideWorkspace(parent_folder);
	}
	
    /**
	 *  Using the settings in the model for filename, create the file handles
	 */
    private void initFilesOutsideWorkspace(IPath parent_folder) {
    	
		file_store_main_c = makeFileStore("Main output file",parent_folder);
		file_store_main_h = makeFileStore("Main Header file",parent_folder);
		file_store_action_c = makeFileStore("Action C file",parent_folder);
		file_store_action_h = makeFileStore("Action Header",parent_folder);
		
	}
	
	/**
	 * Appends the setting's value to the parent path; for example, parent /home/u/sm with setting
	 * "sm.c" gives /home/u/sm/sm.c. If creating the file fails, the error is logged and shown,
	 * totalErrors goes up by one, and the method returns null.
	 */
	private IFileStore makeFileStore(String settingName, IPath parent) {
		String stringFilename = stateMachine.getSetting(settingName);
		IPath p = parent.append(stringFilename);
		File fLocation = p.toFile();
		
			try {
				if (! fLocation.exists()) {
					// A false result is thrown as an IOException, so it takes the same reporting
					// path as a real I/O failure.
					boolean created = fLocation.createNewFile();
					if (!created)
						throw new IOException("Unable to create file " + fLocation.getAbsolutePath());
				}
				return EFS.getLocalFileSystem().getStore(
						fLocation.toURI());
			} catch (IOException e) {
				String message = "Problem creating file";
				RedStateLog.logError(message, e);
				MessageDialog.openError(null, "Generating code",
						message);
				totalErrors++;
			}
			return null;
		}
	
	
	/**
	 * Each write method passes its buffer to the file-store overload of writeStringBuf. That
	 * overload writes UTF-8 bytes and adds the path to the list of created files.
	 */
	protected void writeMainC(StringBuffer buf) {
		writeStringBuf(file_store_main_c,buf);
	}
	
	protected void writeMainH(StringBuffer buf) {
		writeStringBuf(file_store_main_h,buf);
	}
	
	protected void writeActionH(StringBuffer buf) {
		writeStringBuf(file_store_action_h,buf);
	}
	protected void writeActionC(StringBuffer buf) {
		writeStringBuf(file_store_action_c,buf);
	}
	
	
}
