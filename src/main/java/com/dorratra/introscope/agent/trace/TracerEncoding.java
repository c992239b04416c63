/*
 * Holds the tracer parameter of one method, in the form ProbeRegistry parses, and whether every
 * parameter is passed.
 */
package com.dorratra.introscope.agent.trace;

/**
 * The tracers the directives give one method, as the rewritten method would pass them to its
 * entry point: ",factoryClass1,parameters1,..." and whether every parameter is handed over.
 */
public class TracerEncoding
{
	private final String fTracerParameter;
	private final boolean fAllParameters;

	public TracerEncoding(String tracerParameter)
	{
		// When not given, not every parameter is handed over.
		this(tracerParameter, false);
	}

	public TracerEncoding(String tracerParameter, boolean allParameters)
	{
		fTracerParameter = tracerParameter;
		fAllParameters = allParameters;
	}
}
