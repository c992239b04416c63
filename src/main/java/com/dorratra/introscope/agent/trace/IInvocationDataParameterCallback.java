/*
 * A callback kept in InvocationData that puts a call's named parameters into the map it is given
 * when asked.
 */
package com.dorratra.introscope.agent.trace;

import java.util.Map;

/**
 * Adds named parameters of a call on demand, for whoever records the call with its parameters.
 */
public interface IInvocationDataParameterCallback
{
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
