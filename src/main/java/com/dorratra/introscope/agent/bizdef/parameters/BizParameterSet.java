/*
 * Keeps a request's parameters in a HashMap keyed by type. put replaces any parameter already
 * stored for that type, and get returns null for a type never put.
 */
package com.dorratra.introscope.agent.bizdef.parameters;

import com.dorratra.introscope.agent.bizdef.IBizParameter;
import com.dorratra.introscope.agent.bizdef.IBizParameterSet;
import com.dorratra.introscope.agent.bizdef.IBizParameterType;

import java.util.HashMap;
import java.util.Map;

/**
 * A request's parameters kept by type.
 */
public class BizParameterSet implements IBizParameterSet
{
	private final Map fParameters = new HashMap();

	public void put(IBizParameterType type, IBizParameter parameter)
	{
		fParameters.put(type, parameter);
	}

	public IBizParameter get(IBizParameterType type)
	{
		return (IBizParameter) fParameters.get(type);
	}
}
