/*
 * A checked exception from MessageServiceFactory when the service is not offered in time or the
 * wait is interrupted.
 */
package com.dorratra.isengard.messageprimitives.service;

/**
 * The other side of the connection offers no service of the asked kind.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceException(String message)
	{
		super(message);
	}
}
