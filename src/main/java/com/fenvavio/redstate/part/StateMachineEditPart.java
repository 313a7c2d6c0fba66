/*
 * Root edit part for the state machine: a bordered freeform layer laid out by XY constraints,
 * whose children are all states followed by all transitions. It observes the machine while active.
 * On any notification it re-syncs its child edit parts with the model's lists and does not refresh
 * its own visuals.
 */
package com.fenvavio.redstate.part;

import com.fenvavio.redstate.policy.StateMachineXYLayoutEditPolicy;
import com.fenvavio.redstate.statemachine.SmNode;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class StateMachineEditPart extends AbstractGraphicalEditPart implements
		Observer {

	public StateMachineEditPart(StateMachine modelObject) {
		setModel(modelObject);
	}

	public void activate() {
		if (!isActive()) {
			((StateMachine) getModel()).addObserver(this);
			super.activate();
		}
	}

	/**
	 * Installs the appropriate EditPolicy.
	 */
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new StateMachineXYLayoutEditPolicy());
	}

	/**
	 * Returns a newly created Figure to represent the StateMachine. The Figure
	 * created serves as the contents pane as well.
	 * 
	 * @return The created Figure
	 */
	protected IFigure createFigure() {
		Figure f = new FreeformLayer();
		f.setLayoutManager(new FreeformLayout());
		f.setBorder(new LineBorder(1));
		return f;
	}

	public void deactivate() {
		if (isActive()) {
			((StateMachine) getModel()).deleteObserver(this);
			super.deactivate();
		}
	}

	/**
	 * Return a List of the StateMachine's states and transitions.
	 * 
	 * @return List The list of states and transitions.
	 */
	@SuppressWarnings("unchecked")
	protected List<SmNode> getModelChildren() {
		// States come first, then transitions, which the factory turns into TransitionInfoEditPart
		// labels. Child order sets figure order, so the labels are added after, and drawn over,
		// the state figures.
		List all = new ArrayList();
		all.addAll(((StateMachine) getModel()).getStates());
		for (Transition transition : ((StateMachine) getModel()).getTransitions())
			all.add(transition);
		return all;
	}

	public void update(Observable o, Object arg) {
		// Only the child list is re-synced here, so adding or removing a state or transition in
		// the machine creates or discards the matching edit parts.
		refreshChildren();
	}
}
