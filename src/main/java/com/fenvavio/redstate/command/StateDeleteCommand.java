package com.fenvavio.redstate.command;

import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Deletes a state along with its transitions, and restores both on undo.
 */
public class StateDeleteCommand extends Command {
	/** State to be deleted */
	private State state;
	/** All connections going into and out of this node. */
	private List<Transition> connections;
	/** Map of connection -> source */
	private Map<Transition, State> connectionSources;
	/** Map of connection -> target */
	private Map<Transition, State> connectionTargets;
	/** StateMachine containing the state */
	private StateMachine stateMachine;
	
	/**
	 * Remove the connections attached to the given node.
	 */
	private void detachConnections() {
		// New collections on every run, so each redo records the transitions as they are at that
		// moment.
		connections = new ArrayList<Transition>();
		connectionSources = new HashMap<Transition, State>();
		connectionTargets = new HashMap<Transition, State>();
		
		// A self-transition is listed twice. Its ends are recorded only the first time, before they
		// are cleared, so reattaching it twice is harmless.
		connections.addAll(state.getSourceTransitions());
		connections.addAll(state.getTargetTransitions());
		
		// Ends are recorded before being cleared; reattachConnections relies on these maps.
		for (int i = 0; i < connections.size(); i++) {
			Transition conn = connections.get(i);
			if (connectionSources.containsKey(conn))
				continue;
			connectionSources.put(conn, conn.getSource());
			connectionTargets.put(conn, conn.getTarget());
			conn.setSource(null);
			conn.setTarget(null);
		}
	}
	
	/* @see org.eclipse.gef.commands.Command#execute() */
	public void execute() {
		SmSpecification spec = StateMachineManager.getInstance().getStateMachine().getSpec();
		
		// Checking is suspended while transitions are detached and the state is removed.
		if (spec != null)
			spec.suspendChecking();
		
		detachConnections();
		stateMachine.removeState(state);
		
		if (spec != null)
			spec.resumeChecking();
	}
	
	/**
	 * Reattach the connections removed when the StateMachine Node was deleted
	 */
	private void reattachConnections() {
		for (int i = 0; i < connections.size(); i++) {
			Transition conn = connections.get(i);
			conn.setSource(connectionSources.get(conn));
			conn.setTarget(connectionTargets.get(conn));
		}
	}
	
	/**
	 * @param s the State to be deleted.
	 */
	public void setState(State s) {
		state = s;
	}
	
	public void setStateMachine(StateMachine machine) {
		stateMachine = machine;
	}
	
	/* @see org.eclipse.gef.commands.Command#undo() */
	public void undo() {
		SmSpecification spec = StateMachineManager.getInstance().getStateMachine().getSpec();
		
		if (spec != null)
			spec.suspendChecking();
		
		// The state is added back before its transitions are reconnected, reversing the order used
		// in execute.
		stateMachine.addState(state);
		reattachConnections();
		
		if (spec != null)
			spec.resumeChecking();
	}
}
