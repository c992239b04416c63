/*
 * JVMProvider for HP VMs in which collecting, publishing and teardown do nothing.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

public class HpJVMProvider implements JVMProvider
{

    public void getGCInformation() {
    }

    public void publishMetricValues(boolean useCachedValues) {
    }

    public void destroyMetrics() {
    }

}
