/*
 * Wraps an array of metrics as a map key whose equality and hash depend only on each metric's
 * attribute URL, in order. The hash is computed once in the constructor, so the array must not
 * change after construction.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * The metrics one repository feeds, as a key: two arrays are equal when they name the same
 * metrics in the same order.
 */
public class AAgentMetricArray
{
	private final AgentMetric[] fMetrics;
	private final int fHashCode;

	public AAgentMetricArray(AgentMetric[] metrics)
	{
		fMetrics = metrics;
		// This is the List.hashCode scheme over the URLs. An empty array hashes to 1.
		int hash = 1;
		for (int i = 0; i < metrics.length; i++)
			hash = 31 * hash + metrics[i].getAttributeURL().hashCode();
		fHashCode = hash;
	}

	public AgentMetric[] getMetrics()
	{
		return fMetrics;
	}

	public int hashCode()
	{
		return fHashCode;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof AAgentMetricArray))
			return false;
		AgentMetric[] metrics = ((AAgentMetricArray) other).fMetrics;
		// Arrays of different lengths are unequal without comparing any URLs.
		if (metrics.length != fMetrics.length)
			return false;
		for (int i = 0; i < metrics.length; i++)
		{
			if (!metrics[i].getAttributeURL().equals(fMetrics[i].getAttributeURL()))
				return false;
		}
		return true;
	}
}
