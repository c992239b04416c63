/*
 * Holds the validate switch that all redefinition delegates share, read from the system property
 * once when the class loads.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Base of the class redefinition delegates. In validate mode (system property
 * introscope.autoprobe.validate=true) directives are only checked: the AutoProbe transformer writes
 * no log.
 */
public abstract class AInstrumentationHelper implements IClassRedefinitionDelegate
{
	/**
	 * Unset, or any value other than true (ignoring case), gives false.
	 */
	private static final boolean kValidate = Boolean.getBoolean("introscope.autoprobe.validate");

	public static boolean isValidate()
	{
		return kValidate;
	}
}
