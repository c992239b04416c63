/*
 * Publishes JVM-wide metrics directly under the root node: the garbage-collection policy text, the
 * JVM type given at construction, and heap usage as a percentage of committed heap. Published
 * names are recorded so that turnOffMetrics can remove them. publish can resend the last heap
 * reading instead of sampling again.
 */
package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.metric.Metric;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Iterator;

public class GCGenerics implements Metric
{
	private MetricPublisher metricPublisher = MetricPublisherFactory.getInstance().getMetricPublisher();
	private MemoryMXBean fMemoryMXBean = ManagementFactory.getMemoryMXBean();
	private String fJvmType;
	private String fGcPolicy;
	private String fGcPolicyName;
	private String fJvmTypeName;
	private String fHeapUsageName;
	private ArrayList<String> fMetricNames;
	/**
	 * Heap percentage from the last uncached publish; 0 until then.
	 */
	private int fCachedHeapUsage;
	
	public GCGenerics(String jvmType)
	{
		fJvmType = jvmType;		
		fMetricNames = new ArrayList<String>();		
		String metricPrefix = generateName();		
		fGcPolicyName = metricPrefix + Messages.getString("GCMonitorTypeViewer.GcPolicy"); 		
		fJvmTypeName = metricPrefix + Messages.getString("GCMonitorTypeViewer.JvmType");
		fHeapUsageName = metricPrefix + Messages.getString("GCMonitorTypeViewer.HeapUsage");
	}
	
	public long getLongValue() {
		long commited = fMemoryMXBean.getHeapMemoryUsage().getCommitted();
		long used = fMemoryMXBean.getHeapMemoryUsage().getUsed();
		// Integer percentage of committed heap in use, clamped to 0..100; for example, 300 MB used
		// of 1000 MB committed gives 30.
		long percentageUsed = ((used * 100)/commited);
		if(percentageUsed > 100){
			percentageUsed = 100;
		}else if(percentageUsed < 0){
			percentageUsed = 0;
		}
		return percentageUsed;
	}

	public String getValue() {
		return String.valueOf(getLongValue());
	}
	
	public void publish(boolean useCachedValues){
		if(!useCachedValues){
			// The cast keeps the exact value because getLongValue already clamps to 0..100.
			fCachedHeapUsage = (int) getLongValue();
		}
		metricPublisher.publish(fGcPolicyName, fGcPolicy);
		if(!fMetricNames.contains(fGcPolicyName))
			fMetricNames.add(fGcPolicyName);
		metricPublisher.publish(fHeapUsageName, fCachedHeapUsage);
		if(!fMetricNames.contains(fHeapUsageName))
			fMetricNames.add(fHeapUsageName);
		metricPublisher.publish(fJvmTypeName, fJvmType);
		if(!fMetricNames.contains(fJvmTypeName))
			fMetricNames.add(fJvmTypeName);
	}

	private String generateName(){
		String metricName = Messages.getString("GCMonitorTypeViewer.RootNode");
		// The collector and pool paths add "|" subnodes, but names here are just the root text
		// plus ":" plus the key's text.
		metricName +=":";
		return metricName;
	}

	

public void turnOffMetrics(DataAccumulatorFactory factory) {
		ArrayList<String> metricsTobeRemoved = new ArrayList<String>();
		
		for(Iterator<String> iterator = fMetricNames.iterator(); iterator.hasNext();){
			String metricName = iterator.next();
			metricsTobeRemoved.add(metricName);
		}
		
		for(Iterator<String> iter = metricsTobeRemoved.iterator(); iter.hasNext();){
			String metric = iter.next();
			// The name leaves the list before the factory call, and any exception from removal is
			// swallowed, so the list ends empty even when some removals fail.
			fMetricNames.remove(metric);
			try {
				factory.removeMetric(metric);
			} catch (Exception e) {
				// failures while removing a metric are ignored
			}
		}
	}

	public void setfGcPolicy(String gcPolicy) {
		// Repeated calls accumulate policies with ":" separators; for example, "A" then "B" yields
		// "A:B".
		if(fGcPolicy == null){
			fGcPolicy = gcPolicy;
		}else{
			fGcPolicy += ":"+gcPolicy;
		}
	}

	public String getfGcPolicy() {
		return fGcPolicy;
	}
}
