// Stands in for the webMethods Integration Server's ServiceException: a service failed.
package com.wm.app.b2b.server;

public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceException(String message)
	{
		super(message);
	}
}
