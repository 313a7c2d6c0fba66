/*
 * Maps each model object to its GEF edit part: the machine, its states, the connections between
 * states and the transitions' info labels. Any other model object yields null, so the viewer gets
 * no edit part for it.
 */
package com.fenvavio.redstate.part;

import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class GraphicalEditPartFactory implements EditPartFactory {
	
	public EditPart createEditPart(EditPart context, Object modelElement) {
		if (modelElement instanceof StateMachine)
			return new StateMachineEditPart((StateMachine)modelElement);
		else if (modelElement instanceof State)
			return new StateEditPart((State)modelElement);	
		else if (modelElement instanceof SmConnection)
			return new ConnectionEditPart((SmConnection)modelElement);
		else if (modelElement instanceof Transition)
			return new TransitionInfoEditPart((Transition)modelElement);
		return null;
	}

}
