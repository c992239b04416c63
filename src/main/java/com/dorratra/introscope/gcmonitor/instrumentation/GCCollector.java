/*
 * Publishes collection statistics for one JVM garbage collector. init builds three metric names
 * from the root node, the collectors node and the collector's name. publishMetricValues reads the
 * bean's collection count and time and sends them, with the collector name, through the shared
 * publisher. Each published name is recorded so that turnOffMetrics can later remove exactly those
 * metrics through the given factory. A null bean leaves every name and the list unset, so
 * publishing then does nothing.
 */
package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;

import java.lang.management.GarbageCollectorMXBean;
import java.util.ArrayList;
import java.util.Iterator;

public class GCCollector 
{
	protected MetricPublisher metricPublisher = null;
	private GarbageCollectorMXBean fCollectorMXBean;
	/**
	 * Last values read from the bean; they stay 0 until the first uncached publish and are
	 * republished unchanged when cached values are requested.
	 */
	private long count;
	private long time;
	private String fCountMetricName;
	private String fTimeMetricName;
	private String fGCAlgorithm;
	private String fGCAlgorithmName;
	/**
	 * Names published so far, without duplicates; null when no bean was given.
	 */
	private ArrayList<String> fMetricNames = null;
	
	
	public GCCollector(GarbageCollectorMXBean bean)
	{
		initPublisher();
		fCollectorMXBean = bean;
		if (fCollectorMXBean != null){
			fGCAlgorithmName = bean.getName();
			// init must follow this assignment because generateName embeds the collector name in
			// every metric path.
			init();
		}
	}
	
	protected void init()
	{
		String metricPrefix = generateName();
		fGCAlgorithm = metricPrefix + getString("GCMonitorTypeViewer.CollectorAlgorithm");
		fCountMetricName = metricPrefix + getString("GCMonitorTypeViewer.CollectionCount");
		fTimeMetricName = metricPrefix + getString("GCMonitorTypeViewer.CollectionTime");
		fMetricNames = new ArrayList<String>();
	}
	
	public void publishMetricValues(boolean useCachedValues){
		if(fCollectorMXBean != null){
			if(!useCachedValues){
				count = fCollectorMXBean.getCollectionCount();
				time = fCollectorMXBean.getCollectionTime();
			}
			metricPublisher.publish(fGCAlgorithm, fGCAlgorithmName);
			if(!fMetricNames.contains(fGCAlgorithm)){
				fMetricNames.add(fGCAlgorithm);
			}
			metricPublisher.publish(fCountMetricName, count);
			if(!fMetricNames.contains(fCountMetricName)){
				fMetricNames.add(fCountMetricName);
			}
			metricPublisher.publish(fTimeMetricName, time);
			if(!fMetricNames.contains(fTimeMetricName)){
				fMetricNames.add(fTimeMetricName);
			}
		}
	}
	
	private String generateName(){
		String rootNode;
		String metricName = "";
		rootNode = getString("GCMonitorTypeViewer.RootNode");
		// For example, root R, collectors node C and collector "Copy" give "R|C|Copy:", and init
		// appends each metric key's text to that.
		metricName = rootNode+"|"+getString("GCMonitorTypeViewer.CollectorsNode")+"|"+fGCAlgorithmName+":";
		return metricName;
	}
	
	public void turnOffMetrics(DataAccumulatorFactory factory) throws ApplicationException {
		if(fMetricNames!=null && fMetricNames.size()!=0 ){
			// copy the names first so the list can be modified while removing
			ArrayList<String> metricsTobeRemoved = new ArrayList<String>();
			
			for(Iterator<String> iterator = fMetricNames.iterator(); iterator.hasNext();){
				String metricName = iterator.next();
				metricsTobeRemoved.add(metricName);
			}
			
			for(Iterator<String> iter = metricsTobeRemoved.iterator(); iter.hasNext();){
				String metric = iter.next();
				try {
					factory.removeMetric(metric);
					// A name leaves the list only after the factory removes it; the first failure
					// is rethrown, which stops the loop and keeps that name and any later ones
					// recorded.
					fMetricNames.remove(metric);
				} catch (BadlyFormedNameException e) {
					throw new ApplicationException(e);				
				} catch (MetricNotFoundException e) {
					throw new ApplicationException(e);
				}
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

	public String getfGCAlgorithmName() {
		return fGCAlgorithmName;
	}
	
}
