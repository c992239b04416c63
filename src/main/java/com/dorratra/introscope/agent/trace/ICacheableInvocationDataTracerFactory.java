/*
 * Three flags by which a tracer factory declares whether invocation data, tracer instances and
 * component names may be reused across calls.
 */
package com.dorratra.introscope.agent.trace;

/**
 * A tracer factory that tells what the agent may keep from one call of its probe to the next.
 */
public interface ICacheableInvocationDataTracerFactory
{
	public boolean canCacheInvocationData();

	public boolean canCacheTracerInstances();

	public boolean canCacheComponentNames();
}
