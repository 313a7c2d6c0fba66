package com.fenvavio.redstate.statemachine;

import org.eclipse.ui.IMemento;

/**
 * A basic SCT matcher comparing two inputs or outputs.
 */
public class SmLogicalMatch extends SmLogical {
  
  /**
   * The two compared IOs. child1 and child2 wrap them as tree children.
   */
  SmIO arg1;
  SmIO arg2;
  
  /**
   * Field initialisers run before the constructor body, so both children exist when setLHS and
   * setRHS call setInput.
   */
  SmLogicalMatchChild child1 = new SmLogicalMatchChild(null, this);
  SmLogicalMatchChild child2 = new SmLogicalMatchChild(null, this);
  
  public final static String ID = "SmLogicalMatch";  
  
  protected static final String name        = "Match";
  protected String description;

  
  /**
   * The constructor takes inputs, but the setters accept any SmIO, and load can set outputs.
   */
  public SmLogicalMatch(SmInput lhs, SmInput rhs) {
    setRHS(rhs);
    setLHS(lhs);
  }

  public SmIO getRHS() {
    return arg2;
  }

  public SmIO getLHS() {
    return arg1;
  }

  @Override
  public SmLogicalMatchChild[] getChildren() {
    return new SmLogicalMatchChild[] { child1, child2 };
  }

  /**
   * Sets the rhs, we quietly remove ourself as a listener from the previous child if there was one
   * and update the child's input. Then we notify all listeners of the change
   */
  public void setRHS(SmIO input) {
    // The wrapper child is updated before observers are notified, so they see matching sides.
    if (arg2 != input) {
      if (arg2 != null) {
        arg2.deleteObserver(this);
      }
      
      arg2 = input;
      
      if (arg2 != null) {
        arg2.addObserver(this);
      }
      
      child2.setInput(arg2);
      
      changed();
    }
  }
  
  /**
   * Set the LHS, we quietly remove ourself as a listener from the previous child if there was one
   * and update the child's input. Then we notify all listeners of the change.
   */
  public void setLHS(SmIO input) {
    if (arg1 != input) {
      if (arg1 != null) {
        arg1.deleteObserver(this);
      }
      
      arg1 = input;
      
      if (arg1 != null) {
        arg1.addObserver(this);
      }
      
      child1.setInput(arg1);
      
      changed();
    }
  }

  @Override
  public boolean replaceChild(Object search, Object replace) {
    boolean result = false; 
    
    // The replacement must be an SmLogicalMatchChild, and its input becomes the new side. Anything
    // else returns false.
    if ((child1 == search) && (replace instanceof SmLogicalMatchChild)) {
      child1 = (SmLogicalMatchChild)replace;
      setLHS(((SmLogicalMatchChild)replace).getInput());
      result = true;
    }
    else if ((child2 == search) && (replace instanceof SmLogicalMatchChild)) {
      child2 = (SmLogicalMatchChild)replace;
      setRHS(((SmLogicalMatchChild)replace).getInput());
      result = true;
    }
    
    return result;
  }

  @Override
  public IMemento save(IMemento memento, String tag) {
    if (memento == null) {
      return null;
    }
    
    // Each side is saved as a full SmIO memento under TAG_ARG1 or TAG_ARG2.
    memento = memento.createChild(tag, ID);
    if (arg1 != null) {
      arg1.save(memento, TAG_ARG1);
    }
    if (arg2 != null) {
      arg2.save(memento, TAG_ARG2);
    }
    
    return null;
  }

  @Override
  public boolean load(IMemento memento, SmLogical parent, StateMachine stateMachine) {
    if (!memento.getID().equals(ID)) {
      return false;
    }
    
    setParent(parent);
  
    setLHS(loadChild(memento.getChild(TAG_ARG1), stateMachine));
    
    setRHS(loadChild(memento.getChild(TAG_ARG2), stateMachine));
    
    return true;
  }

  /**
   * Attempt to load the data as an input or a pointer to an output
   * 
   * @param memento
   * @param stateMachine
   * @return
   */
  private SmIO loadChild(IMemento memento, StateMachine stateMachine) {
    if(memento != null) {
      // This object is temporary: it is built only to learn the class and name. With a null state
      // machine, SmInput skips its uniqueness check. The state machine's own instance is then
      // looked up by name, and null is returned if none is found.
      SmIO result = SmIO.load(memento, null); // we take out the state machine, for checking against the statemachines list
      
      if(result instanceof SmInput) {
        return stateMachine.getInputByName(result.getName()); 
      } else if(result instanceof SmOutput) {
        return stateMachine.getOutputByName(result.getName()); 
      } else {
        return null;
      }
      
    } else {
      return null;
    }
  }

  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public String getDescription() {
    // Example: "(a == b)". A missing side shows as "(null)", e.g. "((null) == b)".
    String description = "(";
    
    if(arg1 != null) {
      description += arg1.getName(); // TODO should this perhaps be the children
    } else {
      description += "(null)";
    }

    description += " == ";
    
    if(arg2 != null) {
      description += arg2.getName(); // TODO should this perhaps be the children
    } else {
      description += "(null)";
    }
    
    // cap the expression off
    description += ")"; 
    
    return description;
  }


  @Override
  public String getSafeDescription(String prefix) {
    
    // Same layout using the prefix and safe names, e.g. prefix "in_" gives "(in_a == in_b)".
    String description = "(";
    
    if(arg1 != null) {
      description += prefix + arg1.getSafeName(); // TODO should this perhaps be the children
    } else {
      description += "(null)";
    }

    description += " == ";
    
    if(arg2 != null) {
      description += prefix + arg2.getSafeName(); // TODO should this perhaps be the children
    } else {
      description += "(null)";
    }
    
    // cap the expression off
    description += ")"; 
    
    return description;
  }
  
}
