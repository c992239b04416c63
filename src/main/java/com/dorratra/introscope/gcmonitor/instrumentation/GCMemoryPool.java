/*
 * Publishes usage metrics for one JVM memory pool. init builds five metric names from the root
 * node, the memory-pools node and the pool's name, and records whether the pool is heap or
 * non-heap. publishMetricValues samples the used, committed and maximum sizes, derives the
 * percentage of the maximum in use, then sends all five values through the shared publisher. Each
 * published name is recorded so that turnOffMetrics can remove those metrics through the factory.
 * A null bean skips init, which leaves publishing a no-op.
 */
package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;

import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Iterator;

public class GCMemoryPool {
	protected MetricPublisher metricPublisher = null;
	private MemoryPoolMXBean        fMemoryPoolMXBean;
	private String memoryTypeName;
	private String memoryType;
	private String spaceUsedName;
	private String currCapacityName;
	private String maxCapacityName;
	private String percentageMaxCapacityName = "";
	private long spaceUsed;
	private long currCapacity;
	private long maxCapacity;
	/**
	 * Values from the last uncached publish; all 0 before it and resent unchanged when cached
	 * values are requested.
	 */
	private long percentageMaxCapacity;
	private ArrayList<String> fMetricNames = null;
	
	public GCMemoryPool(MemoryPoolMXBean bean){
		initPublisher();
		if(bean != null){
			// The bean must be set before init because generateMetricPath reads its name.
			fMemoryPoolMXBean = bean;
			init();
		}
	}
	
	protected void init(){
		String metricPath = generateMetricPath();
		memoryTypeName = metricPath + Messages.getString("GCMonitorTypeViewer.memoryType");
		spaceUsedName = metricPath + Messages.getString("GCMonitorTypeViewer.SpaceUsed");
		currCapacityName = metricPath + Messages.getString("GCMonitorTypeViewer.CurrentCapacity");
		maxCapacityName = metricPath + Messages.getString("GCMonitorTypeViewer.MaximumCapacity");
		percentageMaxCapacityName = metricPath + Messages.getString("GCMonitorTypeViewer.PercentageCapacity");
		if(fMemoryPoolMXBean != null){
			// MemoryType's enum name, HEAP or NON_HEAP.
			memoryType = fMemoryPoolMXBean.getType().name();
		}
		fMetricNames = new ArrayList<String>();
	}
	
	public void publishMetricValues(boolean useCachedValues){
		if(fMemoryPoolMXBean != null){
			if(!useCachedValues){
				spaceUsed = fMemoryPoolMXBean.getUsage().getUsed();
				currCapacity = fMemoryPoolMXBean.getUsage().getCommitted();
				maxCapacity = fMemoryPoolMXBean.getUsage().getMax();
				// Integer division truncates: 256 used of a 1024 maximum gives 25, and 700 of 1024
				// gives 68.
				percentageMaxCapacity = ((spaceUsed * 100)/maxCapacity);
			}
			// Clamping happens after the cast on every publish, so the stored raw percentage stays
			// unclamped while the published value stays within 0..100.
			int percentageMax = (int) percentageMaxCapacity;
			if(percentageMax > 100){
				percentageMax = 100;
			}else if(percentageMax < 0){
				percentageMax = 0;
			}
			
			metricPublisher.publish(memoryTypeName,  memoryType);
			if(!fMetricNames.contains(memoryTypeName))
				fMetricNames.add(memoryTypeName);
			
			metricPublisher.publish(spaceUsedName,  spaceUsed);
			if(!fMetricNames.contains(spaceUsedName))
				fMetricNames.add(spaceUsedName);
			
			metricPublisher.publish(currCapacityName, currCapacity);
			if(!fMetricNames.contains(currCapacityName))
				fMetricNames.add(currCapacityName);
			
			metricPublisher.publish(maxCapacityName, maxCapacity);
			if(!fMetricNames.contains(maxCapacityName))
				fMetricNames.add(maxCapacityName);
			
			metricPublisher.publish(percentageMaxCapacityName, percentageMax);
			if(!fMetricNames.contains(percentageMaxCapacityName))
				fMetricNames.add(percentageMaxCapacityName);
		}
	}
	
	private String generateMetricPath(){
		String rootNode;
		String metricName = "";
		rootNode = Messages.getString("GCMonitorTypeViewer.RootNode");
		metricName = rootNode+"|"+Messages.getString("GCMonitorTypeViewer.MemoryPoolsNode")+"|"+fMemoryPoolMXBean.getName()+":";
		return metricName;
	}
	
	/**
	 * Expects the list built by init. Names are copied first so entries can be removed from
	 * fMetricNames during the loop. A name is dropped only after the factory removes it, and the
	 * first failure is rethrown and stops the loop.
	 */
	public void turnOffMetrics(DataAccumulatorFactory factory) throws ApplicationException {
		ArrayList<String> metricsTobeRemoved = new ArrayList<String>();
		for(Iterator<String> iterator = fMetricNames.iterator(); iterator.hasNext();){
			String metricName = iterator.next();
			metricsTobeRemoved.add(metricName);
		}
		for(Iterator<String> iter = metricsTobeRemoved.iterator(); iter.hasNext();){
			String metric = iter.next();
			try {
				factory.removeMetric(metric);
				fMetricNames.remove(metric);
			} catch (BadlyFormedNameException e) {
				throw new ApplicationException(e);				
			} catch (MetricNotFoundException e) {
				throw new ApplicationException(e);
			}
		}
	}
	
	protected String getString(String key) {
		return Messages.getString(key);
	}
	
	protected void initPublisher(){
		metricPublisher = MetricPublisherFactory.getInstance().getMetricPublisher();
	}
	
	protected int getMetricNamesSize(){
		return fMetricNames.size();
	}

	public String getMemoryType() {
		return memoryType;
	}
}
