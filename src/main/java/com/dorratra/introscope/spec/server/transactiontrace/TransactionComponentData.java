/*
 * Holds one immutable node of a trace tree: resource, start, duration, parameters and sub nodes.
 * The constructor replaces null parameters with an empty map and null sub nodes with a shared
 * empty array, so getters and toString never see null containers. toString walks the tree
 * recursively through append, writing each node's fields, then its parameters sorted by name, then
 * its sub nodes in brackets.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * One component of a transaction trace: its resource (the component name), when it started, how
 * long it took in milliseconds, its parameters and the components it called, in call order.
 */
public class TransactionComponentData
{
	/**
	 * Every node without sub nodes shares this array; a zero-length array has no elements to
	 * change.
	 */
	private static final TransactionComponentData[] kNoSubNodes = new TransactionComponentData[0];

	private final String fResource;
	private final long fStartTime;
	private final long fDuration;
	private final Map fParameters;
	private final TransactionComponentData[] fSubNodes;

	public TransactionComponentData(String resource, long startTime, long duration, Map parameters)
	{
		this(resource, startTime, duration, parameters, null);
	}

	/**
	 * @param subNodes the components called; null for none
	 */
	public TransactionComponentData(String resource, long startTime, long duration, Map parameters,
		TransactionComponentData[] subNodes)
	{
		fResource = resource;
		fStartTime = startTime;
		fDuration = duration;
		// The given map is stored as is, so later changes by the caller show through
		// getParameters.
		fParameters = (parameters == null) ? new HashMap() : parameters;
		fSubNodes = (subNodes == null) ? kNoSubNodes : subNodes;
	}

	public String getResource()
	{
		return fResource;
	}

	public long getStartTime()
	{
		return fStartTime;
	}

	public long getDuration()
	{
		return fDuration;
	}

	/**
	 * The parameters, which callers may add to.
	 */
	public Map getParameters()
	{
		return fParameters;
	}

	/**
	 * The parameter's value as a string, or null.
	 */
	public String getParameterValue(String name)
	{
		Object value = fParameters.get(name);
		return (value == null) ? null : value.toString();
	}

	public int getSubNodeCount()
	{
		return fSubNodes.length;
	}

	public TransactionComponentData getSubNode(int index)
	{
		// An index outside 0 to getSubNodeCount() - 1 throws ArrayIndexOutOfBoundsException.
		return fSubNodes[index];
	}

	/**
	 * The component and what it called on one line:
	 * resource start=millis duration=ms {name=value, ...} [sub node; sub node].
	 */
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		append(text);
		return text.toString();
	}

	private void append(StringBuilder text)
	{
		text.append(fResource).append(" start=").append(fStartTime).append(" duration=").append(fDuration);
		if (!fParameters.isEmpty())
		{
			// a tracer may name a parameter null (one whose name its directive does not give)
			Map sorted = new TreeMap(new Comparator()
			{
				// Comparing the String.valueOf form of each key sorts a null key as text instead
				// of throwing, and it orders keys of mixed types together.
				public int compare(Object a, Object b)
				{
					return String.valueOf(a).compareTo(String.valueOf(b));
				}
			});
			sorted.putAll(fParameters);
			text.append(' ').append(sorted);
		}
		if (fSubNodes.length == 0)
			return;
		text.append(" [");
		for (int i = 0; i < fSubNodes.length; i++)
		{
			if (i > 0)
				text.append("; ");
			// A null entry prints nothing, so it leaves an empty slot between its "; " separators.
			if (fSubNodes[i] != null)
				fSubNodes[i].append(text);
		}
		text.append(']');
	}
}
