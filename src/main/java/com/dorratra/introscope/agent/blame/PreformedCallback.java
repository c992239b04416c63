/*
 * Holds parameters fixed when the component is pushed, and copies all of them into every map it is
 * asked to fill.
 */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters known when the component is added.
 */
public class PreformedCallback implements IComponentParameterCallback
{
	private final Map fParameters;

	public PreformedCallback(String name, String value)
	{
		fParameters = new HashMap();
		fParameters.put(name, value);
	}

	/**
	 * Keeps the caller's map itself, not a copy, so changes the caller later makes to it show in
	 * what is copied out.
	 */
	public PreformedCallback(HashMap parameters)
	{
		fParameters = parameters;
	}

	public void IComponentParameterCallback_addParameters(Map parameters)
	{
		parameters.putAll(fParameters);
	}
}
