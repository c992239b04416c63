package com.dorratra.introscope.agent.bizdef;

import java.io.UnsupportedEncodingException;

/**
 * A request's parameters, one per parameter type.
 */
public interface IBizParameterSet
{
	/**
	 * @return null when the request has no parameter of the type
	 */
	public IBizParameter get(IBizParameterType type) throws UnsupportedEncodingException;
}
