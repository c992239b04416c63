/*
 * Process-wide singleton that holds the current publisher. It starts with the standard-output
 * publisher and can be switched to the agent publisher and back.
 */
package com.dorratra.introscope.gcmonitor.metricpublisher;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.gcmonitor.metricpublisher.agent.AgentMetricPublisher;

/**
 * Holds the publisher in use; collectors and pools take it when they are built.
 */
public class MetricPublisherFactory
{
  private static final MetricPublisherFactory kInstance = new MetricPublisherFactory();

  /**
   * The field is volatile so that a switch made on one thread is seen by the others; callers that
   * already took a publisher keep the old one.
   */
  private volatile MetricPublisher fMetricPublisher = new SystemOutMetricPublisher();

  public static MetricPublisherFactory getInstance()
  {
    return kInstance;
  }

  public void useAgentMetricPublisher(IAgent agent)
  {
    fMetricPublisher = new AgentMetricPublisher(agent);
  }

  public void useSystemOutMetricPublisher()
  {
    fMetricPublisher = new SystemOutMetricPublisher();
  }

  public MetricPublisher getMetricPublisher()
  {
    return fMetricPublisher;
  }
}
