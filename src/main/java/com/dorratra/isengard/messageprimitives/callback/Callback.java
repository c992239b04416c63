/*
 * Registers itself with a PostOffice as soon as it is built. On close it removes itself and tells
 * the wrapped ICallback.
 */
package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The handle handed to the other side for a local ICallback (of the interface given), kept open at
 * the post office until the other side closes it.
 */
public class Callback
{
	private final PostOffice fPostOffice;
	private final ICallback fCallback;

	public Callback(PostOffice postOffice, Class callbackInterface, ICallback callback)
	{
		fPostOffice = postOffice;
		fCallback = callback;
		// Registering in the constructor means every Callback is open from creation, which close
		// relies on.
		fPostOffice.open(this);
	}

	/**
	 * Closes the handle once: the local callback's closing runs.
	 */
	public void close() throws ConnectionException
	{
		// PostOffice.close returns false on a second close, so closing runs at most once for each
		// open handle.
		if (fPostOffice.close(this))
			fCallback.closing();
	}
}
