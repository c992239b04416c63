/*
 * Drives the JVM provider chosen for the agent from heartbeat ticks. The constructor has the
 * provider discover collectors and pools, and each execute either reads fresh values or
 * republishes the cached ones. Both public actions are synchronized on the monitor.
 */
package com.dorratra.introscope.gcmonitor.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProvider;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProviderFactory;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Publishes the GC metrics of this JVM on each heartbeat. The MXBeans are read anew only once the
 * query frequency has passed since the last read; between reads the last values are published again.
 */
public class GCMonitor implements ITimestampedRunnable
{
    private final JVMProvider fProvider;
    private final int fQueryFrequency;
    /**
     * MIN_VALUE means no read has happened yet, so the first execute always reads.
     */
    private long fLastQueryTime = Long.MIN_VALUE;

    public GCMonitor(IAgent agent, int queryFrequencyInMillis)
    {
        fQueryFrequency = queryFrequencyInMillis;
        fProvider = JVMProviderFactory.getInstance().getJVMProvider(agent);
        if (fProvider != null)
        {
            fProvider.getGCInformation();
        }
    }

    public JVMProvider getProvider()
    {
        return fProvider;
    }

    public synchronized void ITimestampedRunnable_execute(long nowInMillis)
    {
        // For example, with a frequency of 15000 and a last read at 100000, a tick at 110000
        // republishes the cached values, while a tick at 115000 reads anew and moves the last read
        // time.
        boolean useCachedValues = fLastQueryTime != Long.MIN_VALUE && nowInMillis - fLastQueryTime < fQueryFrequency;
        if (!useCachedValues)
        {
            fLastQueryTime = nowInMillis;
        }
        fProvider.publishMetricValues(useCachedValues);
    }

    public synchronized void turnOffAllMetrics()
    {
        fProvider.destroyMetrics();
    }
}
