/*
 * Checked exception carrying a message and the cause that stopped AutoProbe creation.
 */
package com.dorratra.introscope.api.autoprobe;

/**
 * AutoProbe cannot be made, for example because no agent runs.
 */
public class AutoProbeCreationFailedException extends Exception
{
	public AutoProbeCreationFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
