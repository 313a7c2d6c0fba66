package com.fenvavio.redstate.command;

import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Command to create a new State.
 */
public class StateCreateCommand extends Command {

	private static final Dimension INITIAL_NODE_DIMENSION = new Dimension(65, 35);
	private State state;
	private Rectangle constraint;
	private StateMachine parent;
	
	/**
	 * The constraint is applied before naming, and both happen before the state is added to
	 * parent.
	 */
	public void execute() {
		setStateConstraint();	// Location and dimension of the node
		setStateName();
		parent.addState(state);
	}
	
	public void setLocation(Point p) {
		// The node gets a fixed 65 x 35 size at p; p (10, 20) gives a rectangle from (10, 20) to
		// (75, 55).
		this.constraint = new Rectangle(p, INITIAL_NODE_DIMENSION);
	}

	/**
	 * The StateMachine in which to insert the node. 
	 * @param parent the StateMachine.
	 */
	public void setParent(StateMachine parent) {
		this.parent = parent;
	}
		
	public void setState(State state) {
		this.state = state;
	}
	
	private void setStateConstraint() {
		// Without a prior setLocation the state keeps its current constraint.
		if (constraint != null)
			state.setConstraint(constraint);
	}

	private void setStateName() {
		// The name comes from the machine held by StateMachineManager, not from parent.
		state.setName(StateMachineManager.getInstance().getStateMachine().getNextStateName());
	}
	 
	/**
	 * Undo creating a State node in the StateMachine. 
	 */
	public void undo() {
		parent.removeState(state);
	}

}
