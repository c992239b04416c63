/*
 * An exception whose message is the status name, followed by the arguments in brackets when there
 * are any.
 */
package com.dorratra.introscope.threaddump.common;

import java.util.Arrays;

/**
 * The agent declined a thread dump; the status says why.
 */
public class TDAgentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TDAgentException(ThreadDumpError.Status status, Object[] arguments)
	{
		// E.g. ThreadDumpNotActive with arguments {"a", 3} gives the message "ThreadDumpNotActive
		// [a, 3]"; with no arguments, just the name.
		super(status.name() + ((arguments.length == 0) ? "" : " " + Arrays.asList(arguments)));
	}
}
