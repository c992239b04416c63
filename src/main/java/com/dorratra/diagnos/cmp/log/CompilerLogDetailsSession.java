/*
 * Returns the log details the calling thread holds, or the shared sink details when it holds none,
 * so matchers still record somewhere outside a class or method decision.
 */
package com.dorratra.diagnos.cmp.log;

/**
 * The log details of the class or method that the calling thread is deciding on. With none held,
 * the shared sink takes what matchers record.
 */
public final class CompilerLogDetailsSession {

	private static final CurrentCompilerLogDetails kCurrent = new CurrentCompilerLogDetails();

	private CompilerLogDetailsSession() {
	}

	public static CompilerLogDetails getCurrent() {
		CompilerLogDetails details = kCurrent.getCurrentLogDetails();
		return details != null ? details : CompilerLogDetails.kSinkLogDetails;
	}
}
