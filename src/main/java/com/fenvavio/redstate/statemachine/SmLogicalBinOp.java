package com.fenvavio.redstate.statemachine;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IMemento;

/**
 * And/or node. arg1 is the left-hand side and arg2 the right-hand side.
 */
public class SmLogicalBinOp extends SmLogical {

	public final static int LOGICAL_AND = 1;
	public final static int LOGICAL_OR = 2;

	public final static String ID = "SmLogicalBinOp";
		
	
	private final static String nameAND = "And";
	private final static String nameOR = "Or";
	private final static String descAND = " && ";
	private final static String descOR = " || ";
	

	
	private String name;
	private String description;
	private String descSymbol;
		
	
  /**
   * binary operator type
   */
  private int operator;
 

	SmLogical arg1;
	SmLogical arg2;
	

	
	
	public SmLogicalBinOp(int op) {
		setOperation(op);
		// Both sides start as SmLogicalNull rather than null.
		setRHS(new SmLogicalNull());
		setLHS(new SmLogicalNull());
		setParent(null);
	}
	
	public SmLogicalBinOp(int op, SmLogical arg2, SmLogical arg1) {
		setOperation(op);
		setRHS(arg2);
		setLHS(arg1);
		setParent(null);
	}

	/**
	 * sets the operator and notifies observers of the change
	 * @param operator
	 */
	public void setOperation(int operator) {
		// Operator, name and symbol are set together. An unknown operator fails Assert.isTrue
		// before any notification is sent.
		switch (operator) {
		case LOGICAL_AND:
			this.operator = operator;
			name = nameAND;
			descSymbol = descAND;
			break;
		case LOGICAL_OR:
			this.operator = operator;
			name = nameOR;
			descSymbol = descOR;
			break;
		default:
			Assert.isTrue(false, "Unknown operator type passed to SmLogicalBinOp");
		}
		changed();
	}
	
  public int getOperation() {
    return operator;
  }

  @Override
  public Boolean isTrue() {
    
    // Returns null when either side is missing or undecided.
    if(arg1 == null || arg2 == null)
    {
      return null;
    }
    Boolean lhs = arg1.isTrue();
    Boolean rhs = arg2.isTrue();
    if(lhs == null || rhs == null)
    {
      return null;
    }

    switch (operator) {
    case LOGICAL_AND:
      return lhs && rhs ? true : false;
    case LOGICAL_OR:
      return lhs || rhs ? true : false;
    default:
      Assert.isTrue(false, "Unknown operator type passed to SmLogicalBinOp");
    }
    return null;
  }

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getDescription() {
		if(arg1 != null) {
			// Each node wraps itself in brackets, so nesting keeps grouping, e.g. And over "(a ||
			// b)" and "c" gives "((a || b) && c)".
			description = "(" + arg1.getDescription() + descSymbol;
		} else {
			description = "(null" + descSymbol;
		}

		if(arg2 != null) {
			description += arg2.getDescription() + ")"; // closing bracket to close the block
		} else {
			description += "null)";
		}
		
		return description;
	}
	
	@Override
	public String getSafeDescription(String prefix) {		
		if (arg1 != null) {
			// Same shape as getDescription, with the children's safe descriptions and the prefix
			// passed down.
			description = "(" + arg1.getSafeDescription(prefix) + descSymbol;
    }
		else {
  		description = "(null" + descSymbol;
		}

		if (arg2 != null) {
			description += arg2.getSafeDescription(prefix) + ")"; // closing bracket to close the block
    }
		else {
      description += "null)";
		}
		
		return description;
	}

	
	public SmLogical getRHS() {
		return arg2;
	}

	public SmLogical getLHS() {
		return arg1;
	}

	/**
	 * The old child is detached first, which also stops it notifying this node. Nothing happens if
	 * the same object is set again.
	 */
	public void setRHS(SmLogical input) {
		if (arg2 != input) {
			if (arg2 != null) {
				arg2.setParent(null);
			}
			arg2 = input;
			if (arg2 != null) {
				arg2.setParent(this);
			}
			changed();
		}
	}
	
	public void setLHS(SmLogical input) {
		if (arg1 != input) {
			if (arg1 != null) {
				arg1.setParent(null);
			}
			arg1 = input;
			if (arg1 != null) {
				arg1.setParent(this);
			}
			changed();
		}
	}

	/**
	 * return an array of children, a binary operator has two children
	 */
  @Override
	public SmLogical[] getChildren() {
		// Entries can be null after loading a memento that has no argument tags.
		return new SmLogical[] { arg1, arg2 };
  }
	
  // can return true if we managed to find a match and replace it.
  @Override
	public boolean replaceChild(Object search, Object replace) {
		// Matches by identity and returns false if search is neither side.
		if ((search instanceof SmLogical) && (replace instanceof SmLogical)) {
			if (arg1 == search) {
				setLHS((SmLogical) replace);
				return true;
			} else if (arg2 == search) {
				setRHS((SmLogical) replace);
				return true;
			}
		}
		return false;
	}

	/**
	 * save the SmLogicalBinOp.  We first save our
	 * super type and then our children.  On load
	 * we can then trigger upon the regular loading
	 * of the binary operator to load the children.
	 * We can also guarantee that the children will
	 * be available.
	 */
	@Override
	public IMemento save(IMemento memento, String tag) {
		if (memento == null) {
			return null;
		}
		// Children are written under TAG_ARG1 and TAG_ARG2 inside this node's own child memento.
		memento = memento.createChild(tag, ID);
		memento.putInteger(TAG_TYPE, operator);
		if (arg1 != null)
			arg1.save(memento, TAG_ARG1);
		if (arg2 != null)
			arg2.save(memento, TAG_ARG2);
		return null;
	}

	/**
	 * attempts to load a SmLogicalBinOp from the given
	 * memento into the given SmLogical understands.
	 */
	@Override
	public boolean load(IMemento memento, SmLogical newParent, StateMachine stateMachine) {
		if (!memento.getID().equals(ID))
			return false;
		Integer type = memento.getInteger(TAG_TYPE);
		// The parent is set first, so the operator and child changes below are reported to it.
		setParent(newParent);
		setOperation(type);
		IMemento arg1 = memento.getChild(TAG_ARG1);
		if (arg1 != null) {
			setLHS(SmLogicalHelper.load(arg1, this, stateMachine));
		} else {
			// A missing tag leaves that side null, not SmLogicalNull. isTrue then returns null and
			// descriptions print "null".
			setLHS(null);
		}
		IMemento arg2 = memento.getChild(TAG_ARG2);
		if (arg2 != null) {
			setRHS(SmLogicalHelper.load(arg2, this, stateMachine));
		} else {
			setRHS(null);
		}
		return true;
	}


}
