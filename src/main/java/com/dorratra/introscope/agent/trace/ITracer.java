/*
 * Start and finish of one call; tracerIndex is the tracer's slot in its probe and indexes the
 * per-tracer entries of the InvocationData.
 */
package com.dorratra.introscope.agent.trace;

/**
 * Records one call of a traced method: started when the method is entered and finished when it
 * is left, by return or by exception.
 */
public interface ITracer
{
	public void ITracer_startTrace(int tracerIndex, InvocationData data);

	public void ITracer_finishTrace(int tracerIndex, InvocationData data);
}
