/*
 * Sends finished transactions to the Enterprise Manager connection. A reported transaction is sent
 * once if any filter passes it. Filters are checked in the order they were added, and the check
 * stops at the first match. sendTransaction and sendErrorSnapshot skip the filters. Filters are
 * kept in a copy-on-write list, so they can be added while transactions are being reported.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dorratra.introscope.agent.enterprise.IEnterpriseManagerConnection;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Holds the transaction trace filters and sends to the Enterprise Manager each finished
 * transaction that one of them passes, and each error snapshot. Without a filter nothing is
 * traced. The agent profile's introscope.agent.transactiontrace.thresholdMillis, where set, adds a
 * filter passing the transactions that took at least that long.
 */
public class TransactionTraceController implements ITransactionTraceListener
{
	public static final String kThresholdProperty = "introscope.agent.transactiontrace.thresholdMillis";

	private final List<ITransactionTraceFilter> fFilters = new CopyOnWriteArrayList<ITransactionTraceFilter>();
	private final IEnterpriseManagerConnection fConnection;

	/**
	 * @param connection null where the agent has no Enterprise Manager: nothing is sent
	 */
	public TransactionTraceController(IEnterpriseManagerConnection connection)
	{
		fConnection = connection;
	}

	public void addFilter(ITransactionTraceFilter filter)
	{
		fFilters.add(filter);
	}

	public int getFilterCount()
	{
		return fFilters.size();
	}

	public ITransactionTraceFilter getFilterAt(int index)
	{
		// The index follows the order the filters were added; an index out of range throws
		// IndexOutOfBoundsException.
		return fFilters.get(index);
	}

	/**
	 * True while some filter is set, that is, while transactions are traced.
	 */
	public boolean getDynamicFilterPresence()
	{
		return !fFilters.isEmpty();
	}

	public void ITransactionTraceListener_reportTransaction(TransactionComponentData transaction)
	{
		for (ITransactionTraceFilter filter : fFilters)
		{
			// The filters act as an OR: the first one that passes sends the transaction, so it is
			// sent at most once however many filters pass it.
			if (filter.ITransactionTraceFilter_passesFilter(transaction))
			{
				sendTransaction(transaction);
				return;
			}
		}
	}

	/**
	 * Sends the transaction trace without asking the filters.
	 */
	public void sendTransaction(TransactionComponentData transaction)
	{
		// With no connection the transaction is dropped without notice.
		if (fConnection != null)
			fConnection.IEnterpriseManagerConnection_sendTransactionTrace(transaction);
	}

	public void sendErrorSnapshot(TransactionComponentData snapshot)
	{
		if (fConnection != null)
			fConnection.IEnterpriseManagerConnection_sendErrorSnapshot(snapshot);
	}
}
