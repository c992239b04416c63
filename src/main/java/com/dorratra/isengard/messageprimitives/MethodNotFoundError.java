/*
 * An Error, not an Exception, so callers need not declare or catch it.
 */
package com.dorratra.isengard.messageprimitives;

/**
 * A method that was looked up by name does not exist.
 */
public class MethodNotFoundError extends Error
{
	private static final long serialVersionUID = 1L;
}
