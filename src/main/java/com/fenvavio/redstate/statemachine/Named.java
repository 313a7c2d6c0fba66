/*
 * Contract for model objects whose name can be read and replaced.
 */
package com.fenvavio.redstate.statemachine;

public interface Named {
    public void setName(String name);
    public String getName();
}
