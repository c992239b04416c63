/*
 * Polls each registered memory-usage method object on every timestamped tick and records each
 * returned parameter as a long counter under Tibco|Hawk Metrics|MemoryUsage. registerMethodObject
 * and deRegisterMethodObject maintain the list that ITimestampedRunnable_execute walks.
 * getMemoryUsageMetrics invokes onInvoke reflectively and hands each name/value pair to
 * reportMetric. Errors are caught at each level and passed to TibcoBWUtils.handleError.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class MemoryUsageMonitor implements ITimestampedRunnable {

	private final IAgent iAgent;

	/**
	 * Holds the most recently constructed monitor; the constructor overwrites it, and getInstance
	 * ignores its agent argument once this is set.
	 */
	private static MemoryUsageMonitor instance = null;

	private DataAccumulatorFactory dataAccumulatorFactory;

	/**
	 * Polled in registration order on each tick; duplicates are kept and polled once per copy.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object> ();

	private static final String comp = "MemoryUsage";


	public MemoryUsageMonitor(IAgent agent)
	{
		instance = this;
		this.iAgent = agent;

		this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();

	}

	public static MemoryUsageMonitor getInstance(IAgent agent ) {
		if ( instance == null )
			instance = new MemoryUsageMonitor(agent);

		return instance;
	}

	public void init() 
	{

	}

	public void ITimestampedRunnable_execute(long timestamp)
	{

		try
		{
			Iterator<Object> itr = methodObjectList.iterator();
			while(itr.hasNext()){
				Object obj = itr.next();
				getMemoryUsageMetrics(obj);
			}

		}
		catch(Throwable bomb)
		{
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_MEMORYUSAGE", bomb);
		}
	}

	/**
	 * Gets extra Memory Metrics for the adapter and throws them up as Tibco|Hawk Metrics.
	 * @param methodObj - The GetMemoryUsageMethod object.
	 */
	private void getMemoryUsageMetrics(Object methodObj){
		try{

			TibcoBWUtils.getLogger().debug("MemoryUsageMonitor.getMemoryUsageMetrics()");
			// The class is loaded without initialization only to name the onInvoke parameter type;
			// onInvoke then receives null.
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList",false,ClassLoader.getSystemClassLoader());

			Object result =  TibcoBWUtils.invokeMethodOnObject(methodObj,  "onInvoke",  new Class[] {amiParameterList},  new Object[] {null});

			if (result != null)
			{

				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("MemoryUsage Size: "+size);
				for (int i=0; i<size; i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class},  new Object[] { new Integer(i)});
					if (param != null)
					{
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						if(value != null){
							TibcoBWUtils.getLogger().debug(name+": "+value.toString());
							// There is no adapter segment in the path, so every registered object
							// reports under the same MemoryUsage:<name> keys.
							reportMetric(comp, name , value.toString());
						}else{
							TibcoBWUtils.getLogger().debug(name+": NULL");
							// A null value is reported as 0, so the long parse in reportMetric
							// succeeds.
							reportMetric(comp, name , "0");
						}


					}
				}
			}
		}catch (Throwable bomb){
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_MEMORYUSAGE", bomb);
		}
	}


	/**
	 * Boiler-plate to alert the metric to the EM.
	 */
	private void reportMetric(String component,String name, String value){
		try {
			// new Long accepts only a decimal integer string; a value such as 12.5 throws
			// NumberFormatException, which is caught below, and that metric is skipped for this
			// tick.
			dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|"+component+":"+name)
					.ILongCounterDataAccumulator_setValue(new Long(value));
		}catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_MEMORYUSAGE", bomb);
		}
	}
	

	public void registerMethodObject(Object methodObj){
		methodObjectList.add(methodObj);
	}

	public void deRegisterMethodObject(Object methodObj){
		// remove drops only the first entry equal to the argument, so an object registered twice
		// stays polled once.
		methodObjectList.remove(methodObj);
	}



}
