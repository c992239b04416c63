/*
 * A checked exception that carries a message and the underlying cause of the refusal, so callers
 * must handle it or declare it.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * The JVM refused a redefinition the directives asked for, such as adding a method.
 */
public class UnsupportedDIOperationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedDIOperationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
