/*
 * A single accessor that returns the metric name as a string.
 */
package com.dorratra.introscope.spec.server.appmap;

/**
 * The name of a metric reported for a vertex.
 */
public interface IMetricPath {
    public String getMetricPath();
}
