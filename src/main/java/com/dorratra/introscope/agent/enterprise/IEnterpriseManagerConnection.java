package com.dorratra.introscope.agent.enterprise;

import java.util.List;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * The agent's connection to its Enterprise Manager: what it sends there.
 */
public interface IEnterpriseManagerConnection
{
	/**
	 * The metric values of one harvest: values.get(i) is the value of the metric names.get(i).
	 */
	public void IEnterpriseManagerConnection_sendMetrics(List<String> names, List<String> values);

	/**
	 * A transaction trace: the transaction's outermost component with those it called.
	 */
	public void IEnterpriseManagerConnection_sendTransactionTrace(TransactionComponentData trace);

	/**
	 * An error snapshot: the transaction the error happened in, up to the component that noted it.
	 */
	public void IEnterpriseManagerConnection_sendErrorSnapshot(TransactionComponentData snapshot);
}
