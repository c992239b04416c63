/*
 * Callback interface; its one method receives the new name after a change.
 */
package com.dorratra.util;

/**
 * Told when a name, such as the agent's, changes.
 */
public interface INameChangeListener
{
	public void INameChangeListener_nameChanged(String newName);
}
