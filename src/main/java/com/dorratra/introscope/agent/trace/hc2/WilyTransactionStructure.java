/*
 * Keeps one process-wide structure. Tracers put each metric array's repository into the global
 * gatherer, which keeps the first repository given and binds it once to the agent's accumulator,
 * and they register their element caches so aging can walk them. Aging by use drops elements idle
 * for maxAge rounds, and aging by business transaction drops the elements keyed by one
 * transaction. A rebuilt element asks the gatherer again and gets back the repository already held
 * for an equal metric array, so its counts continue.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.IndexedProperties;

/**
 * The agent's transaction structure: the global gatherer, which holds one repository per metric
 * (array) and binds it to the agent's accumulator of that metric, and the blame points' caches of
 * transaction elements, which age.
 */
public final class WilyTransactionStructure
{
	private static final WilyTransactionStructure kInstance = new WilyTransactionStructure();
	private static final String kContextualMetricsProperty = "introscope.agent.transactionstructure.contextualmetrics";
	private static final String kMetricsMaxLengthProperty = "introscope.agent.transactionstructure.metrics.maxlength";

	/**
	 * Whether blame points keep their metrics per transaction context: the profile's
	 * introscope.agent.transactionstructure.contextualmetrics (false).
	 */
	public static boolean fGenerateContextualMetrics = false;
	/**
	 * The most components a transaction-structure metric path holds: the profile's
	 * introscope.agent.transactionstructure.metrics.maxlength (10).
	 */
	public static int fTransactionStructureMetricsMaxLength = 10;

	/**
	 * This block runs once, when the class loads, so later changes to these properties are not
	 * read again.
	 */
	static
	{
		try
		{
			IndexedProperties properties = AgentShim.getAgent().IAgent_getIndexedProperties();
			fGenerateContextualMetrics = properties.getBooleanProperty(kContextualMetricsProperty, fGenerateContextualMetrics);
			fTransactionStructureMetricsMaxLength = properties.getIntProperty(kMetricsMaxLengthProperty, fTransactionStructureMetricsMaxLength);
		}
		catch (AgentNotAvailableException e)
		{
			// the defaults stay
		}
	}

	private final ConcurrentMap<AAgentMetricArray, IRepository> fGlobalGatherer = new ConcurrentHashMap<AAgentMetricArray, IRepository>();
	private final List<Map<?, WilyTransactionElement>> fElementCaches = new CopyOnWriteArrayList<Map<?, WilyTransactionElement>>();

	private WilyTransactionStructure()
	{
	}

	public static WilyTransactionStructure getInstance()
	{
		return kInstance;
	}

	/**
	 * The repository held for the metrics: the one given, bound to the first metric's accumulator,
	 * if none was held; else the one held before.
	 */
	public static IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metrics, IRepository repository)
	{
		// Only the caller whose repository entered the map binds it. A caller that lost the race
		// gets the held repository, and its own is left unbound.
		IRepository known = kInstance.fGlobalGatherer.putIfAbsent(metrics, repository);
		if (known != null)
			return known;
		// An empty metric array, as a badly formed name gives, leaves the repository unbound, so
		// its records are dropped.
		if (metrics.getMetrics().length > 0)
		{
			try
			{
				repository.IRepository_bind(AgentShim.getAgent().IAgent_getDataAccumulatorFactory(), metrics.getMetrics()[0].getAttributeURL());
			}
			catch (AgentNotAvailableException e)
			{
				// without an agent nothing is harvested, so the repository stays unbound
			}
		}
		return repository;
	}

	/**
	 * Keeps a blame point's cache of transaction elements, so that it ages with the others.
	 */
	void addElementCache(Map<?, WilyTransactionElement> elements)
	{
		// The list copies on write, so a tracer registering while aging iterates does not disturb
		// the loop.
		fElementCaches.add(elements);
	}

	/**
	 * Ages every cached transaction element by one and drops those not used for maxAge agings, so
	 * that their next call builds them anew (after a change of the rules that name them).
	 */
	public void ageFeatureDataImmediately(int maxAge)
	{
		for (Map<?, WilyTransactionElement> elements : fElementCaches)
		{
			for (Iterator<WilyTransactionElement> iterator = elements.values().iterator(); iterator.hasNext();)
			{
				// Removing through the iterator takes the entry out of the tracer's own cache. The
				// caches BlamePointTracer registers are ConcurrentHashMaps, which allow this while
				// calls read them.
				if (iterator.next().age() >= maxAge)
					iterator.remove();
			}
		}
	}

	/**
	 * Drops the cached transaction elements keyed by the business transaction of that id, so
	 * that their next call builds them anew (after a change of its rules).
	 */
	public void ageBizTrxDataImmediately(long bizTrxId)
	{
		for (Map<?, WilyTransactionElement> elements : fElementCaches)
		{
			for (Iterator<?> iterator = elements.keySet().iterator(); iterator.hasNext();)
			{
				Object key = iterator.next();
				// Only keys that are IBizTrx with that id are removed; other keys stay, whatever
				// their age.
				if (key instanceof IBizTrx && ((IBizTrx) key).getId() == bizTrxId)
					iterator.remove();
			}
		}
	}
}
