/*
 * Callback contract for objects that react when data changes and may be able to roll those changes
 * back.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;

/**
 * Told when the data it listens to changes.
 */
public interface DGChangeListener
{
	public void stateChanged();

	public boolean canUndoChanges();

	public void undoChanges() throws DGClassModificationException;
}
