package com.dorratra.introscope.agent.enterprise;

import java.util.List;

/**
 * The agent's connection to its Enterprise Manager: what it sends there.
 */
public interface IEnterpriseManagerConnection
{
	/**
	 * The metric values of one harvest: values.get(i) is the value of the metric names.get(i).
	 */
	public void IEnterpriseManagerConnection_sendMetrics(List<String> names, List<String> values);
}
