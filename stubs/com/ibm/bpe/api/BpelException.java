// Stand-in for the process server's BPEL fault: the fault an activity raised, with its name and root cause, as WPSFaultTracer reads them.
package com.ibm.bpe.api;

public class BpelException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String fFaultName;

	public BpelException(String faultName, Throwable rootCause)
	{
		super(faultName, rootCause);
		fFaultName = faultName;
	}

	public String getFaultName()
	{
		return fFaultName;
	}

	public Throwable getRootCause()
	{
		return getCause();
	}
}
