/*
 * Polls a PostOffice for the service registered under an interface until it appears or a deadline
 * passes, sleeping at most kPollMillis between looks.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Finds the service the other side of the connection offers under an interface.
 */
public class MessageServiceFactory
{
	private static final long kPollMillis = 100;

	/**
	 * Waits up to the timeout for the service to be offered.
	 * 
	 * @throws ServiceException when no such service is offered within the timeout
	 */
	public static Object getService(PostOffice postOffice, Class serviceInterface, long timeoutMillis) throws ServiceException
	{
		// E.g. a timeout of 250 ms gives looks at about 0, 100 and 200 ms, a last sleep of about
		// 50 ms, one more look, and then ServiceException. A timeout of 0 or less allows one look
		// only.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			// A null post office is treated as offering nothing, so the call waits out the timeout
			// and then fails.
			Object service = (postOffice == null) ? null : postOffice.getService(serviceInterface);
			if (service != null)
				return service;
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				throw new ServiceException("No service " + serviceInterface.getName() + " offered within " + timeoutMillis + " ms");
			try
			{
				Thread.sleep(Math.min(left, kPollMillis));
			}
			catch (InterruptedException e)
			{
				// Sets the interrupt flag again after sleep cleared it, so callers can still see
				// it after the ServiceException.
				Thread.currentThread().interrupt();
				throw new ServiceException("Interrupted while waiting for service " + serviceInterface.getName());
			}
		}
	}
}
