/*
 * Sends metric values to an agent through its accumulator factory. Each publish overload fetches
 * the accumulator for the metric suffix, hands it the value, and keeps that accumulator in a
 * field. The getters read back only from those stored accumulators. They return 0 or null until
 * the matching publish overload has run, and after that they reflect only the suffix published
 * most recently for that value type.
 */
package com.dorratra.introscope.gcmonitor.metricpublisher.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringConstantDataAccumulator;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;
import com.dorratra.introscope.stat.gatherer.IntegerAverageGatherer;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;

public class AgentMetricPublisher
  implements MetricPublisher
{
  /**
   * Taken from the agent at construction; every publish call resolves its accumulator through
   * whatever factory is current.
   */
  private DataAccumulatorFactory accumulatorFactory = null;
  /**
   * Replaced on every long publish, so publish("a", 5) followed by publish("b", 7) leaves
   * getLongAccumulatorValue reading the accumulator for "b".
   */
  private ILongFluctuatingCounterDataAccumulator longAverageCounterDataAccumulator = null;
  private IStringConstantDataAccumulator stringDataAccumulator = null;
  private IIntegerAverageDataAccumulator integerAverageDataAccumulator = null;

  public AgentMetricPublisher(IAgent agent) {
    this.accumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
  }

  public void publish(String metricSuffix, long value)
  {
    this.longAverageCounterDataAccumulator = this.accumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(metricSuffix);
    this.longAverageCounterDataAccumulator.ILongCounterDataAccumulator_setValue(value);
  }

  public void publish(String metricSuffix, String stringValue)
  {
    // The value is set when the constant accumulator is created
    this.stringDataAccumulator = this.accumulatorFactory.safeGetStringConstantDataAccumulator(metricSuffix, stringValue);
    this.stringDataAccumulator.IStringConstantDataAccumulator_getStringValue();
  }

  public void publish(String metricSuffix, int intValue) {
    // Int values are recorded as data points on a percentage accumulator rather than set directly,
    // and getIntAccumulatorValue reads them back through its gatherer.
    this.integerAverageDataAccumulator = this.accumulatorFactory.safeGetIntegerPercentageDataAccumulator(metricSuffix);
    this.integerAverageDataAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(intValue);
  }

  public DataAccumulatorFactory getAccumulatorFactory()
  {
    return this.accumulatorFactory;
  }

  /**
   * Affects only later publish calls; the accumulators already stored in the fields are kept.
   */
  public void setAccumulatorFactory(DataAccumulatorFactory accumulatorFactory) {
    this.accumulatorFactory = accumulatorFactory;
  }

  public long getLongAccumulatorValue()
  {
    long lValue = 0L;

    // Stays null until publish(String, long) has run once, so this method returns 0 before that.
    if (this.longAverageCounterDataAccumulator != null) {
      // Read the gatherer that holds the value without blame context
      BlameHandlingGatherer bhGatherer = (BlameHandlingGatherer)this.longAverageCounterDataAccumulator.IDataAccumulator_getGatherer();
      // Both casts expect these gatherer types; any other gatherer type makes the cast throw
      // ClassCastException.
      LongAverageGatherer longAverageGatherer = (LongAverageGatherer)bhGatherer.getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot);
      lValue = longAverageGatherer.getLongValue();
    }
    return lValue;
  }

  public int getIntAccumulatorValue()
  {
    int iValue = 0;

    if (this.integerAverageDataAccumulator != null) {
      BlameHandlingGatherer bhGatherer = (BlameHandlingGatherer)this.integerAverageDataAccumulator.IDataAccumulator_getGatherer();
      IntegerAverageGatherer iAverageGatherer = (IntegerAverageGatherer)bhGatherer.getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot);
      iValue = iAverageGatherer.getIntValue();
    }
    return iValue;
  }

  public String getGCAlgorithmName(String value) {
    String algorithmValue = null;

    // Returns null until a String value has been published.
    if (this.stringDataAccumulator != null) {
      algorithmValue = this.stringDataAccumulator.IStringConstantDataAccumulator_getStringValue();
    }
    return algorithmValue;
  }
}
