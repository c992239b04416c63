package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Receives the result of an asynchronous dynamic instrumentation request.
 */
public interface IDynamicInstrumentationListener
{
	public void deliverResult(DynamicDirectivesResult result);
}
