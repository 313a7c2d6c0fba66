package com.fenvavio.redstate.tableView;

import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Column text for transitions: a null part shows "(none)", and any index outside 0 to 3, including
 * priority, gives "". StateTable's columns use their own CellLabelProvider instances instead.
 */
public class StateTableLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object,
	 *      int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		// No images to be used in the state table
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object,
	 *      int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		// The Transition element (Java bean)
		String result = ""; //$NON-NLS-1$
		// Elements must be Transition; anything else throws ClassCastException.
		Transition t = (Transition) element;

		// Return the appropriate text for each result column
		switch (columnIndex) {

		case 0:
			// Current State
			if (t.getSource() == null) {
				result = "(none)"; //$NON-NLS-1$
			} else {
				result = t.getSource().getName();
			}
			break;
		case 1:
			// Next State
			if (t.getTarget() == null) {
				result = "(none)"; //$NON-NLS-1$
			} else {
				result = t.getTarget().getName();
			}
			break;
		case 2:
			// Signal
			if (t.getSignal() == null) {
				result = "(none)"; //$NON-NLS-1$
			} else {
				result = t.getSignal().getName();
			}
			break;
		case 3:
			// Action
			if (t.getAction() == null) {
				result = "(none)"; //$NON-NLS-1$
			} else {
				result = t.getAction().getName();
			}
			break;
		}

		// An empty string for any column index not handled above.
		return result;
	}
}
