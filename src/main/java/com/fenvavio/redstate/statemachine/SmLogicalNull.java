/*
 * Placeholder logic element for an unfilled slot in a logical tree: it never evaluates, has no
 * children, and saves as an empty memento tagged with ID so that a reloaded tree keeps the empty
 * slot.
 */
package com.fenvavio.redstate.statemachine;

import org.eclipse.ui.IMemento;

public class SmLogicalNull extends SmLogical {

   public static final String ID    = "SmLogicalNull";

   private static final String name  = "(none)";

   private static final String description = "(click to change)";

   @Override
   public Boolean isTrue() {
      // Returning null makes a parent that passes null through, such as SmLogicalNot, report
      // undetermined as well.
      return null;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }
   
   /**
    * The prefix is ignored. A fixed marker is returned so an unfilled slot is visible wherever
    * safe descriptions are used.
    */
   @Override
   public String getSafeDescription(String dummy) {
      return "NULL_ELEMENT_IN_SIGNAL";
   }

    @Override
    public SmLogical[] getChildren() {
        return new SmLogical[0]; 
    }


   @Override
   public IMemento save(IMemento memento, String tag) {
      if (memento == null) {
         return null;
      }
      // No fields are written; the ID on the child is all that load checks.
      return memento.createChild(tag, SmLogicalNull.ID);
   }

   @Override
   public boolean load(IMemento memento, SmLogical parent, StateMachine sm) {
      if (!memento.getID().equals(SmLogicalNull.ID)) {
         return false;
      }
      setParent(parent);
      return true;
   }
}
