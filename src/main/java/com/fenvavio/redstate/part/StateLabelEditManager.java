/*
 * Runs in-place editing of a state's name with a TextCellEditor placed by the given locator.
 * initCellEditor loads the current name, copies the label's font and selects all the text, so
 * typing replaces the name.
 */
package com.fenvavio.redstate.part;

import com.fenvavio.redstate.figure.NodeFigure;
import com.fenvavio.redstate.statemachine.State;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Text;

/**
 * Direct-edit manager for the name of a state.
 */
public class StateLabelEditManager extends DirectEditManager {

	public StateLabelEditManager(GraphicalEditPart source, CellEditorLocator locator) {
		super(source, TextCellEditor.class, locator);
	}

	/**
	 * Starts from the state's current name, in the font of the label.
	 */
	protected void initCellEditor() {
		// The edit part's model must be a State and its figure a NodeFigure, or these casts throw.
		String name = ((State) getEditPart().getModel()).getName();
		// A TextCellEditor only accepts String values.
		getCellEditor().setValue(name != null ? name : "");
		Text text = (Text) getCellEditor().getControl();
		text.setFont(((NodeFigure) getEditPart().getFigure()).getLabel().getFont());
		text.selectAll();
	}
}
