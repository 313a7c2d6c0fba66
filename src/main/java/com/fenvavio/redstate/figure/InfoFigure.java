/*
 * Draws a label on top of an unoutlined rectangle. An XYLayout places both at the origin, and each
 * paint sizes them to the label's preferred size. Connections attach through one lazily created
 * anchor that points at the bottom centre of the figure's bounds, whatever the reference point is.
 */
package com.fenvavio.redstate.figure;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class InfoFigure extends Figure {

	private RectangleFigure rectangle;
	private Label label;
	private ConnectionAnchor connectionAnchor;

	public InfoFigure() {
		this.setLayoutManager(new XYLayout());

		this.rectangle = new RectangleFigure();
		this.rectangle.setOutline(false);
		this.add(this.rectangle);

		this.label = new Label();
		this.add(this.label);
	}

	public ConnectionAnchor getConnectionAnchor() {
		// Created on first request and reused afterwards, so every connection to this figure
		// shares one anchor.
		if (connectionAnchor == null) {
			connectionAnchor = new NearestEdgeConnectionAnchor(this);
		}
		return connectionAnchor;
	}

	public class NearestEdgeConnectionAnchor extends AbstractConnectionAnchor {
		public NearestEdgeConnectionAnchor(IFigure owner) {
			setOwner(owner);
		}

		public Point getLocation(Point ref) {
			// Rectangle.SINGLETON is a shared scratch rectangle. getBottom builds a new Point from
			// it, so the result stays valid after other code reuses the singleton.
			Rectangle box = Rectangle.SINGLETON;
			box.setBounds(getOwner().getBounds());
			// Converted to absolute coordinates because connection routing works in absolute
			// coordinates. For example, bounds (10, 20, 40, 10) with no translation give (30, 30).
			getOwner().translateToAbsolute(box);
			return box.getBottom();
		}
	}

	public Label getLabel() {
		return this.label;
	}

	public void paintFigure(Graphics graphics) {
		// The label's preferred size sets the size of both children, so the rectangle background
		// always matches the text extent.
		Dimension labelDimension = this.label.getPreferredSize();

		setConstraint(this.rectangle, new Rectangle(0, 0, labelDimension.width,
				labelDimension.height));

		setConstraint(this.label, new Rectangle(0, 0, labelDimension.width,
				labelDimension.height));

		// Invalidating both children makes the layout pick up the new constraints on its next
		// pass.
		this.rectangle.invalidate();
		this.label.invalidate();
	}

}
