// Stand-in (stubs/) for the maker's library com.fenvavio.utils, which can't be had.
package com.fenvavio.utils.general;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Modal message boxes.
 */
public final class Reporter {

	/** Yes/No question */
	public static final int QUESTION = 1;
	/** error */
	public static final int ERROR = 2;
	/** information */
	public static final int INFORMATION = 3;

	private Reporter() {
	}

	/**
	 * Shows a modal message box.
	 *
	 * @param kind QUESTION, ERROR or INFORMATION
	 * @return true for Yes (or OK)
	 */
	public static boolean showMessageBox(String title, String message, int kind) {
		int type = kind == QUESTION ? MessageDialog.QUESTION : kind == ERROR ? MessageDialog.ERROR : MessageDialog.INFORMATION;
		return MessageDialog.open(type, Display.getDefault().getActiveShell(), title, message, SWT.NONE);
	}
}
