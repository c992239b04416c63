/*
 * Wraps a metric name that has passed verifyValidMetricName, so every AgentMetric holds a
 * well-formed name, which getAttributeURL and toString return unchanged.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * The name of one metric, "Resource|Resource|...:Attribute": one or more resource segments
 * joined by '|', then ':' and the attribute, or an attribute alone at the agent's root. The last
 * ':' starts the attribute.
 */
public final class AgentMetric
{
	private static final char kResourceSeparator = '|';
	private static final char kAttributeSeparator = ':';

	private final String fName;

	public AgentMetric(String name) throws BadlyFormedNameException
	{
		verifyValidMetricName(name);
		fName = name;
	}

	/**
	 * Throws unless name is a bare attribute or has a non-empty attribute after its last ':' and no
	 * resource segment before it is empty.
	 */
	public static void verifyValidMetricName(String name) throws BadlyFormedNameException
	{
		if (name == null)
			throw badName(name);
		// a bare attribute, such as "ProcessID", sits at the agent's root
		if (name.length() > 0 && name.indexOf(kAttributeSeparator) == -1 && name.indexOf(kResourceSeparator) == -1)
			return;
		int colon = name.lastIndexOf(kAttributeSeparator);
		// The last colon may neither start nor end the name, and no '|' may follow it, so ':C',
		// 'A:', 'A:B|C' and 'A|B' all fail.
		if (colon <= 0 || colon == name.length() - 1 || name.indexOf(kResourceSeparator, colon) != -1)
			throw badName(name);
		int start = 0;
		// Checks each '|'-separated segment before the colon after trimming it: 'A|B:C' checks 'A'
		// and then 'B', while 'A||B:C' or 'A| |B:C' fails. An earlier colon stays inside its
		// segment, so 'A:B:C' passes.
		while (start <= colon)
		{
			int end = name.indexOf(kResourceSeparator, start);
			if (end == -1 || end > colon)
				end = colon;
			if (name.substring(start, end).trim().length() == 0)
				throw badName(name);
			start = end + 1;
		}
	}

	private static BadlyFormedNameException badName(String name)
	{
		return new BadlyFormedNameException(new FormattedLocalizableMessage("Metric_Name_Badly_Formed", name));
	}

	/**
	 * The full name, resources and attribute.
	 */
	public String getAttributeURL()
	{
		return fName;
	}

	public String toString()
	{
		return fName;
	}
}
