/*
 * Gives a node a new rectangle, and when the node is a State also asks each listed transition to
 * reposition its box from the state's previous centre. Execute saves copies of the node's and
 * transitions' constraints before changing anything, and undo writes those copies back in list
 * order. The node and the new constraint must be set before the command can execute; the
 * transition list is optional.
 */
package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.SmNode;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Moves or resizes a state or a transition box. When a state moves, the boxes of the given
 * transitions are moved to keep their place relative to the transition line.
 */
public class StateChangeConstraintCommand extends Command {

	private SmNode node;
	private Rectangle newConstraint;
	private Rectangle oldConstraint;
	/** Unselected transitions attached to a moved state; null when there are none */
	private List<Transition> transitions;
	/** Copies of the transitions' constraints, in the order of transitions */
	private List<Rectangle> oldTransitionConstraints;

	public boolean canExecute() {
		return node != null && newConstraint != null;
	}

	public void execute() {
		// Copies are kept because the model may change its rectangles in place.
		oldConstraint = node.getConstraint() != null ? node.getConstraint().getCopy() : null;
		// Taken from the saved copy before the move; it is null when the node had no constraint,
		// and reposition then receives null.
		Point oldCentre = oldConstraint != null ? oldConstraint.getCenter() : null;

		if (transitions != null) {
			oldTransitionConstraints = new ArrayList<Rectangle>(transitions.size());
			for (Transition t : transitions) {
				oldTransitionConstraints.add(t.getConstraint() != null ? t.getConstraint().getCopy() : null);
			}
		}

		// The model receives a copy, so later changes to the caller's rectangle do not reach it.
		node.setConstraint(newConstraint.getCopy());

		// reposition reads the new line from the current state positions and takes the moved
		// state's previous centre, so it must run after the state has moved.
		if (node instanceof State && transitions != null) {
			for (Transition t : transitions) {
				t.reposition((State) node, oldCentre);
			}
		}
	}

	public void setNewConstraint(Rectangle r) {
		newConstraint = r;
	}

	public void setNode(SmNode node) {
		this.node = node;
	}

	public void setTransitions(List<Transition> transitions) {
		this.transitions = transitions;
	}

	public void undo() {
		node.setConstraint(oldConstraint);
		if (transitions != null) {
			// Undo does not call reposition; it restores each saved rectangle directly, pairing
			// transition i with snapshot i.
			for (int i = 0; i < transitions.size(); i++) {
				transitions.get(i).setConstraint(oldTransitionConstraints.get(i));
			}
		}
	}
}
