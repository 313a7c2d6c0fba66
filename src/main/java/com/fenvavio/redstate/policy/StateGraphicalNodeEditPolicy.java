/*
 * Turns connection gestures on states into transition commands. Creating a transition takes two
 * steps in order. At the click on the source state, a TransitionCreateCommand is built and stored
 * in the request as its start command. At the click on the target state, that same command is
 * taken back and given its target. Reconnecting either end yields a command that pairs the state
 * under the cursor with the dragged connection's SmConnection model.
 */
package com.fenvavio.redstate.policy;

import com.fenvavio.redstate.command.TransitionCreateCommand;
import com.fenvavio.redstate.command.TransitionReconnectSourceCommand;
import com.fenvavio.redstate.command.TransitionReconnectTargetCommand;
import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

public class StateGraphicalNodeEditPolicy extends GraphicalNodeEditPolicy {

	protected Command getConnectionCompleteCommand(CreateConnectionRequest request)
	{

		// Reuses the command stored at the source click, so the source and new Transition set
		// there are kept.
		TransitionCreateCommand cmd = (TransitionCreateCommand)request.getStartCommand();
		cmd.setTarget((State)getHost().getModel());
		return cmd;
	}

	protected Command getConnectionCreateCommand(CreateConnectionRequest request)
	{
		
		TransitionCreateCommand createCommand = new TransitionCreateCommand();

		createCommand.setSource((State)getHost().getModel());

		createCommand.setConnection((Transition)request.getNewObject());

		request.setStartCommand(createCommand);

		return createCommand;
	}

	/**
	 * Returns a command to reconnect the source endpoint of a connection
	 * @param request the reconnection request
	 * @return the command
	 */
	protected Command getReconnectSourceCommand(ReconnectRequest request) 
	{
		TransitionReconnectSourceCommand cmd = new TransitionReconnectSourceCommand();
		
		// request.getTarget() is the edit part the end is dropped on, which becomes the new source
		// state.
		cmd.setSource((State)request.getTarget().getModel());
		cmd.setConnection((SmConnection)request.getConnectionEditPart().getModel());
		
		return cmd;
	}

	/**
	 * Returns a command to reconnect the target endpoint of a connection
	 * @param request the reconnection request
	 * @return the command
	 */
	protected Command getReconnectTargetCommand(ReconnectRequest request)
	{
		TransitionReconnectTargetCommand cmd = new TransitionReconnectTargetCommand();
		
		cmd.setTarget((State)request.getTarget().getModel());
		cmd.setConnection((SmConnection)request.getConnectionEditPart().getModel());
		
		return cmd;
	}

}
