package com.fenvavio.redstate.utility;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * Path helpers for the installation and the workspace.
 */
public class FileUtilities {
	public final static String CRT_INSTALL = "CRT_INSTALL";

	/**
	 * Returns the directory named by the {@link #CRT_INSTALL} environment
	 * variable or, if that is not a directory, the platform install location.
	 * 
	 * @return root of the installation
	 */
	public static IPath getInstallHome() {
		Path installHome = null;
		String crtInstall = System.getenv(CRT_INSTALL);
		// The environment variable is used only when it names an existing directory; otherwise the
		// platform install location is used.
		if (crtInstall != null) {
			File file = new File(crtInstall);
			if (file.isDirectory()) {
				installHome = new Path(file.getAbsolutePath());
			}
		}

		if (installHome == null) {
			// URL.getFile does not decode percent escapes, so such characters stay encoded in the
			// path.
			String installstr = Platform.getInstallLocation().getURL()
					.getFile();
			Path homePath = new Path(installstr);
			if (installHome == null) {
				installHome = homePath;
			}

		}
		return installHome;
	}
	
	/**
	 * Method to get a reference to the file open in the active workbench editor
	 * 
	 * @return {@link IFile} object referring to the active file
	 * 
	 */
	public static IFile getActiveFile() {
		// Must run on the UI thread with an active window, page and editor. The result is null
		// when the editor input does not adapt to a workspace file.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput().getAdapter(IFile.class);
	}
	
	/**
	 * Return the {@link IFile} object referenced by a file name.
	 * 
	 * @param filename - a relative path or a simple filename
	 * @param relativeTo - a parent path 
	 * 
	 * @return the {@link IFile} object or null
	 */
	public static IFile getFileRelativeToPath(String filename, IPath relativeTo) {
		// getFile returns a handle only, so the file itself need not exist. Only its parent
		// container is required to. relativeTo must be a workspace-relative path.
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(relativeTo.append(filename));
		if (file != null && file.getParent().exists()) {
			return file;
		}
		return null;
	}
	
}
