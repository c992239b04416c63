/*
 * Checked exception carrying only a message, thrown when a transformer cannot rewrite the bytes it
 * was given.
 */
package com.dorratra.introscope.agent.transformer;

/**
 * The bytes given to a transformer are not a class file it can rewrite.
 */
public class IllegalClassFormatException extends Exception
{
	public IllegalClassFormatException(String message)
	{
		super(message);
	}
}
