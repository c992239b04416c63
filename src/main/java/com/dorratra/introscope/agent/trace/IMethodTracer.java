/*
 * The per-call interface instrumented code calls directly. setInvocationObject supplies the object
 * once it exists, since for a constructor the InvocationData holds no object until the constructor
 * has finished.
 */
package com.dorratra.introscope.agent.trace;

/**
 * What instrumented code calls on the tracer of one method call: the tracer is started, told the
 * constructed object where there is one, and finished at every exit.
 */
public interface IMethodTracer
{
	public void IMethodTracer_startTrace();

	public void IMethodTracer_finishTrace();

	public void IMethodTracer_setInvocationObject(Object invocationObject);
}
