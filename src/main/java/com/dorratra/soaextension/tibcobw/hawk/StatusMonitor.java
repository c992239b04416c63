/*
 * Polls registered Hawk method objects on each tick and publishes their status parameters under
 * "Tibco|Hawk Metrics|Status|<name>". Each object's onInvoke is called with a null argument list;
 * the value of the first returned parameter becomes the name under which that object's parameters,
 * including the first, are reported. New Errors, Total Errors and Uptime are stored as long
 * counters and every other name as a string. Objects must be registered through
 * registerMethodObject before a tick reports anything for them.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to Monitor Status.
 */
public class StatusMonitor implements ITimestampedRunnable {
	private final IAgent iAgent;
	/**
	 * Static and shared; set by getInstance on first use and overwritten by every constructor
	 * call.
	 */
	private static StatusMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory;
	/**
	 * Each tick polls these in registration order; duplicates are polled repeatedly.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	private static final String comp = "Status";
	
	// constants
	private static final String kNewErrors = "New Errors";
	private static final String kTotalErrors = "Total Errors";
	private static final String kUptime = "Uptime";


	/**
	 * Constructor.
	 */
	public StatusMonitor(IAgent agent) {
		this.instance = this;
		this.iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	/**
	 * Singleton instance of Hawk Monitor Class
	 */
	public static StatusMonitor getInstance(IAgent agent) {
		// Builds the monitor on the first call only; the agent passed to later calls is ignored.
		if (instance == null) 
			instance = new StatusMonitor(agent);
		
		return instance;
	}
	
	
	/**
	 * init method.
	 */
	public void init() {
	}
	

	/**
	 * Method that is called periodically by Agent Scheduler Service.
	 */
	public void ITimestampedRunnable_execute(long timestamp) {
		// getStatusMetrics handles its own errors, so one failing object does not end the loop;
		// this catch only guards the iteration.
		try {
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				Object obj = itr.next();
				
				getStatusMetrics(obj);
			}
			
		
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_STATUS", bomb);
		}
	}


	/**
	 * Method used to get Status Metrics from Status Method Object.
	 * @param methodObj
	 */
	private void getStatusMetrics(Object methodObj) {
		String processName = null;
		
		try {
			TibcoBWUtils.getLogger().debug("StatusMonitor.getStatusMetrics()");
			
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());            

			// The null argument is typed as AmiParameterList so the reflective call picks the
			// matching onInvoke overload.
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {null});
			
			if (result != null) {			
				Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
			
				TibcoBWUtils.getLogger().debug("StatusMonitor Size: " + size);
					
				// Unlike the grouped monitors, the whole list belongs to one entry: all parameters
				// share the name read at index 0.
				for (int i = 0; i < size.intValue(); i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i) });
				
					if (param != null) {
						String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
					 
						// If index 0 is null or missing, processName stays null and metrics go
						// under "Status|null".
						if (i == 0 && value != null)
							processName = value.toString();	
							
						if (value != null) {
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
							reportMetric("Status|" + processName, name, value.toString());
						}
						else {
							TibcoBWUtils.getLogger().debug(name + ": NULL");
							// Null values are sent as the empty literal, which reportMetric turns
							// into 0 for the numeric names.
							reportMetric("Status|" + processName, name, "");
						}
					}
				}
			}				
		}
		catch(Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_STATUS", bomb);
		}
	}


	/**
	 * Report metric to Wily MAF.
	 * @param component
	 * @param name
	 * @param value
	 */
	private void reportMetric(String component, String name, String value) {
		try {		
			// Error counts and uptime are numeric; everything else is reported as a string
			if (name.equals(kNewErrors) || name.equals(kTotalErrors) || name.equals(kUptime)) {
				// Only the empty literal from the null branch becomes 0; non-numeric text makes
				// new Long throw, which is caught below so only that metric is skipped.
				if (value == "")
					value = "0";
				
				dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator( "Tibco|Hawk Metrics|" + component + ":" + name).ILongCounterDataAccumulator_setValue(new Long(value));
			}
			else {
				// Any other name, including the entry name itself, is stored as a string.
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_STATUS", bomb);
		}
	}



	public void registerMethodObject(Object methodObj) {
		methodObjectList.add(methodObj);
	}
	
	/**
	 * Removes only the first element equal to methodObj.
	 */
	public void deRegisterMethodObject(Object methodObj) {
		methodObjectList.remove(methodObj);
	}
}
