/*
 * Three overloads let callers publish a long, an int or a string under a metric name suffix.
 */
package com.dorratra.introscope.gcmonitor.metricpublisher;

/**
 * Where the GC Monitor sends each metric value it reads.
 */
public interface MetricPublisher
{
  public void publish(String metricSuffix, long value);

  public void publish(String metricSuffix, String value);

  public void publish(String metricSuffix, int value);
}
