/*
 * Lays out states on the state machine canvas by absolute bounds. Moving or resizing a node yields
 * a StateChangeConstraintCommand with the new rectangle and the node's unselected transitions.
 * Creating a State yields a StateCreateCommand placed relative to the host figure. Other creations
 * and drags from another container give no command.
 */
package com.fenvavio.redstate.policy;

import com.fenvavio.redstate.command.StateChangeConstraintCommand;
import com.fenvavio.redstate.command.StateCreateCommand;
import com.fenvavio.redstate.statemachine.SmNode;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

public class StateMachineXYLayoutEditPolicy extends XYLayoutEditPolicy 
{

	@Override
	protected Command createAddCommand(EditPart child, Object constraint) {
		// A null command leaves dragging a child in from another container unsupported.
		return null;
	}

	@Override
	protected Command createChangeConstraintCommand(final EditPart child,final Object constraint)
	{
		SmNode node = (SmNode)child.getModel();

		StateChangeConstraintCommand cmd = new StateChangeConstraintCommand();
		cmd.setNode(node);
		cmd.setNewConstraint((Rectangle)constraint);
		cmd.setTransitions(repositionUnselectedTransitions(node,child));
		return cmd;
	}

	protected Command getCreateCommand(CreateRequest request)
	{
		Object childClass = request.getNewObjectType();
		// Only State requests create a node; any other type returns null, so the creation is
		// refused.
		if (childClass.equals(State.class)) return getNodeCreateCommand(request);
		return null;
	}

	protected Command getDeleteDependantCommand(Request request) {
		return null;
	}

	private Command getNodeCreateCommand(CreateRequest request)
	{
		/** create my magic command */
		StateCreateCommand cmd = new StateCreateCommand();
		
		/** determine the location */
		Point position = request.getLocation().getCopy();
		// Converts the absolute drop point into the host figure's coordinates, which the layout
		// constraint uses; working on a copy leaves the request's point unchanged.
		getHostFigure().translateToRelative(position);
		cmd.setLocation(position);
		
		/** set the object to create */
		cmd.setState((State)request.getNewObject());
		
		/** set the parent */
		cmd.setParent((StateMachine)getHost().getModel());
		
		return cmd;
	}

	private List<Transition> repositionUnselectedTransitions(SmNode node,final EditPart part)
	{
		// Returns null for non-State nodes, so the command gets no transition list.
		if (!(node instanceof State)) return null;
		
		Set<Transition> set = new HashSet<Transition>();
		set.addAll(((State)node).getSourceTransitions());
		set.addAll(((State)node).getTargetTransitions());

		Iterator<Transition> iterator = set.iterator();
		while (iterator.hasNext())
		{
			Transition transition = iterator.next();
			EditPart transitionPart = (EditPart)part.getViewer().getEditPartRegistry().get(transition);
			// Transitions whose edit part is selected are removed from the set; those without a
			// registered edit part stay. An empty result also returns null.
			if (transitionPart != null && transitionPart.getSelected()!=EditPart.SELECTED_NONE)
				iterator.remove();
		}
		if (set.isEmpty()) return null;
		return new ArrayList<Transition>(set);
	}
	
}
