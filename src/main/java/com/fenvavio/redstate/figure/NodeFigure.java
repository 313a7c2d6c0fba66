/*
 * Builds a state's figure from a rounded rectangle and a label that share the same area. It also
 * hands out three connection anchors on request: a chopbox anchor for ordinary transitions, and
 * right and left loop-back anchors for transitions that start and end on this state. Each anchor
 * is created on first request and reused after that.
 */
package com.fenvavio.redstate.figure;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.StackLayout;

/**
 * Figure of a state: a rounded rectangle filling the bounds with the state name centred on it.
 */
public class NodeFigure extends Figure {

	private Label label;
	private ConnectionAnchor connectionAnchor;
	private ConnectionAnchor rightConnectionAnchor;
	private ConnectionAnchor leftConnectionAnchor;

	public NodeFigure() {
		// The stack layout gives both children the whole client area; a Label centres its text.
		this.setLayoutManager(new StackLayout());

		// Added before the label so it is painted underneath; draw2d paints children in the order
		// they were added.
		this.add(new RoundedRectangle());

		this.label = new Label();
		this.add(this.label);
	}

	public Label getLabel() {
		return this.label;
	}

	/**
	 * Anchor for ordinary transitions. Created once, so the connections see the same anchor.
	 */
	public ConnectionAnchor getConnectionAnchor() {
		if (connectionAnchor == null) {
			connectionAnchor = new ChopboxAnchor(this);
		}
		return connectionAnchor;
	}

	/**
	 * Source anchor of a transition looping back onto this state.
	 */
	public ConnectionAnchor getRightConnectionAnchor() {
		if (rightConnectionAnchor == null) {
			rightConnectionAnchor = new LoopBackAnchor(this, LoopBackAnchor.RIGHT);
		}
		return rightConnectionAnchor;
	}

	/**
	 * Target anchor of a transition looping back onto this state.
	 */
	public ConnectionAnchor getLeftConnectionAnchor() {
		if (leftConnectionAnchor == null) {
			leftConnectionAnchor = new LoopBackAnchor(this, LoopBackAnchor.LEFT);
		}
		return leftConnectionAnchor;
	}

}
