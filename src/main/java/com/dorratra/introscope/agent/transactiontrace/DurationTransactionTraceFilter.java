/*
 * A transaction trace filter that compares a trace's duration with a fixed threshold.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Passes the transactions that took at least the threshold, in milliseconds.
 */
public class DurationTransactionTraceFilter implements ITransactionTraceFilter
{
	private final long fThresholdMillis;

	public DurationTransactionTraceFilter(long thresholdMillis)
	{
		fThresholdMillis = thresholdMillis;
	}

	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData trace)
	{
		// The comparison is inclusive: with a 500 ms threshold, a 500 ms transaction passes and a
		// 499 ms one does not.
		return trace.getDuration() >= fThresholdMillis;
	}
}
