/*
 * Wraps a remote IBaseDINotification, forwarding each result to it and telling it at most once
 * that it is closing. fClosed is volatile, so a close on one thread is seen by isClosed on others.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * The handle the agent holds on an IBaseDINotification of the Enterprise Manager.
 */
public class BaseDINotification
{
	private final IBaseDINotification fNotification;
	private volatile boolean fClosed;

	public BaseDINotification(IBaseDINotification notification)
	{
		fNotification = notification;
	}

	public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		fNotification.executeOnResult(result);
	}

	/**
	 * The request is over: the notification is told, once, that it is closing. A notification
	 * already out of reach needs no telling.
	 */
	public void close()
	{
		if (fClosed)
			return;
		// The flag is set before closing() is called, so a call that fails still leaves the handle
		// closed and is never tried again.
		fClosed = true;
		try
		{
			fNotification.closing();
		}
		catch (ConnectionException e)
		{
			// the other side is gone: nothing is left to close
		}
	}

	public boolean isClosed()
	{
		return fClosed;
	}
}
