/*
 * Checked exception that wraps only a cause, so callers must handle a failed metric removal.
 */
package com.dorratra.introscope.gcmonitor.instrumentation;

/**
 * A metric of the GC Monitor could not be removed from the agent.
 */
public class ApplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
