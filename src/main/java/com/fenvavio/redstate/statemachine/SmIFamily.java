/*
 * Contract for tree items: children, parent, name and description.
 */
package com.fenvavio.redstate.statemachine;

public interface SmIFamily
{
	public Object[] getChildren();
	public Object getParent();
	public String getDescription();
	public String getName();
}
