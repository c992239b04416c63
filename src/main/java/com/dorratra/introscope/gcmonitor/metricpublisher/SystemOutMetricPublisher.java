/*
 * Prints each metric to standard output as one line of the form suffix=value, with the same format
 * for long, String and int values.
 */
package com.dorratra.introscope.gcmonitor.metricpublisher;

public class SystemOutMetricPublisher
  implements MetricPublisher
{
  public void publish(String metricSuffix, long value)
  {
    System.out.println(metricSuffix + '=' + value);
  }

  public void publish(String metricSuffix, String svalue) {
    System.out.println(metricSuffix + '=' + svalue);
  }
  public void publish(String metricSuffix, int value) {
    System.out.println(metricSuffix + '=' + value);
  }
}
