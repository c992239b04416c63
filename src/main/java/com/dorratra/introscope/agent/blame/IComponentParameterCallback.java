/*
 * Declares the lazy source of a component's parameters, asked for them only when a transaction
 * trace needs them.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

/**
 * Gives the parameters of a component on the blame stack when they are needed, for a transaction
 * trace.
 */
public interface IComponentParameterCallback
{
	/**
	 * Puts this component's parameters into a map the caller owns, which may already hold others.
	 */
	public void IComponentParameterCallback_addParameters(Map parameters);
}
