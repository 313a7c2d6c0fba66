// Stand-in (stubs/) for the maker's library com.fenvavio.utils, which can't be had.
package com.fenvavio.utils.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog with a short message above a scrolling text of details, and OK and Cancel buttons.
 */
public class DisplayTextDialog extends Dialog {

	private final String title;
	private final String message;
	private final String details;
	private final int textHeight;
	private final boolean editable;

	/**
	 * @param textHeight height of the details text in pixels
	 * @param editable whether the details text can be edited
	 */
	public DisplayTextDialog(Shell parent, String title, String message, String details, int textHeight, boolean editable) {
		super(parent);
		this.title = title;
		this.message = message;
		this.details = details;
		this.textHeight = textHeight;
		this.editable = editable;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.WRAP).setText(message);
		Text text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (editable ? 0 : SWT.READ_ONLY));
		text.setText(details == null ? "" : details);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = textHeight;
		data.widthHint = 400;
		text.setLayoutData(data);
		return area;
	}
}
