/*
 * Holds one blame component's repositories and turns the start and finish of a call into records
 * on them. Start adds one concurrent invocation. Finish records the duration and one response,
 * takes the concurrent invocation back, and adds an error when one is flagged. An age counter is
 * reset by each start and raised by WilyTransactionStructure's aging, which drops the element once
 * the age reaches the limit.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.Iterator;
import java.util.Map;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * The transaction element of one blame component: each call counts in its response time,
 * responses, concurrent invocations and, when an error is noted, errors. A null repository is a
 * metric not kept. The repositories of the contextual metrics map are bound to their metrics
 * here. The call structure itself (parent, previous and start element) is kept by the agent's
 * blame stacks, so those arguments and the filter bit are not kept.
 */
public class WilyTransactionElement implements IBlameTransactionElement
{
	private final Object fKey;
	private final String fMetricName;
	private final IRepository fTimer;
	private final IRepository fPerInterval;
	private final IRepository fConcurrent;
	private final IRepository fErrors;
	private final IRepository fStalls;
	/** Agings since the last call. */
	private volatile int fAge;

	public WilyTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent,
		IBlameTransactionElement previous, IBlameTransactionElement start, Map metrics, IRepository timer, IRepository perInterval,
		IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation probeInformation,
		boolean subscribeToDownstreamErrors, boolean subscribeToDownstreamStalls, long filterEnablerBit)
	{
		fKey = key;
		fMetricName = metricName;
		fTimer = timer;
		fPerInterval = perInterval;
		fConcurrent = concurrent;
		fErrors = errors;
		fStalls = stalls;
		if (metrics != null)
			bind(metrics);
	}

	public WilyTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent,
		IBlameTransactionElement previous, IBlameTransactionElement start, Map metrics, IRepository timer, IRepository perInterval,
		IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation probeInformation,
		boolean subscribeToDownstreamErrors, boolean subscribeToDownstreamStalls)
	{
		this(key, metricName, blameStatus, isStartTrace, parent, previous, start, metrics, timer, perInterval, concurrent, errors, stalls,
			probeInformation, subscribeToDownstreamErrors, subscribeToDownstreamStalls, 0L);
	}

	private static void bind(Map metrics)
	{
		try
		{
			// Keys are repositories and values are their metric arrays. A repository with at least
			// one metric binds to the first metric's attribute URL, and an empty array is skipped.
			for (Iterator iterator = metrics.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				AgentMetric[] metricArray = (AgentMetric[]) entry.getValue();
				if (metricArray.length > 0)
					((IRepository) entry.getKey()).IRepository_bind(AgentShim.getAgent().IAgent_getDataAccumulatorFactory(), metricArray[0].getAttributeURL());
			}
		}
		catch (AgentNotAvailableException e)
		{
			// without an agent nothing is harvested
		}
	}

	public Object getKey()
	{
		return fKey;
	}

	public String ITransactionElement_getName()
	{
		return fMetricName;
	}

	/** The stall repository, or null. */
	public IRepository getStallsRepository()
	{
		return fStalls;
	}

	int age()
	{
		// This returns the age after the increment. With maxAge 3, an element that no call starts
		// across three agings returns 1, 2 and then 3, and is dropped on the third.
		return ++fAge;
	}

	public void IBlameTransactionElement_start()
	{
		// Every start restarts the count toward maxAge, so an element in use keeps its cache entry
		// longer than an idle one.
		fAge = 0;
		if (fConcurrent != null)
			fConcurrent.IRepository_record(1);
	}

	public void IBlameTransactionElement_finish(long elapsedMillis, boolean error)
	{
		if (fTimer != null)
			fTimer.IRepository_record(elapsedMillis);
		if (fPerInterval != null)
			fPerInterval.IRepository_record(1);
		// This balances the +1 of start, so the level returns to its value only when every start
		// is matched by one finish. An element without a concurrent repository, such as a backend
		// pair element, skips it.
		if (fConcurrent != null)
			fConcurrent.IRepository_record(-1);
		// An error counts in addition to the response, not instead of it.
		if (error && fErrors != null)
			fErrors.IRepository_record(1);
	}
}
