package com.fenvavio.redstate.statemachine;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;

/**
 * Leaf condition on a single SmIO, qualified by level (LOW, HIGH) or edge (RISING_EDGE,
 * FALLING_EDGE).
 */
public class SmLogicalBool extends SmLogical {
  
	private int type;
	
	public final static String ID = "SmLogicalBool";
	
	/**
	 * Store whether the input or logical is an input or an output
	 */
  private static final String TAG_IOTYPE = "IOTYPE";
  /**
   * Stored under TAG_IOTYPE so that a name can be resolved to an input or an output on load.
   */
  private static int INPUT = 0;
  private static int OUTPUT = 1;

  /**
	 * the input or output this condition refers to
	 */
	private SmIO iochild;
		
	public static final int LOW					= 0;
	public static final int HIGH				= 1;
	public static final int RISING_EDGE			= 2;
	public static final int FALLING_EDGE		= 3;
	

	public SmLogicalBool(SmIO source) {
		setIOchild(source);
		// New conditions default to HIGH, which adds no prefix to the description.
		setType(HIGH);
	}
	
	@Override
	public Boolean isTrue() {
		// not yet implemented
		return true;
	}
	
	@Override
	public String getName() {
		if (iochild != null)
			return iochild.getName();
		return "null";
	}

	@Override
	public String getDescription() {
		String description;
		switch(type) {
		// Prefixes are "!" for LOW, "" for HIGH, "+" for RISING_EDGE and "-" for FALLING_EDGE,
		// e.g. FALLING_EDGE on "door" gives "-door".
		case LOW:
			description = "!"; 
			break;
		case HIGH:
			description = "";
			break;
		case RISING_EDGE:
			description = "+"; 
			break;
		case FALLING_EDGE:
			description = "-";
			break;
		default:
			Assert.isTrue(false, "Unknown boolean type passed to SmBool.");
		    description = "?"; 
		}
		// Needs an io child here. getName, by contrast, falls back to "null".
		return description + getIOchild().getName();
	}

	
	@Override
	public String getSafeDescription(String prefix) {
		String description;
		switch(type) {
		case LOW:
			description = "!"; 
			break;
		case HIGH:
			description = "";
			break;
		case RISING_EDGE:
			description = "+"; 
			break;
		case FALLING_EDGE:
			description = "-";
			break;
		default:
			Assert.isTrue(false, "Unknown boolean type passed to SmBool.");
      description = "?";
		}
		
		// instanceof is false for null, so with no io child the text ends in prefix + "null".
		// Example: LOW, prefix "in_", safe name "Motor_on" gives "!in_Motor_on".
		if(getIOchild() instanceof SmIO)	
	      return description + prefix + getIOchild().getSafeName();
		else 
			  return description + prefix + getName();

	}

	@Override
	public SmLogical[] getChildren() {
		return new SmLogical[] {};
	}
	
	/**
	 * the type of boolean, there are a few basic rules that define what types of booleans are
	 * allowed, but the current implementation simply does a switch on type matching against the
	 * previous / supported types list. 
	 * 
	 * @param type - type of boolean
	 */
	public void setType(int type) {
		switch(type) {
		case LOW:
			this.type = type;
			break;
		case HIGH:
			this.type = type;
			break;
		case RISING_EDGE:
			this.type = type;
			break;
		case FALLING_EDGE:
			this.type = type;
			break;
		default:
			Assert.isTrue(false, "Unknown boolean type passed to SmBool.");
		}
		changed();
	}
	
	/**
	 * gets the type of boolean
	 * 
	 * @return type
	 */
	public int getType() {
		return type;
	}

	
	/**
	 * saves the SmLogicalBool, the name, type and io type are
	 * stored in a child memento.
	 */
	@Override
	public IMemento save(IMemento memento, String tag) {
		if (memento == null) {
			return null;
		}
		IMemento child = memento.createChild(tag, ID);
		// Saved by display name, which load resolves against the state machine. IOTYPE is left out
		// when there is no io child.
		child.putString(TAG_NAME, getName());
		child.putInteger(TAG_TYPE, type);
    if (iochild != null) {
      if(iochild instanceof SmInput) {
        child.putInteger(TAG_IOTYPE, INPUT);
      }
      else if(iochild instanceof SmOutput) {
        child.putInteger(TAG_IOTYPE, OUTPUT);
      }
    }    
		
		return memento;
	}
	
	/**
	 * attempts to load a SmLogicalBool from the given
	 * memento into the given SmLogical.  Will load
	 * into and overwrite the given SmLogicalBool.
	 */
	@Override
	public boolean load(IMemento memento, SmLogical parent, StateMachine stateMachine) {
		if (!memento.getID().equals(ID))
			return false;
		String name = memento.getString(TAG_NAME);
		Integer type = memento.getInteger(TAG_TYPE);
		Integer iotype = memento.getInteger(TAG_IOTYPE);
		// A condition without a parent is not loaded.
		if (name == null || type == null || parent == null)
			return false;
		// setup type first because if it is invalid it's
		// an assertion rather than an invalid logical.
		setType(type);
		setParent(parent);
		
		SmInput input = null;
		SmOutput output = null;
		
		// With no IOTYPE stored, both inputs and outputs are searched for the name.
		if ((iotype == null) || (iotype.equals(INPUT))) {
		  input = stateMachine.getInputByName(name);
		}
		if ((iotype == null) || (iotype.equals(OUTPUT))) {
		  output = stateMachine.getOutputByName(name);
		}
		
		if ((input != null) && (output != null)) {
		  setIOchild(null);
		  // Assert.isNotNull(null) always throws, so an ambiguous name ends the load after the io
		  // child has been cleared.
		  Assert.isNotNull(null, 
		      "Unable to resolve source for the logical bool - input and output with same name:" + name);
		}
		else if(input != null) {
		  setIOchild(input);
		}
		else if(output != null) {
      setIOchild(output);
    }
		else {
      // This also throws, so an unresolved name ends the load and true is not returned.
      Assert.isNotNull(null, "Unable to resolve source for the logical bool can't find an input or an output with name " + name);
		}
  	return true;
	}

  /**
   * sets the input for the condition also updates the parents,
   * as we have chosen to use SmIO rather than use SmIFamily (for now)
   * note that this could be a uselss SmInput or SmOutput
   * (unlike in State Machine Data model) 
   * @param iochild
   */
	public void setIOchild(SmIO iochild) {
		// Moves this observer from the old SmIO to the new one. Setting the same object is a
		// no-op.
		if (iochild == this.iochild)
			return;
		if (this.iochild != null) {
			this.iochild.deleteObserver(this);
		}
		if (iochild != null) {
			iochild.addObserver(this);
		}
		this.iochild = iochild;
		changed();
	}
	
	public SmIO getIOchild() {
	  return iochild;
	}

	/**
	 * A condition detached from its parent stops observing its input or output, and observes it
	 * again when attached to a parent.
	 */
	@Override
	public void setParent(SmLogical parent) {
		super.setParent(parent);
		if (iochild != null) {
			if (parent == null)
				iochild.deleteObserver(this);
			else
				iochild.addObserver(this);
		}
	}

}
