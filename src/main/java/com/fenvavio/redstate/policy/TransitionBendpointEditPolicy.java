/*
 * Turns bendpoint edits on a connection figure into commands on the Transition behind the host's
 * SmConnection. Create and move commands get the point in the connection's coordinates, its
 * offsets from the source and target anchor reference points, and the bendpoint index. Delete gets
 * only the request location and index.
 */
package com.fenvavio.redstate.policy;

import com.fenvavio.redstate.command.BendpointCommand;
import com.fenvavio.redstate.command.CreateBendpointCommand;
import com.fenvavio.redstate.command.DeleteBendpointCommand;
import com.fenvavio.redstate.command.MoveBendpointCommand;
import com.fenvavio.redstate.statemachine.SmConnection;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.requests.BendpointRequest;

public class TransitionBendpointEditPolicy extends BendpointEditPolicy {

	@Override
	protected Command getCreateBendpointCommand(BendpointRequest request)
	{
		CreateBendpointCommand cmd = new CreateBendpointCommand();
		
		Point p = request.getLocation();
		// Converts the request location in place into the connection's coordinates, matching the
		// anchor points translated below.
		getConnection().translateToRelative(p);
		cmd.setLocation(p);
		
		/** relative distances */
		Point ref1 = getConnection().getSourceAnchor().getReferencePoint();
		Point ref2 = getConnection().getTargetAnchor().getReferencePoint();
		getConnection().translateToRelative(ref1);
		getConnection().translateToRelative(ref2);
		// getDifference gives p minus the reference point as a Dimension; e.g. p at (50,40) with
		// the source reference at (10,10) gives (40,30).
		cmd.setRelativeDimensions(p.getDifference(ref1), p.getDifference(ref2));
		
		/** set the transition */
		SmConnection connection = (SmConnection)request.getSource().getModel();
		cmd.setTransition(connection.getTransition());
		
		/** set the index */
		cmd.setIndex(request.getIndex());
		
		return cmd;
	}

	@Override
	protected Command getMoveBendpointCommand(BendpointRequest request)
	{
		MoveBendpointCommand cmd = new MoveBendpointCommand();
		
		Point p = request.getLocation();
		getConnection().translateToRelative(p);
		cmd.setLocation(p);
		
		/** relative distances */
		Point ref1 = getConnection().getSourceAnchor().getReferencePoint();
		Point ref2 = getConnection().getTargetAnchor().getReferencePoint();
		getConnection().translateToRelative(ref1);
		getConnection().translateToRelative(ref2);
		// The same anchor offsets as on creation, computed for the moved point.
		cmd.setRelativeDimensions(p.getDifference(ref1), p.getDifference(ref2));
		
		/** set the transition */
		SmConnection connection = (SmConnection)request.getSource().getModel();
		cmd.setTransition(connection.getTransition());
		
		/** set the index */
		cmd.setIndex(request.getIndex());
		
		return cmd;
	}

	@Override
	protected Command getDeleteBendpointCommand(BendpointRequest request) {
		BendpointCommand cmd = new DeleteBendpointCommand();
		
		cmd.setLocation(request.getLocation());
		
		/** set the transition */
		SmConnection connection = (SmConnection)request.getSource().getModel();
		cmd.setTransition(connection.getTransition());
		
		/** set the index */
		cmd.setIndex(request.getIndex());
		
		return cmd;
	}
}
