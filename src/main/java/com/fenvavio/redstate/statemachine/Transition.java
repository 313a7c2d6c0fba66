/*
 * Models one transition of a state machine diagram: it links a source and a target state, an
 * optional signal and action, a label rectangle (the constraint) and a list of bendpoints, and it
 * can be saved to and loaded from an IMemento. Each setter unregisters the transition from the old
 * linked object, registers it with the new one, runs selfCheck and then notifies observers with a
 * tag. The owning machine observes the transition, and the transition in turn observes its action
 * and signal, so their changes reach the machine too. Attaching a state recomputes the label
 * position and the default bendpoint; reposition moves the label when one endpoint state moves.
 * Sorting uses the manager's primary key, then its secondary key as a tie-break.
 */
package com.fenvavio.redstate.statemachine;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.utility.ClosestPointOnBox;
import com.fenvavio.redstate.utility.Vector2d;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.IMemento;

public class Transition extends SmNode implements Comparable<Transition>, Observer {

    /**
     * Source state; the current state is given the transition and directConnection through
     * setSource.
     */
    private State current;

    /**
     * Target state, kept in step with the target state's lists by setTarget.
     */
    private State next;

    private SmAction action;

    private SmSignal signal;

    // x, y, w, h
    private Rectangle constraint;
    
    // memento keys used when saving and loading
    private static final String TAG_TRANSITION_CUR = "current";
    private static final String TAG_TRANSITION_X = "x";
    private static final String TAG_TRANSITION_Y = "y";
    private static final String TAG_TRANSITION_W = "w";
    private static final String TAG_TRANSITION_H = "h";
    private static final String TAG_PRIORITY = "priority";
    private static final String TAG_TRANSITION_NEXT = "next";
    private static final String TAG_TRANSITION_ACT = "action";
    private static final String TAG_TRANSITION_SIG = "signal";
    private static final String TAG_TRANSITION_CURVE = "curve";
    private static final String TAG_TRANSITION_CURVE_POINT = "point";
    private static final String TAG_TRANSITION_CURVE_NUM = "num";
    private static final String TAG_TRANSITION_CURVE_INDEX = "index";
    private static final String TAG_TRANSITION_CURVE_D1X = "d1x";
    private static final String TAG_TRANSITION_CURVE_D1Y = "d1y";
    private static final String TAG_TRANSITION_CURVE_D2X = "d2x";
    private static final String TAG_TRANSITION_CURVE_D2Y = "d2y";
    private static final String TAG_TRANSITION_CURVE_WEIGHT = "weight";
    
    /**
     * Created once in the constructor and reused; it is registered as a source connection on the
     * current state and as a target connection on the next state.
     */
    private SmConnection directConnection;
    
    /**
     * A single bendpoint held apart from the bendpoints list; save does not write it.
     */
    private TransitionBendpoint bendpoint;

    /**
     * Bendpoint position relative to the constraint centre, filled lazily by getBendpointPos so
     * that the bendpoint moves with the label.
     */
    Dimension bendpointOffset;
    
    /**
     * Larger values sort first under SORT_PRIORITY.
     */
    private int priority;
    
    /**
     * Rebuilt by initaliseBendpoints on layout resets; the save and load methods write and read
     * this list.
     */
    protected List<TransitionBendpoint> bendpoints = new ArrayList<TransitionBendpoint>(1);
    
    /**
     * Feeds getName, so it must stay unique within the machine for saved names to stay apart.
     */
    private int sortIndex;

    public Transition(State source, State target, SmSignal signal, SmAction action, StateMachine machine) {
        super();
        directConnection = new SmConnection(this);
        // Eclipse Assert throws when the machine is null, so no transition exists without a
        // machine.
        Assert.isNotNull(machine, "All transitions must belong to a State Machine.");
        setSource(source);
        setTarget(target);
        setSignal(signal);
        setAction(action);

        // A sortIndex of -1 marks a transition that has no index yet; setSource replaces it with
        // one from the new source's parent when a source is first attached.
        if (source != null) {
            this.sortIndex = machine.getNextTransitionIndex();
        } else {
            this.sortIndex = -1;
            // this is undesireable as if no source is set then its added to the bottom of each sorted transition list
        }

        // Add observers after setting the source, target, signal, action
        this.stateMachine = machine;
        if (machine != null) {
            addObserver(machine);
        }
    }

