/*
 * Holds a per-thread end-of-job flag. isEnd reads false until setEnd(true) runs on that thread,
 * and removeEndTh clears the flag so that a later job on the same thread starts from false.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

/**
 * The end-of-job mark that JobRemoveTracer sets and JobCourierTracer reads on the job's thread.
 */
public class JobThreadlocal {
	private static final ThreadLocal<Boolean> fEnd = new ThreadLocal<Boolean>();

	public static boolean isEnd() {
		return Boolean.TRUE.equals(fEnd.get());
	}

	public static void setEnd(boolean end) {
		fEnd.set(Boolean.valueOf(end));
	}

	public static void removeEndTh() {
		fEnd.remove();
	}
}
