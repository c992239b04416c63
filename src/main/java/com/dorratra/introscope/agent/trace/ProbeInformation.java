/*
 * Pairs a ProbeIdentification with the tracer parameter it was made from and the factories built
 * from it. ProbeInvocation reads the factories by index, and ProbeRegistry uses isProbeOf to check
 * that a cached probe really matches.
 */
package com.dorratra.introscope.agent.trace;

/**
 * One probe: a traced method and the tracer factories its directives name, in their order.
 */
public final class ProbeInformation
{
	private final ProbeIdentification fIdentification;
	private final String fTracerParameter;
	/**
	 * The factory index here is the tracer index that ProbeInvocation passes to allocate, start,
	 * finish and release.
	 */
	private final ITracerFactory[] fFactories;

	ProbeInformation(ProbeIdentification identification, String tracerParameter, ITracerFactory[] factories)
	{
		fIdentification = identification;
		fTracerParameter = tracerParameter;
		fFactories = factories;
	}

	public ProbeIdentification getProbeIdentification()
	{
		return fIdentification;
	}

	public int getTracerCount()
	{
		return fFactories.length;
	}

	ITracerFactory getTracerFactory(int index)
	{
		return fFactories[index];
	}

	/**
	 * True if this is the probe of that method with those tracers.
	 */
	boolean isProbeOf(ProbeIdentification identification, String tracerParameter)
	{
		// A probe hash can be shared by different methods or tracer sets, so the registry compares
		// both the identity and the parameter text before reusing a probe.
		return fIdentification.equals(identification) && fTracerParameter.equals(tracerParameter);
	}
}
