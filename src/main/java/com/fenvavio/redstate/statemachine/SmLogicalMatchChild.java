package com.fenvavio.redstate.statemachine;

/**
 * Wraps an IO as a leaf child of an SmLogicalMatch so that it can be shown in a tree.
 */
public class SmLogicalMatchChild implements SmIFamily {

   SmIO           input;
   private SmLogicalMatch parent;

   public SmLogicalMatchChild(SmIO input, SmLogicalMatch parent) {
      this.input = input;
      this.parent = parent;
   }

   /**
    * A leaf never has children, so this always returns an empty array.
    */
   public Object[] getChildren() {
      return new Object[0];
   }

   public void setInput(SmIO input) {
      this.input = input;
   }

   public SmIO getInput() {
      return input;
   }

   public Object getParent() {
      return parent;
   }

   /**
    * Null when no input is wrapped. The description repeats the input name.
    */
   public String getName() {
      return input != null ? input.getName() : null;
   }

   public String getDescription() {
      return input != null ? input.getName() : null;
   }
}
