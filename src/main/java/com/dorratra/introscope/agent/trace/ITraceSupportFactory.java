/*
 * Hands out the shared ITraceSupport, alongside a version number as ITracerFactory has.
 */
package com.dorratra.introscope.agent.trace;

/**
 * Makes the ITraceSupport object tracers share.
 */
public interface ITraceSupportFactory
{
	public int ITraceSupportFactory_getVersion();

	public ITraceSupport getTraceSupportInstance();
}
