/*
 * Wraps an IsengardError so the reason a dump failed can travel serialized and print as that
 * error's text.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.Serializable;

import com.dorratra.isengard.IsengardError;

/**
 * Why a thread dump could not be taken.
 */
public class ThreadDumpError implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Status
	{
		ThreadDumpNotActive
	}

	private final IsengardError fError;

	public ThreadDumpError(IsengardError error)
	{
		fError = error;
	}

	public String toString()
	{
		// String.valueOf gives "null" when no error was given, rather than failing.
		return String.valueOf(fError);
	}
}
