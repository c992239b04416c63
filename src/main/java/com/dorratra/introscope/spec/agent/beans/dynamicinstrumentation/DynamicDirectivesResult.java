package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * The outcome of a request about dynamic directives.
 */
public class DynamicDirectivesResult extends DynamicInstrumentationResult
{
	private static final long serialVersionUID = 1L;

	public DynamicDirectivesResult()
	{
	}

	public DynamicDirectivesResult(int status)
	{
		super(status);
	}
}
