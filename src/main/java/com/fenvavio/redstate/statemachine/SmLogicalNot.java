/*
 * Represents the logical negation of one child SmLogical, working in three values where null means
 * undetermined. The child is held in arg1 and linked both ways: setArg clears the old child's
 * parent, points the new child's parent here, then calls changed(). Descriptions put "!" in front
 * of the child's description. save and load store the child as a nested memento under TAG_ARG1,
 * using SmLogicalHelper to rebuild it.
 */
package com.fenvavio.redstate.statemachine;

import org.eclipse.ui.IMemento;

/**
 * 
 * A class to represent a NOT action applied to another logical structure. This is an inversion of the logic provided
 * by the child/arg logic class.
 * 
 * 
 */
public class SmLogicalNot extends SmLogical {

   SmLogical      arg1;
   public static final String ID   = "SmLogicalNot";

   private static final String    name = "Not";

   private String description;

   public SmLogicalNot() {
      setArg(new SmLogicalNull());
      setParent(null);
   }

   public SmLogicalNot(SmLogical arg) {
      setArg(arg);
      setParent(null);
   }

   @Override
   public Boolean isTrue() {
      // A missing child or an undetermined child gives null rather than a guess. For example, a
      // child returning true gives false, and a child returning null gives null.
      if (arg1 == null) {
         return null;
      }
      Boolean argValue = arg1.isTrue();
      if (argValue == null) {
         return null;
      }
      return !argValue;
   }

   public void setArg(SmLogical arg) {
      // Passing the object already held does nothing, so the kept child's parent link is not
      // cleared and no change is signalled.
      if (this.arg1 != arg) {
         if (this.arg1 != null) {
            this.arg1.setParent(null);
         }
         this.arg1 = arg;
         if (this.arg1 != null) {
            this.arg1.setParent(this);
         }
         changed();
      }
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      // The description field is overwritten on every call, so it only holds the text from the
      // last call to either description method.
      if (arg1 != null) {
         description = "!" + arg1.getDescription();
      } else {
         description = "!null";
      }
      return description;
   }
   
   @Override
   public String getSafeDescription(String prefix) {
      if (arg1 != null) {
         description = "!" + arg1.getSafeDescription(prefix);
      } else {
         description = "!null";
      }
      return description;
   }

   public SmLogical getArg() {
      return arg1;
   }

   @Override
   public SmLogical[] getChildren() {
      // The array always has one slot, so its single element is null when arg1 is null.
      return new SmLogical[] { arg1 };
   }

   @Override
   public boolean replaceChild(Object oldChild, Object newChild) {
      if (!(oldChild instanceof SmLogical) || !(newChild instanceof SmLogical)) {
         return false;
      }
      if (arg1 == oldChild) {
         setArg((SmLogical) newChild);
         changed();
         return true;
      }
      return false;
   }

   @Override
   public IMemento save(IMemento memento, String tag) {
      if (memento == null) {
         return null;
      }
      IMemento data = memento.createChild(tag, SmLogicalNot.ID);

      if (arg1 != null) {
         arg1.save(data, TAG_ARG1);
      }
      return data;
   }

   @Override
   public boolean load(IMemento memento, SmLogical parent, StateMachine sm) {
      // A memento whose id is not ID is refused with false and nothing is changed, so a caller can
      // try another element type.
      if (!memento.getID().equals(SmLogicalNot.ID)) {
         return false;
      }
      setParent(parent);
      IMemento data = memento.getChild(TAG_ARG1);
      if (data != null) {
         // The child is assigned directly instead of through setArg, so loading raises no
         // changed(). This node is passed to SmLogicalHelper.load as the parent.
         this.arg1 = SmLogicalHelper.load(data, this, sm);
      } else {
         this.arg1 = null;
      }
      return true;
   }

}
