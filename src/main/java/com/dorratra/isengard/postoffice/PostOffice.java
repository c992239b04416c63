package com.dorratra.isengard.postoffice;

import java.util.HashSet;
import java.util.Set;

import com.dorratra.isengard.messageprimitives.callback.Callback;

/**
 * The agent's end of the connection: keeps the callbacks handed to the other side open until they
 * are closed.
 */
public class PostOffice
{
	private final Set fOpenCallbacks = new HashSet();

	public synchronized void open(Callback callback)
	{
		fOpenCallbacks.add(callback);
	}

	/**
	 * @return false when the callback was not open
	 */
	public synchronized boolean close(Callback callback)
	{
		return fOpenCallbacks.remove(callback);
	}
}
