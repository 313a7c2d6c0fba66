/*
 * Edit part for one State, drawn as a NodeFigure whose label shows the state's name. On every
 * model notification it refreshes its figure and both connection lists. A state with no stored
 * bounds gets a 65×35 box starting at (10,10), pushed right and down until it overlaps no other
 * state, and that box is written back to the model. Loop-back transitions leave from the figure's
 * right anchor and re-enter on its left, while all other connections, and connections still being
 * created, use the general anchor. The label's colour and tooltip reflect the state's warnings.
 */
package com.fenvavio.redstate.part;

import com.fenvavio.redstate.GraphEditor;
import com.fenvavio.redstate.figure.NodeFigure;
import com.fenvavio.redstate.policy.LabelDirectEditPolicy;
import com.fenvavio.redstate.policy.StateComponentEditPolicy;
import com.fenvavio.redstate.policy.StateGraphicalNodeEditPolicy;
import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class StateEditPart extends AbstractGraphicalEditPart implements
		Observer, NodeEditPart {

	/**
	 * Right-hand x limit for placement. Once a candidate box's x passes it, the search wraps to x
	 * = 10 on a new row.
	 */
	static int MAX_X = 800;
	
	public StateEditPart(State modelObject) {
		setModel(modelObject);
	}

	public void activate() {
		if (!isActive()) {
			((State) getModel()).addObserver(this);
			super.activate();
		}
	}

	/**
	 * Select a new unique constraint if possible. If the specified constraint
	 * is unique, return the specified constraint.
	 * 
	 * @param constraint
	 *            The initial constraint
	 * @return A unique constraint.
	 */
	protected Rectangle chooseNewConstraint(Rectangle constraint) {
		// Other states are read from the parent's model, so this needs a StateMachineEditPart
		// parent or the cast fails.
		StateMachine model = (StateMachine) ((StateMachineEditPart) getParent())
				.getModel();
		List<State> children = model.getStates();
		if (children.size() > 0) {
			boolean validPlacement = false;
			// Example: starting at (10,10,65,35), each overlap steps x by 3×65 = 195, to 205, 400,
			// 595, 790, then 985. Since 985 exceeds 800, x resets to 10 and y grows by 3×35 = 105,
			// to 115. This state itself is skipped because its constraint is still null here. The
			// rectangle passed in is modified in place, and the loop ends only when no other state
			// overlaps it.
			while (validPlacement == false) {
				validPlacement = true;
				for (State child : children) {
					if (child.getConstraint() != null
							&& child.getConstraint().intersects(constraint)) {
						validPlacement = false;
						break;
					}
				}
				if (validPlacement == false) {
					constraint.performTranslate(3 * constraint.width, 0);
					if (constraint.x > MAX_X) {
						constraint.x = 10;
						constraint.y += 3 * constraint.height;
					}
				}
			}
		}
		return constraint;
	}

	/**
	 * Installs EditPolicies.
	 */
	protected void createEditPolicies() {
		/* Install a policy to handle creating and moving connections */
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE,
				new StateGraphicalNodeEditPolicy());
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new StateComponentEditPolicy());
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new LabelDirectEditPolicy());
	}

	/**
	 * Opens an in-place label editor placed over this part's NodeFigure.
	 */
	private void performDirectEdit() {
		(new StateLabelEditManager(this, new LabelCellEditorLocator((NodeFigure) this.getFigure()))).show();
	}
	
	public void performRequest(Request req) {
		// Only direct-edit requests are handled. Other request types are ignored here rather than
		// passed to the superclass.
		if (req.getType() == RequestConstants.REQ_DIRECT_EDIT) {
			performDirectEdit();
		}
	}
	
	/**
	 * Creates the NodeFigure for this EditPart.
	 * 
	 * @return the new IFigure
	 */
	protected IFigure createFigure() {
		return new NodeFigure();
	}

	public void deactivate() {
		if (isActive()) {
			((State) getModel()).deleteObserver(this);
			super.deactivate();
		}
	}

	/**
	 * Returns a List containing Edges emanating from this shape.
	 * 
	 * @return The List of Edges
	 */
	protected List<SmConnection> getModelSourceConnections() {
		return ((State) getModel()).getSourceConnections();
	}

	/**
	 * Returns a List containing Edges for whose target is this shape.
	 * 
	 * @return The List of target Edges
	 */
	protected List<SmConnection> getModelTargetConnections() {
		return ((State) getModel()).getTargetConnections();
	}

	/**
	 * If the supplied ConnectionEditPart is sourced from this Part, return the
	 * source anchor.
	 * 
	 * @param connection
	 *            The source Edge
	 * @return The ConnectionAnchor
	 */
	public ConnectionAnchor getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart connection) {
		Transition transition = ((SmConnection) connection.getModel()).getTransition();
		if (transition != null && transition.isLoopBack())
			return ((NodeFigure) getFigure()).getRightConnectionAnchor();
		else {
			return ((NodeFigure) getFigure()).getConnectionAnchor();
		}
	}

	/**
	 * Return the source anchor.
	 * 
	 * @param request
	 *            - ignored.
	 * @return The ConnectionAnchor
	 */
	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		// While a connection is still being created there is no transition to inspect, so the
		// general anchor is used.
		return ((NodeFigure) getFigure()).getConnectionAnchor();
	}

	/**
	 * If the supplied ConnectionEditPart is targeted to this Part, return the
	 * target anchor.
	 * 
	 * @param connection
	 *            The target Edge
	 * @return The ConnectionAnchor
	 */
	public ConnectionAnchor getTargetConnectionAnchor(org.eclipse.gef.ConnectionEditPart connection) {	
		Transition transition = ((SmConnection) connection.getModel()).getTransition();
		if (transition != null && transition.isLoopBack())
			return ((NodeFigure) getFigure()).getLeftConnectionAnchor();
		else {
			return ((NodeFigure) getFigure()).getConnectionAnchor();
		}
	}

	/**
	 * Return the target anchor.
	 * 
	 * @param request
	 *            is ignored.
	 * @return The ConnectionAnchor
	 */
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return ((NodeFigure) getFigure()).getConnectionAnchor();
	}

	/**
	 * Update the View with the attributes of the Model.
	 */
	public void refreshVisuals() {
		NodeFigure nodeFig = (NodeFigure) getFigure();
		State stateModel = (State) getModel();
		StateMachineEditPart parent = (StateMachineEditPart) getParent();
		nodeFig.getLabel().setText(stateModel.getName());
		/*
		 * We use the layout manager to position states, and size them according
		 * to the Constraint provided by our Model. We make it unique here.
		 */
		Rectangle constraint = null;
		// A null constraint means the state has never been placed. The chosen box is saved, so
		// later refreshes reuse it instead of searching again.
		if (stateModel.getConstraint() == null) {
			/*
			 * Select a new unique constraint.
			 */
			Dimension defaultDimension = new Dimension(65, 35);
			Point defaultPoint = new Point(10, 10);
			Rectangle start = new Rectangle(defaultPoint.x, defaultPoint.y,
					defaultDimension.width, defaultDimension.height);
			constraint = chooseNewConstraint(start);
			/*
			 * Save the new default constraint in the State model.
			 */
			stateModel.setConstraint(constraint);
		} else
			constraint = new Rectangle(stateModel.getConstraint());
		// When bounds already exist, the layout gets a copy rather than the model's own rectangle.
		parent.setLayoutConstraint(this, nodeFig, constraint);
		// The tooltip is removed when warnings clear, so stale messages do not linger.
		if(stateModel.hasWarnings()) {
			nodeFig.getLabel().setForegroundColor(GraphEditor.TRANSITION_INFO_COLOR_WARNING);
			nodeFig.getLabel().setToolTip(new Label(stateModel.getWarningMessages()));
		} else {
			nodeFig.getLabel().setForegroundColor(GraphEditor.TRANSITION_INFO_COLOR_NORMAL);
			nodeFig.getLabel().setToolTip(null);
		}
	}

	/**
	 * Observable is a State. Update the view and the connections.
	 * 
	 * @param observable
	 *            The observable State.
	 * @param obj
	 *            unused
	 */
	public void update(Observable observable, Object obj) {
		refreshVisuals();
		// Both connection lists are refreshed on every notification, which adds or removes
		// connection edit parts to match getSourceConnections and getTargetConnections.
		refreshSourceConnections();
		refreshTargetConnections();
	}
}
