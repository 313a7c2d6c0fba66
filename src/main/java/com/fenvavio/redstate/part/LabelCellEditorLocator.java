/*
 * Sizes and places the Text control of a state's direct-edit cell editor so that it matches the
 * text bounds of the state's label, grown by the control's trim and by a minimum width.
 */
package com.fenvavio.redstate.part;

import com.fenvavio.redstate.figure.NodeFigure;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Text;

/**
 * Places the direct-edit text box over the label of a state.
 */
public class LabelCellEditorLocator implements CellEditorLocator {

	private static final int MIN_WIDTH = 40;

	private NodeFigure figure;

	public LabelCellEditorLocator(NodeFigure figure) {
		this.figure = figure;
	}

	/**
	 * The Text is a child of the viewer control, so the label's text bounds are made absolute,
	 * which also applies zoom and scrolling.
	 */
	public void relocate(CellEditor celleditor) {
		Text text = (Text) celleditor.getControl();
		Rectangle rect = figure.getLabel().getTextBounds().getCopy();
		figure.getLabel().translateToAbsolute(rect);

		org.eclipse.swt.graphics.Rectangle trim = text.computeTrim(0, 0, 0, 0);
		// computeTrim on an empty area gives the border the control adds; moving by its x and y
		// and growing by its size lines the typed text up with the label's text.
		rect.translate(trim.x, trim.y);
		rect.width += trim.width;
		rect.height += trim.height;
		// An empty or short name still gets a usable box, kept centred on the label.
		if (rect.width < MIN_WIDTH) {
			// Example: text 30 wide moves left by (40 - 30) / 2 = 5 and becomes 40 wide.
			rect.x -= (MIN_WIDTH - rect.width) / 2;
			rect.width = MIN_WIDTH;
		}
		text.setBounds(rect.x, rect.y, rect.width, rect.height);
	}
}
