/*
 * An immutable, serializable record of one thread dump. ThreadDumpHelper fills the dump fields and
 * leaves the error null, while createAnErrorTD leaves them null and sets only the error and the
 * current time. toString checks the error first, so a set error hides any dump text.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.Serializable;

/**
 * A thread dump as the agent sends it to the Enterprise Manager: the dump text, or the error that
 * kept it from being taken.
 */
public class WrapperWilyThreaddump implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fAgentName;
	private final String fCreationInfo;
	private final long fTimestamp;
	private final String fDump;
	private final ThreadDumpError fError;

	/**
	 * Package-private, so outside this package a wrapper comes only from ThreadDumpHelper or
	 * createAnErrorTD.
	 */
	WrapperWilyThreaddump(String agentName, String creationInfo, long timestamp, String dump, ThreadDumpError error)
	{
		fAgentName = agentName;
		fCreationInfo = creationInfo;
		fTimestamp = timestamp;
		fDump = dump;
		fError = error;
	}

	public static WrapperWilyThreaddump createAnErrorTD(ThreadDumpError error)
	{
		return new WrapperWilyThreaddump(null, null, System.currentTimeMillis(), null, error);
	}

	/**
	 * The header (agent, time, creation info) followed by the dump, or the error.
	 */
	public String toString()
	{
		if (fError != null)
			return "Thread dump error: " + fError; // $NON-NLS-1$
		return "Thread dump of " + fAgentName + " at " + new java.util.Date(fTimestamp) + " (" + fCreationInfo + ")\n" + fDump; // $NON-NLS-1$
	}
}
