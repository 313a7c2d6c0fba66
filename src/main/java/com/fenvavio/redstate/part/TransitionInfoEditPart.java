/*
 * Shows a transition's signal and action text as a separate label node in a GEF diagram, and
 * serves as an endpoint for connections anchored at a corner of that label. While active it
 * observes its Transition model, and each notification resizes the label, recolours it for
 * warnings, repositions it and refreshes its connections. The first placement is derived from the
 * centres of the source and target states and stored back into the model. Selecting the label also
 * highlights the connection edit part registered for the transition's connection model, and a bold
 * font is built lazily from the label's current font and disposed on deactivate.
 */
package com.fenvavio.redstate.part;

import com.fenvavio.redstate.GraphEditor;
import com.fenvavio.redstate.figure.InfoFigure;
import com.fenvavio.redstate.policy.TransitionInfoComponentEditPolicy;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmConnection;
import com.fenvavio.redstate.statemachine.SmLogicalNull;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;
import com.fenvavio.redstate.utility.ClosestPointOnBox;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class TransitionInfoEditPart extends AbstractGraphicalEditPart implements Observer, NodeEditPart {
	
	/**
	 * X coordinate past which the placement searches wrap back to x = 10 and move down a row.
	 */
	static int MAX_X = 800;
	/**
	 * Captured from the label only when the bold font is first built, so until then an
	 * unhighlighted refresh passes null to setFont.
	 */
	Font regular = null;
	Font bold = null;
	private boolean highlight = false;

	public TransitionInfoEditPart(Transition trans) {
		super();
		setModel(trans);
	}
	
	public void activate() {
		// Guards against registering as an observer twice if activate is called again.
		if (!isActive()) {
			((Transition) getModel()).addObserver(this);
			super.activate();
		}
	}
	
	/**
	 * Returns a corner of the label relative to the source and target state boxes, passing null
	 * for a missing end; the result is in figure coordinates and the anchor makes it absolute.
	 */
	private Point getCornerPoint() {
		State source = ((Transition) getModel()).getSource();
		State target = ((Transition) getModel()).getTarget();
			
		Rectangle rect = ((InfoFigure) getFigure()).getBounds();
		return ClosestPointOnBox.getCornerPoint(source!=null ? source.getConstraint() : null, target!=null ? target.getConstraint(): null, rect);
	}
	
	
	protected void createEditPolicies() {
		// allow removal of the associated model element
		installEditPolicy(EditPolicy.COMPONENT_ROLE,
				new TransitionInfoComponentEditPolicy());
		// Looks up the connection's edit part through the viewer registry so that selecting the
		// label also highlights the line. If no ConnectionEditPart is registered for it, neither
		// part changes.
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new SelectionEditPolicy() {
			
			protected void showSelection() {
				EditPart p = (EditPart) getViewer().getEditPartRegistry().get(((Transition) getModel()).getConnectionModel());
				if (p instanceof ConnectionEditPart) {
					((ConnectionEditPart) p).setHighlight(true);
					TransitionInfoEditPart.this.setHighlight(true);
					((ConnectionEditPart) p).refreshVisuals();
					TransitionInfoEditPart.this.refreshVisuals();
				}
			}
			protected void hideSelection() {
				EditPart p = (EditPart) getViewer().getEditPartRegistry().get(((Transition) getModel()).getConnectionModel());
				if (p instanceof ConnectionEditPart) {
					((ConnectionEditPart) p).setHighlight(false);
					TransitionInfoEditPart.this.setHighlight(false);
					((ConnectionEditPart) p).refreshVisuals();
					TransitionInfoEditPart.this.refreshVisuals();
				}
			}
			
		});
	}
	
	protected IFigure createFigure() {
		return new InfoFigure();
	}

    public void deactivate() {
        if ( isActive() ) {
            ((Transition)getModel()).deleteObserver( this );
            super.deactivate();
        }
        // Only the bold font is disposed; regular comes from the label and is not created here.
        if (bold != null) {
        	bold.dispose();
        }
    }
    
	protected List<SmConnection> getModelSourceConnections() {
		return ((Transition)getModel()).getSourceConnections();
	}

	protected List<SmConnection> getModelTargetConnections() {
		return ((Transition)getModel()).getTargetConnections();
	}
	
	/**
	 * All four anchor methods return the same kind of anchor whatever the request or connection.
	 */
	public ConnectionAnchor getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart connectionEditPart) { 
		return new NearestCornerConnectionAnchor(getFigure(), getCornerPoint());
		}
	public ConnectionAnchor getSourceConnectionAnchor(Request request) { 
		return new NearestCornerConnectionAnchor(getFigure(), getCornerPoint());
		}
	public ConnectionAnchor getTargetConnectionAnchor(org.eclipse.gef.ConnectionEditPart connectionEditPart) {
		return new NearestCornerConnectionAnchor(getFigure(), getCornerPoint());
		}
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return new NearestCornerConnectionAnchor(getFigure(), getCornerPoint());
		}
	
	public class NearestCornerConnectionAnchor extends AbstractConnectionAnchor {

		Point thePoint;
		public NearestCornerConnectionAnchor(IFigure owner, Point pt) {
			super();
			this.setOwner(owner);
			thePoint = pt;
		}

		/**
		 * Ignores the reference point and recomputes the corner on every call, so the anchor
		 * follows the label and states as they move rather than using thePoint.
		 */
		public Point getLocation(Point reference) {
			Point p = TransitionInfoEditPart.this.getCornerPoint();
			this.getOwner().translateToAbsolute(p);
			return p;
		}
		
	}
	
	public void refreshVisuals() {
		InfoFigure infoFigure = (InfoFigure) getFigure();
		Transition model = (Transition) this.getModel();
		StateMachineEditPart parent = (StateMachineEditPart) this.getParent();

		if (model.hasWarnings()) {
			infoFigure.getLabel().setForegroundColor(GraphEditor.TRANSITION_INFO_COLOR_WARNING);
			infoFigure.getLabel().setToolTip(new Label(model.getWarningMessages()));
		} else {
			infoFigure.getLabel().setForegroundColor(GraphEditor.TRANSITION_INFO_COLOR_NORMAL);
			infoFigure.getLabel().setToolTip(null);
		}
		if (highlight) {
			infoFigure.getLabel().setFont(getBoldFont());
		} else {
			infoFigure.getLabel().setFont(regular);
		}
		infoFigure.getLabel().setText(makeLabelText());
				
		Rectangle r = null;
		// A label with no preferred width falls back to 65x35, the same size getMidPoint subtracts
		// when centring.
		Dimension d = infoFigure.getLabel().getPreferredSize();
		if (d.width <= 0)
			d = new Dimension(65, 35);

		// The first refresh stores a midpoint-based rectangle in the model; later refreshes keep
		// the stored location and only resize it to the text.
		if (model.getConstraint() == null) {
			Point pt = getMidPoint();
			r = new Rectangle(pt.x, pt.y, d.width, d.height);
			model.setConstraint(r);
		} else {
			r = new Rectangle(model.getConstraint());
			r.width = d.width;
			r.height = d.height;
		}
		parent.setLayoutConstraint(this, infoFigure, r);
	}
	
	/**
	 * Builds two lines, signal then action; for example, a signal named "go" with no logic and no
	 * action gives "go:(no test)\n(no action)".
	 */
	private String makeLabelText() {
		SmSignal sig = ((Transition) getModel()).getSignal();
		SmAction act = ((Transition) getModel()).getAction();
		String sigTxt, actTxt;
		if (sig == null) {
			sigTxt = "(no signal)";
		} else {
			if (sig.getLogic() == null || (sig.getLogic() instanceof SmLogicalNull)) {
				sigTxt = sig.getName()+":"+"(no test)";
			} else {
				sigTxt = sig.getLogic().getDescription();
			}
		}
		if (act == null) {
			actTxt = "(no action)";
		} else {
			actTxt = act.getName()+":"+act.getActionElDescriptions();
		}
		
		return sigTxt+"\n"+actTxt;
	}
	
	protected Label makeToolTipLabel() {
		SmSignal sig = ((Transition) getModel()).getSignal();
		SmAction act = ((Transition) getModel()).getAction();
		String sigTip, actTip;
		// A missing signal or action leaves only its prefix in the tooltip text.
		if (sig == null) {
			sigTip = "";
		} else {
			sigTip = sig.getDescription();
		}
		if (act == null) {
			actTip = "";
		} else {
			actTip = act.getDescription();
		}
		Label l = new Label();
		l.setText("Signal Description: "+sigTip+"\nAction Description: "+actTip);
			
		return l;
	}

	
	
	/**
	 * Centres a default-sized 65x35 label between the two state centres. For example, centres
	 * (100,100) and (300,200) give ((400-65)/2, (300-35)/2) = (167,132).
	 */
	protected Point getMidPoint() {
		Point start = null;
		Point end = null;
		Transition trans = (Transition) this.getModel();
		
		if (trans.getSource() != null) {
			start = trans.getSource().getConstraint().getCenter();
		}
		if (trans.getTarget() != null) {
			end = trans.getTarget().getConstraint().getCenter();
		}
		// With only one end present, both points are set to that end's centre so the same-point
		// branch below is taken.
		if (start == null) {
			if (end == null) {
				start = new Point(0, 0);
				end = new Point(0,0);
			} else {
				start = end.getCopy();
			}
		} else {  // start not null
			if (end == null) {
				end = start.getCopy();
			}
		}
		// Covers self-loops and single-ended transitions, offsetting by (20,40) from the state's
		// top-right corner.
		if (start.equals(end)) {
			// place the info to the top/right of the source state, or of the target with no source
			Point p = new Point(20, 40);
			p=p.translate((trans.getSource() != null ? trans.getSource() : trans.getTarget()).getConstraint().getTopRight());
			return p;
		}
		return new Point((start.x+end.x-65)/2, (start.y+end.y-35)/2);
	}
	
	/**
	 * Mutates and returns r, shifting it right by three widths while it intersects any state or
	 * transition constraint, including this transition's own if listed. For example, x = 700 with
	 * width 50 moves to 850, which exceeds MAX_X, so x becomes 10 and y grows by three heights.
	 * With no states or transitions, r is returned unchanged.
	 */
	protected Rectangle chooseNewConstraint(Rectangle r) {
		StateMachine sm = (StateMachine) ((StateMachineEditPart) this.getParent()).getModel();
		List<State> states = sm.getStates();
		List<Transition> trans = sm.getTransitions();
		
		if (states.size() + trans.size() > 0) {
			boolean ok = false;
			while (!ok) {
				ok = true;
				Iterator<State> iter = states.iterator();
				while (iter.hasNext()) {
					State s = iter.next();
					if (s.getConstraint() != null) {
						if (s.getConstraint().intersects(r)) {
							ok = false;
							break;
						}
					}
				}
				Iterator<Transition> iter2 = trans.iterator();
				while (iter2.hasNext()) {
					Transition t = iter2.next();
					if (t.getConstraint() != null) {
						if (t.getConstraint().intersects(r)) {
							ok = false;
							break;
						}
					}
				}
				
				if (!ok) {
					r.performTranslate(3*r.width, 0);
					if (r.x > MAX_X) {
						r.x = 10;
						r.y += 3 * r.height;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Same search as chooseNewConstraint.
	 */
	protected Rectangle chooseNewConstraintBetweenStates(Rectangle r) {
		StateMachine sm = (StateMachine) ((StateMachineEditPart) this.getParent()).getModel();
		List<State> states = sm.getStates();
		List<Transition> trans = sm.getTransitions();
		
		if (states.size() + trans.size() > 0) {
			boolean ok = false;
			while (!ok) {
				ok = true;
				Iterator<State> iter = states.iterator();
				while (iter.hasNext()) {
					State s = iter.next();
					if (s.getConstraint() != null) {
						if (s.getConstraint().intersects(r)) {
							ok = false;
							break;
						}
					}
				}
				Iterator<Transition> iter2 = trans.iterator();
				while (iter2.hasNext()) {
					Transition t = iter2.next();
					if (t.getConstraint() != null) {
						if (t.getConstraint().intersects(r)) {
							ok = false;
							break;
						}
					}
				}
				
				if (!ok) {
					r.performTranslate(3*r.width, 0);
					if (r.x > MAX_X) {
						r.x = 10;
						r.y += 3 * r.height;
					}
				}
			}
		}
		return r;
	}


	@Override
	public void update(Observable o, Object arg) {
		// Refreshes the label first and then its connections.
		figure.getPreferredSize();
 		refreshVisuals();
 		refreshSourceConnections();
 		refreshTargetConnections();
	}

	// make the label bold when selected.
	public void setHighlight(boolean b) {
		// Only stores the flag; the caller must call refreshVisuals afterwards, as the selection
		// policy does.
		highlight = b;
	}

	
	/**
	 * Applies SWT.BOLD to every FontData entry of the label's font. If the label has no font it
	 * returns without creating bold, so getBoldFont then yields null.
	 */
	private void makeHighlightFont() {
		regular = ((InfoFigure) getFigure()).getLabel().getFont();
		if (regular == null)
			return;
	    FontData[] data = regular.getFontData();
		for (int fi=0; fi<data.length; fi++) {
			data[fi].setStyle(SWT.BOLD);
		}
	    if (bold != null)
	    	bold.dispose();
	    bold = new Font(regular.getDevice(), data);
	}
	
	private Font getBoldFont() {
		if (bold == null) {
			makeHighlightFont();
		}
		return bold;
	}
}
