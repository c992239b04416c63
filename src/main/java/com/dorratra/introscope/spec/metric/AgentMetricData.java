/*
 * Pairs a metric with the values of one harvest; DataValue keeps the array as given, so changes
 * the caller makes to it later show in the data.
 */
package com.dorratra.introscope.spec.metric;

/**
 * A metric with the values it took over one harvest.
 */
public class AgentMetricData
{
	private final AgentMetric fAgentMetric;
	private final DataValue fDataValue;

	public AgentMetricData(AgentMetric agentMetric, double[] values)
	{
		fAgentMetric = agentMetric;
		fDataValue = new DataValue(values);
	}

	public AgentMetric getAgentMetric()
	{
		return fAgentMetric;
	}

	public DataValue getDataValue()
	{
		return fDataValue;
	}

	/**
	 * The values of one harvest, in order.
	 */
	public static class DataValue
	{
		private final double[] fValues;

		DataValue(double[] values)
		{
			fValues = values;
		}

		public double getValueAsDouble(int index)
		{
			// An index outside the array throws ArrayIndexOutOfBoundsException.
			return fValues[index];
		}
	}
}
