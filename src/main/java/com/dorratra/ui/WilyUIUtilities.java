/*
 * Switches Swing to the look and feel that UIManager reports for the running platform. Call it
 * before components are created, since components that already exist keep the old look until they
 * are updated.
 */
package com.dorratra.ui;

import javax.swing.UIManager;

public final class WilyUIUtilities
{
	private WilyUIUtilities()
	{
	}

	/**
	 * Uses the platform's look and feel, or leaves Swing's default when it cannot be set.
	 */
	public static void setLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			// keep the default look and feel
		}
	}
}
