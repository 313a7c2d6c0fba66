/*
 * Base diagram node that keeps its incoming and outgoing transitions and connections, a layout
 * rectangle and a set of integer warning codes, and reports changes through java.util.Observable.
 * Each mutator updates its list, marks the node changed and then notifies observers. Transition
 * edits also call selfCheck before notifying, so the state machine's spec sees the updated lists.
 * The lists are created lazily by their getters, so the fields may be null until first used.
 * Subclasses such as State set stateMachine; without it, validation is skipped.
 */
package com.fenvavio.redstate.statemachine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.eclipse.draw2d.geometry.Rectangle;

public class SmNode extends Observable {

   /**
    * Change codes passed to selfCheck so the spec knows which kind of edit triggered the check.
    */
   public static final int CHANGED_NAME              = 0;
   public static final int CHANGED_COLOR             = 1;
   public static final int CHANGED_TRANSITION_ADDED  = 2;
   public static final int CHANGED_TRANSITION_REMOVED= 3;
   public static final int CHANGED_CURRENT           = 4;
   public static final int CHANGED_NEXT              = 5;
   public static final int CHANGED_ACTION            = 6;
   public static final int CHANGED_SIGNAL            = 7;
   public static final int CHANGED_PRIORITY          = 8;
   public static final int CHANGED_ADDED_TO_SM       = 9;
   public static final int CHANGED_REMOVED_FROM_SM   = 10;
   
   protected Rectangle                constraint;
   protected List<Transition>         sourceTransitions;
   protected List<Transition>         targetTransitions;
   protected List<SmConnection>       sourceConnections;
   protected List<SmConnection>       targetConnections;
   protected StateMachine             stateMachine;
   /**
    * A set, so adding the same code twice has no effect.
    */
   private   Set<Integer>             warnings = new HashSet<Integer>();
   /**
    * Subclasses such as State check mute to hold back notifications; the mutators in this class
    * notify regardless.
    */
   protected boolean                  mute;

   public SmNode() {
      super();
       setMute(false);
   }

   public void addSourceConnection(SmConnection conn) {
      // Only this method passes the connection to observers; addTargetConnection notifies with no
      // argument.
      getSourceConnections().add(conn);
      setChanged();
      notifyObservers(conn);
   }

   public void addTargetConnection(SmConnection conn) {
      getTargetConnections().add(conn);
      setChanged();
      notifyObservers();
   }

   public void addSourceTransition(Transition transition) {
       getSourceTransitions().add(transition);
       setChanged();
       // The list is updated before selfCheck runs, so the spec's check already sees the new
       // transition.
       selfCheck(SmNode.CHANGED_TRANSITION_ADDED);
       notifyObservers(transition);
    }

   public void addTargetTransition(Transition transition) {
      getTargetTransitions().add(transition);
      setChanged();
      selfCheck(SmNode.CHANGED_TRANSITION_ADDED);
      notifyObservers();
   }
   public Rectangle getConstraint() {
      return constraint;
   }

   public List<SmConnection> getSourceConnections() {
      if (sourceConnections == null) {
         sourceConnections = new ArrayList<SmConnection>();
      }
      return sourceConnections;
   }

   public List<Transition> getSourceTransitions() {
      if (sourceTransitions == null) {
         sourceTransitions = new ArrayList<Transition>();
      }
      return sourceTransitions;
   }

   public List<SmConnection> getTargetConnections() {
      if (targetConnections == null) {
         targetConnections = new ArrayList<SmConnection>();
      }
      return targetConnections;
   }

   public List<Transition> getTargetTransitions() {
      if (targetTransitions == null) {
         targetTransitions = new ArrayList<Transition>();
      }
      return targetTransitions;
   }

   public void removeSourceTransition(Transition transition) {
      // Removing a transition that is not in the list still marks the node changed and notifies
      // observers.
      getSourceTransitions().remove(transition);
      setChanged();
      selfCheck(SmNode.CHANGED_TRANSITION_REMOVED);
      notifyObservers();
   }

   public void removeTargetTransition(Transition transition) {
      getTargetTransitions().remove(transition);
      setChanged();
      selfCheck(SmNode.CHANGED_TRANSITION_REMOVED);
      notifyObservers();
   }
   public void removeSourceConnection(SmConnection conn) {
      getSourceConnections().remove(conn);
      setChanged();
      notifyObservers();
   }

   public void removeTargetConnection(SmConnection conn) {
      getTargetConnections().remove(conn);
      setChanged();
      notifyObservers();
   }

   public void setConstraint(Rectangle rect) {
      constraint = rect;
      setChanged();
      notifyObservers(rect);
   }
   
   public void addWarning(Integer warning) {
      if (warning == null || warnings.contains(warning)) {
         return;
      }
      // Only marks the node changed. Observers hear of it at the next notifyObservers call,
      // because Observable notifies only while the changed flag is set.
      warnings.add(warning);
      setChanged();
   }
   
   public void removeWarning(Integer warning) {
      if (warning != null && warnings.contains(warning)) {
         warnings.remove(warning);
         // As in addWarning, no notification is sent here.
         setChanged();
      }
   }
   
   public Set<Integer> getWarnings() {
      if (warnings == null) {
         warnings = new HashSet<Integer>();
      }
      return warnings;
   }
   
   public boolean hasWarnings() {
      return (warnings != null && !warnings.isEmpty());
   }
   
   public int countWarnings() {
      return (warnings != null && !warnings.isEmpty())? warnings.size() : 0;
   }
  
   /*
    *  Validate this node against the state machine's specification, if there is one
    */
   protected void selfCheck(int changed) {
       if (stateMachine != null && 
           stateMachine.getSpec() != null) {
           // The changed code tells the spec what kind of edit happened, for example
           // CHANGED_TRANSITION_REMOVED after a removal.
           stateMachine.getSpec().check(this, changed);
       }
   }
   public void setMute(boolean mute) {
       this.mute = mute;
   }
    public boolean isMute() {
        return mute;
    }

    public StateMachine getStateMachine() {
        return stateMachine;
    }

}
