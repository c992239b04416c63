/*
 * Collects a component's parameters while it runs and later copies them into a trace's map.
 * Because the map is a LinkedHashMap, they come out in the order each name was first added. Both
 * methods lock the callback, so an add never interleaves with a copy.
 */
package com.dorratra.introscope.agent.blame;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters added one by one while the component runs; a later value of a name replaces the
 * earlier one.
 */
public class ParameterGatheringCallback implements IComponentParameterCallback
{
	private final Map<String, String> fParameters = new LinkedHashMap<String, String>();

	public synchronized void addParameter(String name, String value)
	{
		fParameters.put(name, value);
	}

	public synchronized void IComponentParameterCallback_addParameters(Map parameters)
	{
		parameters.putAll(fParameters);
	}
}