    /**
     * Null sorts after any non-null value, and names compare without regard to case; for example,
     * null against a signal named "go" returns 1, so the transition with no signal comes last.
     */
    private int compareGivenNulls(Named n1, Named n2) {
        if (n1 == null) {
            if (n2 == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (n2 == null) {
            return -1;
        }
        return n1.getName().compareToIgnoreCase(n2.getName());
    }

    /**
     * The secondary key is consulted only when the primary key gives 0.
     */
    public int compareTo(Transition o) {
        int compare = compareUsing(o , StateMachineManager.getInstance().getCompareBy());
        if (compare != 0) {
            return compare;
        } 
        return compareUsing(o , StateMachineManager.getInstance().getCompareBySecondary());
    }
    
    /**
     * This transition's own fields supply n1 and the other transition's getters supply n2, so a
     * positive result puts this transition after o.
     */
    public int compareUsing(Transition o, int order) {
        Named n1 = null;
        Named n2 = null;
        switch (order) {
        case StateMachineManager.SORT_CURRENT:
            n1 = current;
            n2 = o.getSource();
            break;
        case StateMachineManager.SORT_NEXT:
            n1 = next;
            n2 = o.getTarget();
            break;
        case StateMachineManager.SORT_ACTION:
            n1 = action;
            n2 = o.getAction();
            break;
        case StateMachineManager.SORT_SIGNAL:
            n1 = signal;
            n2 = o.getSignal();
            break;
        case StateMachineManager.SORT_PRIORITY:
            // priority sorting, higher priority first
            if (priority > o.getPriority()){
                return -1;
            } else if (priority == o.getPriority()){
                return 0;
            } else {
                return 1;
            }
        default:
            // Assert.isLegal(false) throws, so an unknown order never reaches compareGivenNulls.
            Assert.isLegal(false, "Unknown sort order passed to transiton");
        }
        return compareGivenNulls(n1, n2);
    }

    public SmAction getAction() {
        return action;
    }

    /**
     * @return x, y, w, h
     */
    public Rectangle getConstraint() {
        return constraint;
    }

    /**
     * For example, a sortIndex of 7 yields "trans7", and a transition that has no index yet yields
     * "trans-1".
     */
    public String getName() {
        return "trans" + sortIndex; //$NON-NLS-1$
    }
    
    public int getPriority() {
        return priority;
    }

    public SmSignal getSignal() {
        return signal;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public State getSource() {
        return current;
    }

    public State getTarget() {
        return next;
    }

    /**
     * True only when both ends are the same non-null state instance.
     */
    public boolean isLoopBack() {
        if (current != null && next != null && next == current) {
            return true;
        }
        return false;
    }

    /**
     * Passing null through each setter unregisters the transition from its states, signal and
     * action and sends a notification each time; observers of the transition itself, such as the
     * machine, stay registered.
     */
    public void selfDestruct() {
        setSource(null);
        setTarget(null);
        setSignal(null);
        setAction(null);
    }

    public void setAction(SmAction action) {
        // Returning early on the same instance stops a double registration and a notification with
        // nothing changed.
        if (this.action == action) {
            return;
        }
        if (this.action != null) {
            this.action.deleteObserver(this);
            this.action.removeTransition(this);
        }
        this.action = action;
        if (this.action != null) {
            this.action.addObserver(this);
            this.action.addTransition(this);
        }
        selfCheck(SmNode.CHANGED_ACTION);
        setChanged();
        notifyObservers(TAG_TRANSITION_ACT);
    }

    /**
     * @param constraint x, y, w, h
     */
    public void setConstraint(Rectangle constraint) {
        // Unlike the other setters, this one has no equality check and passes the rectangle itself
        // to observers instead of a string tag.
        this.constraint = constraint;
        setChanged();
        notifyObservers(constraint);
    }

    public void setPriority(int priority) {
        // Returning early on an equal value keeps selfCheck and observers quiet when nothing
        // changes.
        if (this.priority == priority) {
            return;
        }
        this.priority = priority;
        selfCheck(SmNode.CHANGED_PRIORITY);
        setChanged();
        notifyObservers(TAG_PRIORITY);
    }
    
    public void setSignal(SmSignal signal) {
        // An unchanged signal returns at once, so observers and selfCheck are not triggered twice.
        if (signal == this.signal) {
            return;
        }
        if (this.signal != null) {
            this.signal.removeTransition(this);
            this.signal.deleteObserver(this);
        }
        this.signal = signal;
        if (this.signal != null) {
            this.signal.addTransition(this);
            this.signal.addObserver(this);
        }
        selfCheck(SmNode.CHANGED_SIGNAL);
        setChanged();
        notifyObservers(TAG_TRANSITION_SIG);
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setSource(State state) {
        // The early return keeps the state from receiving the same transition and connection
        // twice.
        if (state == current) {
            return;
        }
        if (current != null) {
            current.removeSourceTransition(this);
            current.removeSourceConnection(directConnection);
        }
        current = state;
        if (current != null) {
            current.addSourceTransition(this);
            current.addSourceConnection(directConnection);
            // A new transition was just added to this composite. Update its sort index
            if (sortIndex == -1){
                this.sortIndex = current.getParent().
                    getNextTransitionIndex();
            }
            // The label is only re-placed when a source is attached; detaching a source leaves the
            // constraint where it was.
            resetConstraint();
        }
        selfCheck(SmNode.CHANGED_CURRENT);
        setChanged();
        notifyObservers("source");
    }

    /**
     * Chooses a label position from the endpoint centres; when both states have constraints, the
     * target's rectangle is the one kept, because it is assigned second.
     */
    protected void resetConstraint() {
        Point start = null;
        Point end = null;
        Rectangle containingRectangle = null;
        if (getSource() != null && getSource().getConstraint() != null) {
            start = getSource().getConstraint().getCenter();
            containingRectangle = getSource().getConstraint();
        }
        if (getTarget() != null && getTarget().getConstraint() != null) {
            end = getTarget().getConstraint().getCenter();
            containingRectangle = getTarget().getConstraint();
        }
        if (start == null) {
            if (end == null) { // both endpoints null?!
                start = new Point(0,  0);
                end = new Point(0,  0);
            } else {
                start = end.getCopy();
            }
        } else if (end == null) {
            end = start.getCopy();
        }
        if (containingRectangle == null) {
            containingRectangle = new Rectangle(20, 20, 60, 30);
        }

        Point topLeft;
        // Equal endpoints mean a loop or only one known end, so the label goes beside the box
        // rather than on a line; e.g. a box at (100,50,60,30) has its top right at (160,50), so
        // the top left becomes (180,90).
        if (start.equals(end)) {
            // Place near the loop
            Point offset = new Point(20,40);
            Point topRight = containingRectangle.getTopRight();
            topLeft = offset.translate(topRight);
        } else {
            // Place after the line of the transition
            topLeft = new Point((start.x + end.x - 65) / 2, (start.y + end.y - 35) / 2);
        }
        // An existing constraint keeps its size and is moved in place without notifying observers;
        // a new one is 80 by 40.
        if(constraint != null){
            constraint.x = topLeft.x;
            constraint.y= topLeft.y;
        } else {
            constraint = new Rectangle(topLeft.x, topLeft.y, 80, 40);
        }
        
        // The bendpoints are rebuilt from the new layout, which drops any custom bendpoints.
        initaliseBendpoints();
    }

    /*
     *  reposition, the constraint is in absolute co-ordinates, so it is
     *  moved to keep its position relative to the line between the
     *  source and target.
     */
    public void reposition(State movedContainer, Point movedContainerPosition) {
        // movedContainerPosition takes the place of the moved state's new centre, since the maths
        // below sets it against the centres of the other state.
        if (constraint == null || movedContainerPosition == null || movedContainer == null) {
            return; // nothing to do
        }

        Point start = null;
        Point end = null;
        Vector2d offset = null;
        boolean selfLink = false;

        if (getSource() != null && getSource().getConstraint() != null) {
            start = getSource().getConstraint().getCenter();
        }
        if (getTarget() != null && getTarget().getConstraint() != null) {
            end = getTarget().getConstraint().getCenter();
        }

        // When only one endpoint is known, the transition is handled like a self link and the
        // label is simply shifted.
        if (start == null) {
            if (end == null) { // both endpoints null?!
                start = new Point(0,  0);
                end = new Point(0,  0);

            } else { // start is null
                start = end.getCopy();
                selfLink = true;

            }
        } else if (end == null) { // end is null, and start isn't
            end = start.getCopy();
            selfLink = true;
        }

        Point movedStart;
        Point movedEnd;
        if (movedContainer == getSource() && movedContainer == getTarget()) { // a self link
            movedStart = movedContainerPosition;
            movedEnd = movedContainerPosition;
        } else if (movedContainer == getSource()) { // moved starting point?
            movedStart = movedContainerPosition;
            movedEnd = end;
        } else if (movedContainer == getTarget()) { // moved ending point?
            movedStart = start;
            movedEnd = movedContainerPosition;
        } else {
            // nothing to do!
            return;
        }

        // The offset is the label centre measured from the new position; below it is added back to
        // the old start centre.
        if (movedStart.equals(movedEnd) || selfLink) { // a self link
            // this is easy, just shift the constraint
            offset = new Vector2d(constraint.getCenter().x - movedContainerPosition.x, constraint.getCenter().y -movedContainerPosition.y);
        } else {
            // d is how far along the new line the label centre projects, as a fraction of its
            // length, and dperp is its perpendicular part scaled the same way.
            Vector2d position = new Vector2d(movedEnd.x- movedStart.x, movedEnd.y - movedStart.y);
            Vector2d relativePosition = new Vector2d(constraint.getCenter().x - movedStart.x, constraint.getCenter().y -movedStart.y);

            Vector2d positionPerp =  new Vector2d(-position.y, position.x);
            double squareLen = position.lengthSquared();
            // A zero length would make d and dperp NaN or infinite, so the label is left as it is.
            if(squareLen == 0.0) {
                // moved container and target at same position somehow? Do nothing
                return;
            }

            // calculate the difference along the line we are moving,
            // this direction is (end - start).
            double d = position.dot(relativePosition) / squareLen;
            // calculate the perpendicular movement required
            double dperp = positionPerp.dot(relativePosition) / squareLen;

            Vector2d oldLineLen = new Vector2d(end.x-start.x, end.y- start.y);
            Vector2d oldLine = new Vector2d(-oldLineLen.y, oldLineLen.x);
            oldLine.normalize();

            // scale the new line
            Vector2d scaledLine = oldLine.mult(Math.sqrt(squareLen));
            // Example: with start (0,0), end (100,0), the target moved to (200,0) and the label
            // centre at (50,10), d = 0.25 and dperp = 0.05, so the offset is (25,0) + (0,200)*0.05
            // = (25,10).
            offset = oldLineLen.mult(d) .plus( scaledLine .mult(dperp));
        }

        // The casts truncate toward zero, and subtracting half the size turns the new centre into
        // a top-left corner.
        int x = start.x + (int)offset.x - (constraint.width/2);
        int y = start.y + (int)offset.y - (constraint.height/2);

        // This goes through setConstraint so that observers see the move.
        this.setConstraint(new Rectangle(x, y, constraint.width, constraint.height));
    }

    /**
     * Mirrors setSource, but it does not assign a sortIndex.
     */
    public void setTarget(State state) {
        if (state == next) {
            return;
        }
        if (next != null) {
            next.removeTargetTransition(this);
            next.removeTargetConnection(directConnection);
        }
        next = state;
        if (next != null) {
            next.addTargetTransition(this);
            next.addTargetConnection(directConnection);
            resetConstraint();
        }
        selfCheck(SmNode.CHANGED_NEXT);
        setChanged();
        notifyObservers("target");
    }

    /**
     * Relays any change of the linked action or signal as a change of this transition, using the
     * same tags as the setters, so the machine hears of it; other observables are ignored.
     */
    public void update(Observable o, Object arg) {
        if (o instanceof SmAction) {
            selfCheck(SmNode.CHANGED_ACTION);
            setChanged();
            notifyObservers(TAG_TRANSITION_ACT);
            return;
        }

        if (o instanceof SmSignal) {
            selfCheck(SmNode.CHANGED_SIGNAL);
            setChanged();
            notifyObservers(TAG_TRANSITION_SIG);
            return;
        }

    }

    public String getWarningMessages() {
        StringBuffer message = new StringBuffer();

        // Without a machine spec there are no message texts to look up, so the result is empty.
        if (stateMachine == null || stateMachine.getSpec() == null) {
            return ""; //$NON-NLS-1$
        }

        int count = countWarnings();
        if (count == 0) {
            message.append("No problems detected for this transition");
        } else if (count == 1) {
            message.append("There is a problem with this transition:");
        }
        if (count > 1) {
            message.append("There are problems with this transition:");
        }

        // Each warning adds one line of the form "\n o <text>"; two warnings give the plural
        // header and then two bullet lines.
        for (Integer warningNum : getWarnings()) {
            message.append('\n');
            message.append(" o "); //$NON-NLS-1$
            message.append(stateMachine.getSpec().getWarningMessage(warningNum.intValue()));
        }

        return message.toString();
    }

    /**
     * @return the bendpoint
     */
    public TransitionBendpoint getBendpoint() {
        return bendpoint;
    }

    /**
     * @param bendpoint the bendpoint to set
     */
    public void setBendpoint(Bendpoint bendpoint) {
        // The cast throws ClassCastException for any Bendpoint that is not a TransitionBendpoint.
        this.bendpoint = (TransitionBendpoint)bendpoint;
        setChanged();
        notifyObservers("bendpoint");
    }

    public Point getBendpointPos() {
        // The first call caches the offset between the default location and the label centre; e.g.
        // default (120,80) and centre (100,60) give (20,20), and later, with the centre at
        // (150,60), the result is (170,80).
        if(bendpointOffset == null) {
            Point successPos = getDefaultBendpointLocation();
            if(successPos == null || getConstraint() == null) {
                return null;
            }
            bendpointOffset = successPos.getDifference( getConstraint().getCenter());
        }
        Point midPoint = getConstraint().getCenter();
        return midPoint.getTranslated(bendpointOffset);
    }

    public void setBendpointPos(Point pos) {
        if(pos == null || getConstraint() == null) {
            return;
        }
        // Stored as an offset from the label centre, not as an absolute point, so it follows later
        // label moves.
        bendpointOffset = pos.getDifference(getConstraint().getCenter());
        setChanged();
        notifyObservers("bendpoint");
    }
    
    private Point getDefaultBendpointLocation() {
        Point res = null;
        // Returns null unless both states and all three rectangles exist; only then does
        // ClosestPointOnBox pick the point.
        if(getSource() != null && getTarget() != null 
            && getConstraint() != null && getSource().getConstraint() != null
            && getTarget().getConstraint() != null) {
            
            res = ClosestPointOnBox.getCornerPoint( getSource().getConstraint(), getTarget().getConstraint(),getConstraint());
        } 
        return res;
    }

    public List<TransitionBendpoint> getBendpoints() {
        return bendpoints;
    }
    
    protected void initaliseBendpoints() {
        Point defaultLocation = getDefaultBendpointLocation();
        // A non-null default location implies that both states and their constraints exist, so
        // current and next can be dereferenced here; when it is null, the old list is kept.
        if(defaultLocation != null) {
            TransitionBendpoint tb = new TransitionBendpoint();
            // The two dimensions are offsets of the point from the source centre and the target
            // centre, weighted evenly at 0.5.
            tb.setRelativeDimensions(defaultLocation.getDifference(current.getConstraint().getCenter()),
                                     defaultLocation.getDifference(next.getConstraint().getCenter()));
            tb.setWeight(0.5f);
            bendpoints = new ArrayList<TransitionBendpoint>(1);
            bendpoints.add(tb);
            setChanged();
            notifyObservers("bendpoint");
        }
    }
    
    public void insertBendpoint(int index, Bendpoint point) {
        // The index follows the ArrayList rules, so a value outside 0..size throws
        // IndexOutOfBoundsException.
        getBendpoints().add(index, (TransitionBendpoint)point);
        setChanged();
        notifyObservers("bendpoint");
    }
    
    public void removeBendpoint(int index) {
        // Removing shifts every later bendpoint down by one index.
        getBendpoints().remove(index);
        setChanged();
        notifyObservers("bendpoint");
    }
    
    public void setBendpoint(int index, Bendpoint point) {
        getBendpoints().set(index, (TransitionBendpoint)point);
        setChanged();
        notifyObservers("bendpoint");
    }
    
    public void setBendpoints(List<TransitionBendpoint> bendpoints ) {
        // The given list is stored as is, so the caller and this transition share it afterwards.
        this.bendpoints = bendpoints;
        setChanged();
        notifyObservers("bendpoint");
    }

  
    /**
     * @return the connectionModel
     */
    public SmConnection getConnectionModel() {
        return directConnection;
    }
    
    
    
    /**
     * Save to memento style
     * @param parent parent memento
     * @param tag name of this transition
     * @return the parent memento
     */
    public IMemento save(IMemento parent, String tag) {
        // Optional links and the constraint are written only when present, while the priority and
        // the curve child are always written, even with no bendpoints.
        IMemento tm = parent.createChild(tag);
        if(getSource() != null) {
            tm.putString(TAG_TRANSITION_CUR, getSource().getName());
        }
        if(getTarget() != null) {
            tm.putString(TAG_TRANSITION_NEXT, getTarget().getName());
        }
        if(getAction() != null) {
            tm.putString(TAG_TRANSITION_ACT, getAction().getName());
        }
        if(getSignal() != null) {
            tm.putString(TAG_TRANSITION_SIG, getSignal().getName());
        }
        if(getConstraint() != null) {
            tm.putInteger(TAG_TRANSITION_X, getConstraint().x);
            tm.putInteger(TAG_TRANSITION_Y, getConstraint().y);
            tm.putInteger(TAG_TRANSITION_W, getConstraint().width);
            tm.putInteger(TAG_TRANSITION_H, getConstraint().height);
        }
        
        tm.putInteger(TAG_PRIORITY, getPriority());
        saveBendpoints(tm);
        return parent;
    }
    
    
    private void saveBendpoints(IMemento tm) {
        IMemento curve = tm.createChild(TAG_TRANSITION_CURVE);
        curve.putInteger(TAG_TRANSITION_CURVE_NUM, bendpoints.size());
        
        for(int i = 0; i < bendpoints.size(); ++i) {
            IMemento point = curve.createChild(TAG_TRANSITION_CURVE_POINT);
            // The explicit index lets loading restore order no matter how the children come back.
            point.putInteger(TAG_TRANSITION_CURVE_INDEX, i);
            point.putInteger(TAG_TRANSITION_CURVE_D1X, bendpoints.get(i).getFirstRelativeDimension().width);
            point.putInteger(TAG_TRANSITION_CURVE_D1Y, bendpoints.get(i).getFirstRelativeDimension().height);
            point.putInteger(TAG_TRANSITION_CURVE_D2X, bendpoints.get(i).getSecondRelativeDimension().width);
            point.putInteger(TAG_TRANSITION_CURVE_D2Y, bendpoints.get(i).getSecondRelativeDimension().height);
            point.putFloat(TAG_TRANSITION_CURVE_WEIGHT, bendpoints.get(i).getWeight());
        }
    }
    
    
    /**
     * Load an individual transition
     * @param child memento child
     * @param machine target state machine
     * @return Transition object
     */
    public static Transition load(IMemento child, StateMachine machine) {

        // input
        String curName = child.getString(TAG_TRANSITION_CUR);
        String nextName = child.getString(TAG_TRANSITION_NEXT);
        String actionName = child.getString(TAG_TRANSITION_ACT);
        String signalName = child.getString(TAG_TRANSITION_SIG);
        Integer x = child.getInteger(TAG_TRANSITION_X);
        Integer y = child.getInteger(TAG_TRANSITION_Y);
        Integer w = child.getInteger(TAG_TRANSITION_W);
        Integer h = child.getInteger(TAG_TRANSITION_H);
        Integer priority = child.getInteger(TAG_PRIORITY);

        // construct
        State cur = machine.getStateByName(curName);
        State next = nextName != null ? machine.getStateByName(nextName) : null;
        SmAction act = actionName != null ? machine.getActionByName(actionName) : null;
        SmSignal sig = signalName != null ? machine.getSignalByName(signalName) : null;

        // The constructor registers the transition with the resolved states and computes a default
        // layout and bendpoint; the saved values below then overwrite them.
        Transition trans = new Transition(cur, next, sig, act, machine);

        // The saved rectangle is used only when all four values are present; otherwise the
        // computed constraint stays.
        if(x != null && y != null && w != null && h != null) {
            trans.setConstraint(new Rectangle(x, y, w, h));
        }
        // The machine already observes the transition here, so this setter and the ones that
        // follow notify it.
        if(priority != null) {
            trans.setPriority(priority);
        }
        loadBendpoints(child, trans);
        return trans;
    }
    
    private static void loadBendpoints(IMemento child, Transition trans) {
        IMemento curve = child.getChild(TAG_TRANSITION_CURVE);
        // With no curve or count, the bendpoints computed by the constructor are kept.
        if(curve == null) {
            return;
        }
        Integer numPoints = curve.getInteger(TAG_TRANSITION_CURVE_NUM);
        if(numPoints == null) {
            return;
        }
        
        // A count of zero or less is treated as an explicit empty curve.
        if(numPoints <= 0) {
            trans.setBendpoints(new ArrayList<TransitionBendpoint>(1));
            return;
        }
        
        // Need to load points and place them at the correct index, there is
        // no guarentee that the points appear in index order in the memento
        List<TransitionBendpoint> loadedPoints = new ArrayList<TransitionBendpoint>(numPoints);
        // Pre-filled with nulls so that set(index) works in any order. A slot that no valid point
        // fills is dropped before the points are set.
        for(int i = 0; i < numPoints; ++i) {
            loadedPoints.add(null);
        }
        
        IMemento[] points = curve.getChildren(TAG_TRANSITION_CURVE_POINT);
        for(int i = 0; i < points.length; ++i) {

            Integer index = points[i].getInteger(TAG_TRANSITION_CURVE_INDEX);
            Integer d1x = points[i].getInteger(TAG_TRANSITION_CURVE_D1X);
            Integer d1y = points[i].getInteger(TAG_TRANSITION_CURVE_D1Y);
            Integer d2x = points[i].getInteger(TAG_TRANSITION_CURVE_D2X);
            Integer d2y = points[i].getInteger(TAG_TRANSITION_CURVE_D2Y);
            Float weight = points[i].getFloat(TAG_TRANSITION_CURVE_WEIGHT);
            
            // Each saved index must lie in 0..num-1, or ArrayList.set throws; when two points
            // share an index, the later one wins.
            if(index != null && d1x != null && d1y != null && d2x != null && d2y != null && weight != null) {
                TransitionBendpoint tb = new TransitionBendpoint();
                
                tb.setRelativeDimensions( new Dimension(d1x, d1y), new Dimension(d2x, d2y));
            
                tb.setWeight(weight);
                // Set in stone (same index)
                loadedPoints.set(index, tb);
            } else {
                RedStateLog.logInfo("Error loading bend points - unable to load required values."); //$NON-NLS-1$
            }
        }
        // Example: a count of 3 with points at indices 2 and 0 leaves the list [p0, p2].
        loadedPoints.removeIf(point -> point == null);
        trans.setBendpoints(loadedPoints);
    }

}
