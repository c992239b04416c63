/*
 * A receiving thread calls enable with the correlation ID, which stores the frontend component
 * read from the agent's blame snapshot in one static collector. Another thread later asks
 * isFrontendAvailable, or the collector's getFrontend, with the same ID. When the ID changes
 * between hops, updateCorrelationInfo moves the entry to the new ID. The per-thread instances all
 * share that one collector, so entries are visible across threads. put, move and getFrontend take
 * the collector's lock.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.agent.AgentShim;

/**
 * Ties the jobs of one transaction, which run on other threads than the one that received it, to
 * the frontend that received it: the frontend is recorded under the transaction's correlation ID.
 */
public class MultiBoundaryBlameStackFeature
{
	/**
	 * The frontends by correlation ID, shared by every thread.
	 */
	public static class FrontendCollector
	{
		private final Map<String, String> fFrontends = new HashMap<String, String>();

		public synchronized String getFrontend(String correlationId)
		{
			return fFrontends.get(correlationId);
		}

		public Map<String, String> getCollector()
		{
			return fFrontends;
		}

		synchronized void put(String correlationId, String frontend)
		{
			fFrontends.put(correlationId, frontend);
		}

		/**
		 * The remove and the put happen under one lock, so no other thread sees the frontend under
		 * both IDs or under neither. An unknown fromId leaves the map unchanged.
		 */
		synchronized void move(String fromId, String toId)
		{
			String frontend = fFrontends.remove(fromId);
			if (frontend != null)
				fFrontends.put(toId, frontend);
		}
	}

	private static final FrontendCollector sCollector = new FrontendCollector();

	/**
	 * The feature of the current thread.
	 */
	public static final ThreadLocal instance = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new MultiBoundaryBlameStackFeature();
		}
	};

	public FrontendCollector getCollector()
	{
		return sCollector;
	}

	/**
	 * The outermost component of the current thread's blame stack, or null.
	 */
	public String getFrontendComponent()
	{
		try
		{
			// Any failure, such as no agent or no snapshot, gives null, which enable treats as
			// nothing to record.
			return AgentShim.getAgent().IAgent_getComponentTracer().getSnapshot(null).getFrontend();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isFrontendAvailable(String correlationId)
	{
		return sCollector.getFrontend(correlationId) != null;
	}

	/**
	 * Records the current thread's frontend under the correlation ID, when there is one.
	 */
	public void enable(String correlationId)
	{
		String frontend = getFrontendComponent();
		if (correlationId != null && frontend != null)
			sCollector.put(correlationId, frontend);
	}

	/**
	 * The frontend recorded under the previous correlation ID now goes with the new one.
	 */
	public void updateCorrelationInfo(String previousId, String newId)
	{
		if (previousId != null && newId != null)
			sCollector.move(previousId, newId);
	}
}
