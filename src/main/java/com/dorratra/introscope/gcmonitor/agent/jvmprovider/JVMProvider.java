/*
 * Contract for a GCMonitor back end: discover the collectors and pools first, then publish values
 * repeatedly, and remove the metrics with destroyMetrics.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

/**
 * Reads the garbage collectors and memory pools of one kind of JVM and publishes them.
 */
public interface JVMProvider
{
    /**
     * Finds the collectors and pools; must run before the other methods.
     */
    public void getGCInformation();

    /**
     * @param useCachedValues true publishes the values read last time again instead of reading anew
     */
    public void publishMetricValues(boolean useCachedValues);

    public void destroyMetrics();
}
