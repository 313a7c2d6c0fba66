/*
 * Output variable of a state machine, extending SmIO with one of four type codes, a name kept
 * unique in the machine by its safe form, and an optional preload string. Each accepted setter
 * call marks the output changed and notifies observers. save writes name, type, source,
 * permissions and preload into a child memento tagged with ID.
 */
package com.fenvavio.redstate.statemachine;

import com.fenvavio.redstate.RedStateLog;

import org.eclipse.ui.IMemento;

public class SmOutput extends SmIO {

    public final static String[] BINARY_OPTIONS = new String[] { "(none)", "TRUE", "FALSE" };

    public final static String[] TIMER_OPTIONS   = new String[] { "LOW", "HIGH", "UNIFIED" };

    public static String ID      = "SmOutput";

    public static final String TAG_PRELOAD = "preload";
    
    private String preload = null;
    
    public SmOutput(StateMachine sm, int type, String options) {
        super(sm);
        init(name, type, options);
    }
    
    public SmOutput(StateMachine sm, String name, int type, String options) {
        super(sm);
        init(name, type, options);
    }

    private void init(String name, int type, String options) {
        this.setName(name);
        this.setType(type);
        this.setSource(options);
    }

    @Override
    public void setName(String name) {
        // Null, empty or unchanged names are ignored silently, and the old name stays.
        if (name == null || name.isEmpty() || name.equals(this.name)) {
            return;
        }
        String safeName = makeSafeName(name);
        if (stateMachine != null) {
            // The clash test compares safe names, so two different names whose safe forms are
            // equal also clash. The clashing name is dropped without any error.
            SmOutput checkForDupe = stateMachine.getOutputBySafeName(safeName);
            // Don't set name if it will clash with a another output name
            if (checkForDupe != null && checkForDupe != this) {
                return;
            }
        }
        this.name = name;
        setSafeName(safeName);
        setChanged();
        notifyObservers(getName());
    }

    @Override
    public void setType(int type) {

        // An unknown type code is logged and type stays as it was, but observers are still
        // notified.
        switch (type) {
        case VAR_BOOLEAN:
            this.type = type;
            break;
        case VARIABLE:
            this.type = type;
            break;
        case FUNCTION:
            this.type = type;
            break;
        case CAPTURE:
            this.type = type;
            break;
        default:
            RedStateLog.logError("Unrecognised OUTPUT type passed to SmOutput", null);
            break;
        }
        setChanged();
        notifyObservers();
    }

    public void setPreload(String preload) {
        this.preload = preload;
        setChanged();
        notifyObservers();
    }

    public String getPreload() {
        // A null preload is reported as the empty string.
        return preload == null ? "" : preload;
    }


    @Override
    public IMemento save(IMemento memento, String tag) {
        if (memento == null) {
            return null;
        }
        // The child memento's id is ID, which load code can use to pick the element type.
        IMemento data = memento.createChild(tag, SmOutput.ID);
        data.putString (TAG_NAME, name);
        data.putInteger(TAG_TYPE, type);
        data.putString (TAG_SOURCE, source);
        data.putInteger(TAG_PERMISSIONS, permissions);
        data.putString(TAG_PRELOAD, preload);
        return memento;
    }
}
