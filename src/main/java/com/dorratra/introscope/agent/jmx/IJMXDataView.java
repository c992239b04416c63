/*
 * The views from DataViewFactory keep this contract: update returns false for a gap that may pass,
 * throws for a lasting failure, and destroy frees the metric name so another view can take it.
 */
package com.dorratra.introscope.agent.jmx;

/**
 * The metric(s) of one MBean attribute, updated from the attribute on each poll.
 */
public interface IJMXDataView {

	/**
	 * Reads the attribute and sets the metric.
	 * @return false when the value is not available now
	 * @throws Exception when the attribute can no longer be read; the view is then destroyed
	 */
	public boolean IJMXDataView_update() throws Exception;

	/**
	 * Sets the metric to zero.
	 */
	public void IJMXDataView_clear();

	/**
	 * Stops reporting the metric.
	 */
	public void IJMXDataView_destroy();

	public String getFullMetricName();
}
