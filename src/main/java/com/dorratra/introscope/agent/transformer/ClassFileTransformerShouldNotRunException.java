/*
 * Checked exception a transformer throws when it declines to run; it holds an optional message and
 * never a cause.
 */
package com.dorratra.introscope.agent.transformer;

/**
 * A transformer refuses to run, for example because the agent profile turns it off; the reason has
 * already been reported.
 */
public class ClassFileTransformerShouldNotRunException extends Exception
{
	public ClassFileTransformerShouldNotRunException()
	{
		super();
	}

	public ClassFileTransformerShouldNotRunException(String message)
	{
		super(message);
	}
}
