/*
 * JVMProvider for JRockit VMs whose collecting, publishing and teardown steps all do nothing.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

public class JRockitJVMProvider implements JVMProvider
{

    public JRockitJVMProvider()
    {
        super();
    }

    public void getGCInformation()
    {
    }

    public void publishMetricValues(boolean useCachedValues)
    {
    }

    public void destroyMetrics()
    {
    }

}
