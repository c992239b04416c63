/*
 * A checked exception carrying a message and the cause that stopped the bean from being activated.
 */
package com.dorratra.isengard.container;

/**
 * An agent bean could not be made available to the Enterprise Manager.
 */
public class BeanActivationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BeanActivationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
