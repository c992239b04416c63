/*
 * Declares a single yes-or-no test over the root component of a finished trace.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Decides whether a finished transaction is sent to the Enterprise Manager as a transaction trace.
 */
public interface ITransactionTraceFilter
{
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData trace);
}
