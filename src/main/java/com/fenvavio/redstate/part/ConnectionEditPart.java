/*
 * GEF edit part that draws one SmConnection as a spline curve with an arrowhead, shaped by its
 * transition's bendpoints. It observes its model between activate and deactivate and redraws on
 * every notification. Selecting the connection highlights both its line (width 2) and the
 * TransitionInfoEditPart registered for the same transition, and deselecting clears both.
 */
package com.fenvavio.redstate.part;

import com.fenvavio.redstate.policy.ConnectionEditPolicy;
import com.fenvavio.redstate.policy.TransitionBendpointEditPolicy;
import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.TransitionBendpoint;
import com.fenvavio.redstate.utility.SplineCurveConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RelativeBendpoint;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

public class ConnectionEditPart extends AbstractConnectionEditPart implements Observer {
	
	/**
	 * The connection figure, created in createFigure or lazily in update. refreshVisuals
	 * dereferences it, so it must exist before that call.
	 */
	PolylineConnection plc;
	
	/**
	 * Set by the selection policy and read by refreshVisuals to choose the line width.
	 */
	protected boolean highlight;
	
	public ConnectionEditPart(SmConnection modelObject) {
		this.setModel(modelObject);
	}

	public void activate() {
		if (!isActive()) {
			((SmConnection)getModel()).addObserver(this);
			super.activate();
		}
	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.CONNECTION_ROLE, new ConnectionEditPolicy());
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
		this.installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new TransitionBendpointEditPolicy());
		// add a policy for selection
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new SelectionEditPolicy() {
			@Override
			protected void showSelection() {
				SmConnection smConnection = ((SmConnection)getModel());
				// The info label is looked up in the viewer's registry by its transition model
				// object. If no TransitionInfoEditPart is registered for it, neither part is
				// highlighted.
				EditPart ep = (EditPart) getViewer().getEditPartRegistry().get(smConnection.getTransition());
				if (ep instanceof TransitionInfoEditPart) {
					setHighlight(true);
					((TransitionInfoEditPart) ep).setHighlight(true);
					((TransitionInfoEditPart) ep).refreshVisuals();
					refreshVisuals();
				}
			}

			@Override
			protected void hideSelection() {
				SmConnection smConnection = ((SmConnection)getModel());
				EditPart ep = (EditPart) getViewer().getEditPartRegistry().get(smConnection.getTransition());
				if (ep instanceof TransitionInfoEditPart) {
					setHighlight(false);
					((TransitionInfoEditPart) ep).setHighlight(false);
					((TransitionInfoEditPart) ep).refreshVisuals();
					refreshVisuals();
				}
			}
		});
	}
	
	protected IFigure createFigure() {
		plc = new SplineCurveConnection();
	
		plc.setTargetDecoration(new PolygonDecoration());
		// Bendpoints are applied before the figure is returned, so the first paint already follows
		// the model's route.
		refreshBendpoints(plc);
		return plc;
	}
	
	public void deactivate() {
		if (isActive()) {
			((SmConnection)getModel()).deleteObserver(this);
			super.deactivate();
		}
	}
	
	public void refreshVisuals() {
		if (isHighlighted())
			plc.setLineWidth(2);
		else
			plc.setLineWidth(1);
		// Bendpoints are rebuilt on every refresh, so moved bendpoints in the model show up
		// without recreating the figure.
		refreshBendpoints(getConnectionFigure());
		super.refreshVisuals();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (plc == null) {
			plc = new SplineCurveConnection();
			plc.setTargetDecoration(new PolygonDecoration());
		}
		refreshVisuals();
	}
	
	@SuppressWarnings("unchecked")
	protected void refreshBendpoints(Connection connection) {
		// Each model bendpoint becomes a draw2d RelativeBendpoint, positioned from its two
		// relative dimensions against the connection's current end points.
		List<TransitionBendpoint> modelConstraint = ((SmConnection) getModel()).getTransition().getBendpoints();
		
		List edgePoints = new ArrayList();
		
		for (int i = 0; i < modelConstraint.size(); i++) {
			TransitionBendpoint bendpoint = modelConstraint.get(i);
			RelativeBendpoint rbp = new RelativeBendpoint(connection);
			rbp.setRelativeDimensions(bendpoint.getFirstRelativeDimension(), bendpoint.getSecondRelativeDimension());
			// the weight is the bendpoint's relative position along the connection,
			// spread evenly, e.g. a single bendpoint sits at 0.5 (in the middle)
			rbp.setWeight((i+1) / ((float)modelConstraint.size() + 1));
			edgePoints.add(rbp);
		}
		// With no model bendpoints an empty list is set, which clears any bendpoints set earlier.
		connection.setRoutingConstraint(edgePoints);
	}

	public void setHighlight(boolean b) {
		highlight = b;
	}
	
	public boolean isHighlighted() {
		return highlight;
	}
}
