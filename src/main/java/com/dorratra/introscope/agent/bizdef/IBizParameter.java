/*
 * Read access to a request parameter: its type, a single value through getValue(), and named
 * values through getValue(name) and getValues.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

/**
 * A request parameter of one type: a single named value, or a map of named values.
 */
public interface IBizParameter
{
	public String getName();

	public IBizParameterType getType();

	public String getValue();

	public String getValue(String parameterName);

	public CaseSensitiveMap getValues();
}
