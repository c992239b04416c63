/*
 * Callback through which finished transactions are handed in. TransactionTraceController
 * implements it by running each transaction through its filters.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Takes finished transactions, to send as transaction traces those that pass its filters.
 */
public interface ITransactionTraceListener
{
	public void ITransactionTraceListener_reportTransaction(TransactionComponentData transaction);
}
