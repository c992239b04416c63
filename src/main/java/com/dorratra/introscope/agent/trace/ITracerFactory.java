/*
 * The per-probe source of tracers: the agent asks it once per call and may get null back. What
 * allocate gave is handed back to release at finish.
 */
package com.dorratra.introscope.agent.trace;

/**
 * One tracer of a probe, as a directive names it: it hands out the ITracer for each call and takes
 * it back when the call is finished. tracerIndex is the factory's place among its probe's tracers.
 */
public interface ITracerFactory
{
	/**
	 * The tracer for this call, or null to leave the call untraced.
	 */
	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data);

	/**
	 * Single-instance factories do nothing here, since they hand out themselves.
	 */
	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer);

	/**
	 * True while this factory traces no calls.
	 */
	public boolean ITracerFactory_isShutoff();

	/**
	 * Which nested calls on the same thread this factory leaves untraced; null is taken as
	 * ReentrancyLevel.kNone.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public int ITracerFactory_getVersion();
}
