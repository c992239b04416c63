/*
 * Offers only a static check of resource paths; the private constructor prevents instances.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * The resource part of metric names, "Resource|Resource|...": segments joined by '|', without an
 * attribute.
 */
public final class AgentMetricPrefix
{
	private AgentMetricPrefix()
	{
	}

	/**
	 * Throws unless resource is one or more non-empty segments joined by '|' and holds no ':'.
	 */
	public static void verifyValidResource(String resource) throws BadlyFormedNameException
	{
		if (resource == null || resource.indexOf(':') != -1)
			throw badResource(resource);
		// The -1 limit keeps trailing empty segments, so 'A|' splits into 'A' and '' and fails; an
		// empty resource splits into one empty segment and fails too.
		String[] segments = resource.split("\\|", -1); //$NON-NLS-1$
		for (int i = 0; i < segments.length; i++)
		{
			if (segments[i].trim().length() == 0)
				throw badResource(resource);
		}
	}

	private static BadlyFormedNameException badResource(String resource)
	{
		return new BadlyFormedNameException(new FormattedLocalizableMessage("Metric_Resource_Badly_Formed", resource));
	}
}
