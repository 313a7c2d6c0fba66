/*
 * A named, coloured diagram state built on SmNode. Its name must be unique in its state machine by
 * safe name: the name with every character other than A-Z, a-z and 0-9 replaced by an underscore.
 * A name that clashes is ignored. Name and colour changes run the spec check, mark the node
 * changed, and notify observers unless mute is set. getWarningMessages turns the node's warning
 * codes into a readable list using the spec.
 */
package com.fenvavio.redstate.statemachine;

import org.eclipse.draw2d.geometry.Rectangle;

public class State extends SmNode implements Named {
    
    private String               name;
    private String               safeName;
    private String               color;

    public State() {
        super();
    }
    public State (String name, int x, int y, int width, int height) {
        super();
        // stateMachine is still null at this point, so no duplicate check is made. The constraint
        // is assigned directly, so construction sends no notification.
        this.setName(name);
        constraint = new Rectangle(x, y, width, height);
        this.color = ""; 
    }
   public String getName() {
      return name;
   }

    
   public void setName(String name) {
      if (name == null) {
         return;
      }
      if (name.isEmpty()) {
         return;
      }
      if (name.equals(this.name)) {
         return;
      }
      // Example: "Idle 1" and "Idle-1" both become "Idle_1", so the second is rejected while a
      // state with the first name is in the machine.
      String safeName = makeSafeName(name);
      if (stateMachine != null) {
         State checkForDupe = stateMachine.getStateBySafeName(safeName);
         // Don't set name if it will clash with a another state name
         if (checkForDupe != null && checkForDupe != this) { 
             return;
         }
      }
      this.name = name;
      this.safeName = safeName;
      selfCheck(SmNode.CHANGED_NAME);
      // When muted the node is still marked changed, so the next notifyObservers call without mute
      // reports the change.
      setChanged();
      if (!mute) {
         notifyObservers(getName());
      }
   }

   
   public void setParent(StateMachine stateMachine) {
      this.stateMachine  = stateMachine;
   }
   
   public StateMachine getParent() {
     return this.stateMachine;
   }

   public void setColor(String color) {
      if (color == null) {
         // Null is treated as "", so clearing an already empty colour sends no notification.
         color = "";
      }
      if (color.equals(this.color)) {
         return;
      }
      this.color = color;
      selfCheck(SmNode.CHANGED_COLOR);
      setChanged();
      if (!mute) {
         notifyObservers();
      }
   }

   public String getColor() {
      if (color == null) {
         color = "";
      }
      return color;
   }
   
   public String getSafeName() {
      if (safeName == null) {
         // Computed lazily. With no name this stores "", which stays until setName sets a new safe
         // name.
         safeName = makeSafeName(getName());
      }
      return safeName;
   }

   private String makeSafeName(String input) {
      if (input == null) {
         return "";
      }
      return input.replaceAll("[^A-Za-z0-9]", "_");
   }

    public String getWarningMessages() {
        StringBuffer sb = new StringBuffer();
        // With no attached machine or no spec, the result is empty, without even the "No problems"
        // line.
        if (stateMachine == null || 
            stateMachine.getSpec() == null) {
            return "";
        }
        int warningCount = countWarnings();
        if (warningCount == 0) {
            sb.append("No problems detected for this state");
        }
        if (warningCount == 1) {
            sb.append("There is a problem with this state:");
        }
        if (warningCount > 1) {
            sb.append("There are problems with this state:");
        }
        
        // Each code is turned into text by the spec and put on its own line under the heading, so
        // one warning gives the singular heading and one bulleted line.
        for (Integer warning: getWarnings()) {
            sb.append('\n');
            sb.append(" o ");
            sb.append(stateMachine.getSpec().getWarningMessage(warning));
        }
        return sb.toString();
    }

   @Override
   public void setConstraint(Rectangle constraint) {
      if (this.constraint != null) {
         this.constraint = constraint;
      } else {
         this.constraint = constraint;
      }
      // Unlike name and colour, a layout change always notifies, even when muted, and runs no spec
      // check.
      setChanged();
      notifyObservers(constraint);
   }
}
