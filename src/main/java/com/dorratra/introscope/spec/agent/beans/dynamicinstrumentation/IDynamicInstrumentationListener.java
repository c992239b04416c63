/*
 * One call per result; DynamicInstrumentationListener forwards each result to the Enterprise
 * Manager.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Receives the results of an asynchronous dynamic instrumentation request.
 */
public interface IDynamicInstrumentationListener
{
	public void deliverResult(DynamicInstrumentationResult result);
}
