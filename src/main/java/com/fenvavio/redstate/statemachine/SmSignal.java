/*
 * Named top-level logical expression of a state machine: it holds one root SmLogical, evaluates by
 * delegating to it, and keeps a list of the transitions that use it. As an Eclipse
 * IPropertySource, it exposes its name and description for editing in the Properties view. The
 * root starts as an SmLogicalNull placeholder and is swapped through setLogic, which makes this
 * signal the root's parent. Names must be unique in the owning machine. selfDestruct unlinks every
 * listed transition and then removes the signal from the state machine that StateMachineManager
 * returns, not from the stateMachine field.
 */
package com.fenvavio.redstate.statemachine;

import com.fenvavio.redstate.RedStateLog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class SmSignal extends SmLogical implements IPropertySource, Named {

    private String               name;
    private String               description;
    private SmLogical            logic;
    private StateMachine         stateMachine;
    /**
     * Transitions that use this signal; addTransition fills the list and selfDestruct empties it.
     */
    private List<Transition>     transitions;

    public static final String   ID = "SmSignal";

    /**
     * Property ids for the Properties view; getPropertyValue, isPropertySet, resetPropertyValue
     * and setPropertyValue all match on these strings.
     */
    private static final String SIGNAL_ID = "crt.fsm.signal.name";
    private static final TextPropertyDescriptor NAME_PROPERTY_DESCRIPTOR = new TextPropertyDescriptor(SIGNAL_ID, "Name");
    private static final String SIGNAL_DESC = "crt.fsm.signal.description";
    private static final TextPropertyDescriptor DESC_PROPERTY_DESCRIPTOR = new TextPropertyDescriptor(SIGNAL_DESC, "Description");
    private static final IPropertyDescriptor[] DESCRIPTORS = { NAME_PROPERTY_DESCRIPTOR, DESC_PROPERTY_DESCRIPTOR };

    static {
        // Hide these properties when several elements are selected together.
        NAME_PROPERTY_DESCRIPTOR.setAlwaysIncompatible(true);
        DESC_PROPERTY_DESCRIPTOR.setAlwaysIncompatible(true);
    }

    public SmSignal(StateMachine stateMachine) {
        super();
        this.stateMachine = stateMachine;
        // An SmLogicalNull root gives the tree a visible placeholder slot instead of a null root.
        setLogic(new SmLogicalNull());
    }

    public SmSignal(StateMachine stateMachine, String name, String description) {
        super();
        this.stateMachine = stateMachine;
        setLogic(new SmLogicalNull());
        // stateMachine is set first so that setName can reject a name already used by another
        // signal.
        this.setName(name);
        this.setDescription(description);
    }

    public void addTransition(Transition t) {
        getTransitions().add(t);
    }

    @Override
    public SmLogical[] getChildren() {
        return new SmLogical[] { logic };
    }

    @Override
    public String getDescription() {
        // A null description is stored back as the empty string, so setDescription's equals test
        // always has a value on the left.
        if (description == null) {
            description = "";
        }
        return description;
    }

    @Override
    public Object getEditableValue() {
        return this;
    }

    public SmLogical getLogic() {
        return logic;
    }

    @Override
    public String getName() {
        if (name == null) {
            name = "";
        }
        return name;
    }

    @Override
    public SmLogical getParent() {
        // SmSignal is always a top-level Logical so it has no parent
        return null;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return DESCRIPTORS;
    }

    @Override
    public Object getPropertyValue(Object id) {
        if (SIGNAL_ID.equals(id)) {
            return getName();
        }
        if (SIGNAL_DESC.equals(id)) {
            return getDescription();
        }
        return null;
    }

    public List<Transition> getTransitions() {
        if (transitions == null) {
            transitions = new ArrayList<Transition>();
        }
        return transitions;
    }

    @Override
    public boolean isPropertySet(Object id) {
        // Both properties always report as set, which lets the Properties view offer a reset for
        // them.
        if (SIGNAL_ID.equals(id)) {
        return true;
        }
        if (SIGNAL_DESC.equals(id)) {
            return true;
            }
        return false;
    }

    @Override
    public Boolean isTrue() {
        // The signal's value is exactly its root's value, including null for an undetermined or
        // placeholder root.
        return logic.isTrue();
    }

    @Override
    public boolean load(IMemento memento, SmLogical parent, StateMachine sm) {
        // A signal is never nested, so load asserts that it is given no parent.
        Assert.isTrue(parent == null, "Parent should be null in SmSignal");
        if (!memento.getID().equals(SmSignal.ID)) {
            return false;
        }
        String loadedName = memento.getString(TAG_NAME);
        String loadedDesc = memento.getString(TAG_DESC);
        // The loaded values go through setName and setDescription, so a null, empty or clashing
        // name is ignored, and each accepted change notifies observers.
        setName(loadedName);
        setDescription(loadedDesc);

        // The root logic is read from the child tagged TAG_SUPER_TYPE, the same tag save uses for
        // it.
        IMemento data = memento.getChild(TAG_SUPER_TYPE);
        if (data != null) {
            // Assigned directly rather than through setLogic, so loading sends no notification.
            logic = SmLogicalHelper.load(data, this, sm);
        } else {
            logic = null;
        }
        return true;
    }

    public void removeTransition(Transition t) {
        getTransitions().remove(t);
    }

    @Override
    public boolean replaceChild(Object oldChild, Object newChild) {
        if (!(oldChild instanceof SmLogical) || !(newChild instanceof SmLogical)) {
            return false;
        }
        if (logic == oldChild) {
            setLogic((SmLogical) newChild);
            changed();
            return true;
        }
        return false;
    }

    @Override
    public void resetPropertyValue(Object id) {
        // Resetting the name has no effect; only the description is reset, to the empty string.
        if (SIGNAL_ID.equals(id)) {
        }
        if (SIGNAL_DESC.equals(id)) {
            setDescription("");
        }
    }

    @Override
    public IMemento save(IMemento memento, String tag) {

        // The tag argument is not used. The signal's element is always created under
        // TAG_SUPER_TYPE, and the root logic is nested inside it under that same tag.
        IMemento data = memento.createChild(TAG_SUPER_TYPE, ID);
        if (getName() != null) {
            data.putString(TAG_NAME, getName());
        }
        if (getDescription() != null) {
            data.putString(TAG_DESC, getDescription());
        }
        if (logic != null) {
            logic.save(data, TAG_SUPER_TYPE);
        }
        return data;
    }

    public void selfDestruct() {
        if (transitions != null) {
             // A copy is looped over, so any change that setSignal makes to transitions cannot
             // disturb the loop.
             ArrayList<Transition> transitionsCopy = new ArrayList<Transition>(transitions);
             for (Transition transition: transitionsCopy) {
                transition.setSignal(null);
            }
            transitions.clear();
        }
        StateMachineManager.getInstance().getStateMachine().removeSignal(this);
    }

    public void setDescription(String description) {
        // getDescription turns null into "", so setting the same text again, or "" on an empty
        // description, sends no notification.
        if (getDescription().equals(description)) {
            return;
        }
        this.description = description;
        setChanged();
        notifyObservers();
    }

    public void setLogic(SmLogical logic) {
        if (logic != null) {
            // Detach the new element from any previous parent
            logic.setParent(null);
        }
        this.logic = logic;
        // Observers get the new root as the argument. A null root is stored silently, with no
        // parent link and no notification.
        if (logic != null) {
            logic.setParent(this);
            setChanged();
            notifyObservers(logic);
        }
    }

    public void setName(String name) {
        if (name == null || name.isEmpty() || name.equals(this.name)) {
            return;
        }
        // Unlike State and SmOutput, the clash test uses the raw name, not a safe form.
        if (stateMachine != null && stateMachine.getSignalByName(name) != null) {
            // Don't set name if it will clash with a another signal name
            return;
        }
        this.name = name;
        setChanged();
        notifyObservers(getName());
    }

    @Override
    public void setParent(SmLogical parent) {
        // The parent is fixed at null, as getParent shows, so a request to set it is only logged.
        RedStateLog.logError("SmSignal being asked to set it's parentage", null);
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
        if (SIGNAL_ID.equals(id)) {
            setName((String)value);
        }
        if (SIGNAL_DESC.equals(id)) {
            setDescription((String)value);
        }
    }

    @Override
    public String toString() {
        // Reads the field directly, so this returns null for an unnamed signal, where getName
        // would give "".
        return name;
    }
}
