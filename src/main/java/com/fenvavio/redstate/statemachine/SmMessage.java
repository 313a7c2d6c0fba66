/*
 * Pairs an object with an integer code, such as STATEMACHINE_ADDED or STATEMACHINE_REMOVED, saying
 * what happened to that object.
 */
package com.fenvavio.redstate.statemachine;

/**
 * Class representing a message occurrence within the state machine
 * 
 */
public class SmMessage {

   private int message;
   Object      obj;

   public static final int STATEMACHINE_ADDED   = 1;
   public static final int STATEMACHINE_REMOVED = 2;

   public SmMessage(Object obj, int message) {
      this.message = message;
      this.obj = obj;
   }

   public int getMessage() {
      return message;
   }

   public Object getObject() {
      return obj;
   }
}
