/*
 * Collects GC data from the platform management beans for HotSpot VMs. getGCInformation builds a
 * GCGenerics for the VM name, a GCCollector for each garbage collector bean, and a GCMemoryPool
 * for each heap pool plus each non-heap "Perm Gen" pool. publishMetricValues pushes these, and
 * destroyMetrics turns their metrics off through the agent publisher's accumulator factory.
 * getGCInformation must run first, because the lists stay null until then, and each call replaces
 * all three.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.instrumentation.ApplicationException;
import com.dorratra.introscope.gcmonitor.instrumentation.GCCollector;
import com.dorratra.introscope.gcmonitor.instrumentation.GCGenerics;
import com.dorratra.introscope.gcmonitor.instrumentation.GCMemoryPool;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.agent.AgentMetricPublisher;
import com.dorratra.util.feedback.Module;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;

public class SunJVMProvider implements JVMProvider
{
    private String fJvmString = "";
    private GCGenerics gcGenerics = null;
    private List<GCCollector> collectors = null;
    private List<GCMemoryPool> memoryPools = null;
    private IAgent fAgent = null;
    private static final Module kSunJVMProviderModule = new Module("SunJVMProvider");

    public SunJVMProvider(IAgent agent, String name)
    {
        fJvmString = name;
        fAgent = agent;
    }

    public void getGCInformation()
    {
        gcGenerics = new GCGenerics(fJvmString);
        List<GarbageCollectorMXBean> garbageCollectorMXBeans = getGarbageCollectorMXBeans();
        collectors = new ArrayList<GCCollector>();
        for (GarbageCollectorMXBean gcMXbean : garbageCollectorMXBeans)
        {
            if (gcGenerics != null)
            {
                // Called once per collector bean, in platform order, so GCGenerics receives every
                // collector name in turn.
                gcGenerics.setfGcPolicy(gcMXbean.getName());
            }
            GCCollector collector = new GCCollector(gcMXbean);
            collectors.add(collector);
        }

        List<MemoryPoolMXBean> memoryPoolMXBeans = getMemoryPoolMXBeans();
        memoryPools = new ArrayList<GCMemoryPool>();
        for (MemoryPoolMXBean mxBean : memoryPoolMXBeans)
        {
            
            // Keeps every HEAP pool and any NON_HEAP pool whose name contains "Perm Gen". For
            // example, a NON_HEAP pool named "PS Perm Gen" is kept, while "Code Cache" or
            // "Metaspace" is dropped.
            if(mxBean.getType().name().equals("HEAP")||((mxBean.getType().name().equals("NON_HEAP"))&&(mxBean.getName().contains("Perm Gen")))){
                GCMemoryPool memoryPool = new GCMemoryPool(mxBean);
                memoryPools.add(memoryPool);
            }
            

        }
    }

    /**
     * Publishes generics first, then collectors, then pools, and passes useCachedValues unchanged
     * to each. It throws NullPointerException if getGCInformation has not run.
     */
    public void publishMetricValues(boolean useCachedValues)
    {    if(gcGenerics!=null)
        gcGenerics.publish(useCachedValues);
        for (GCCollector collector : collectors)
        {
            if(collector!=null)
                collector.publishMetricValues(useCachedValues);
        }
        for( GCMemoryPool gcMemoryPool : memoryPools){
            if(gcMemoryPool!=null)
                gcMemoryPool.publishMetricValues(useCachedValues);
        }
    }

    public void destroyMetrics()
    {
        try
        {
            // Works only while MetricPublisherFactory holds an AgentMetricPublisher, as after
            // useAgentMetricPublisher. With the system-out publisher the cast throws
            // ClassCastException.
            DataAccumulatorFactory accumulatorFactory = ( (AgentMetricPublisher) MetricPublisherFactory.getInstance().getMetricPublisher()).getAccumulatorFactory();
            if (gcGenerics != null)
            {
                gcGenerics.turnOffMetrics(accumulatorFactory);
            }
            for (GCCollector collector : collectors)
            {
                collector.turnOffMetrics(accumulatorFactory);
            }
            for (GCMemoryPool gcMemoryPool : memoryPools)
            {
                gcMemoryPool.turnOffMetrics(accumulatorFactory);
            }
        } catch (ApplicationException e)
        {
            // The failure is logged and then rethrown wrapped in BaseException, so callers still
            // see it.
            fAgent.IAgent_getModuleFeedback().error(kSunJVMProviderModule, "Unable to turn off GC Monitor metrics reporting", e);
            throw new BaseException(e);
        }
    }
    
    /**
     * Overridable sources of the beans, so a subclass can feed other beans into getGCInformation.
     */
    protected List getGarbageCollectorMXBeans(){
        List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        return garbageCollectorMXBeans;
    }
    
    protected List getMemoryPoolMXBeans(){
        List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        return memoryPoolMXBeans;
    }
    
    /**
     * These accessors read the lists built by getGCInformation. Before that call they throw
     * NullPointerException, and an index out of range throws IndexOutOfBoundsException.
     */
    protected int getMemoryPoolsSize(){
        return memoryPools.size();
    }
    
    protected int getCollectorsSize(){
        return collectors.size();
    }
    protected GCGenerics getGcGenerics(){
        return gcGenerics;
    }
    
    protected 
    GCCollector getCollector(int index){
        return collectors.get(index);
    }
    protected 
    GCMemoryPool getMemoryPool(int index){
        return memoryPools.get(index);
    }
       

}
