/*
 * Keeps two registries: the set of open Callback handles, added by Callback's constructor and
 * removed by its close, and a map from interface to service. All access locks the PostOffice
 * itself, including unregister from a returned reference.
 */
package com.dorratra.isengard.postoffice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.messageprimitives.callback.Callback;

/**
 * The agent's end of the connection: keeps the callbacks handed to the other side open until they
 * are closed, and the services offered to the other side, one per interface, until withdrawn.
 */
public class PostOffice
{
	/**
	 * Callback does not override equals, so handles are matched by identity and each one counts
	 * once.
	 */
	private final Set fOpenCallbacks = new HashSet();
	private final Map<Class, Object> fServices = new HashMap<Class, Object>();

	public synchronized void open(Callback callback)
	{
		fOpenCallbacks.add(callback);
	}

	/**
	 * @return false when the callback was not open
	 */
	public synchronized boolean close(Callback callback)
	{
		// A false result is what keeps a Callback's closing from running twice.
		return fOpenCallbacks.remove(callback);
	}

	/**
	 * Offers the service under its interface, in place of any offered before.
	 */
	public synchronized IMessageServiceReference registerService(final Class serviceInterface, final Object service)
	{
		// Replaces any service already registered under the interface; the older reference then no
		// longer controls the entry.
		fServices.put(serviceInterface, service);
		return new IMessageServiceReference()
		{
			public void unregister()
			{
				synchronized (PostOffice.this)
				{
					// Removes the entry only if it still holds this reference's service, so
					// unregistering an old reference after a newer registerService for the same
					// interface leaves the newer service in place.
					if (fServices.get(serviceInterface) == service)
						fServices.remove(serviceInterface);
				}
			}
		};
	}

	/**
	 * @return null when no service is offered under the interface
	 */
	public synchronized Object getService(Class serviceInterface)
	{
		return fServices.get(serviceInterface);
	}
}
