package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Serializable;

/**
 * The outcome of a dynamic instrumentation request, sent back to the Enterprise Manager: a status
 * code and, when it failed, the exception.
 */
public class DynamicInstrumentationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int fStatus;
	private Throwable fException;

	public DynamicInstrumentationResult()
	{
	}

	public DynamicInstrumentationResult(int status)
	{
		fStatus = status;
	}

	public int getStatus()
	{
		return fStatus;
	}

	public void setException(Throwable exception)
	{
		fException = exception;
	}

	public Throwable getException()
	{
		return fException;
	}

	public boolean isError()
	{
		return fException != null;
	}
}
