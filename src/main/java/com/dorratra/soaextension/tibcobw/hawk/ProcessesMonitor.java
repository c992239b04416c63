/*
 * Polls registered Hawk method objects on each scheduler tick and publishes their results as
 * string metrics under "Tibco|Hawk Metrics|Processes|<job>". Each object is invoked with the
 * arguments it reports through getArguments, and the flat parameter list returned is read in
 * groups of 11 parameters per process. Within a group the parameter at position 1 gives the job
 * name and the one at position 0 is never published. Objects take part only after
 * registerMethodObject and stop after deRegisterMethodObject.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to Monitor processes.
 */
public class ProcessesMonitor implements ITimestampedRunnable {
	private final IAgent iAgent;
	/**
	 * Static and shared; getInstance sets it on first use, and every constructor call overwrites
	 * it with the new object.
	 */
	private static ProcessesMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory;
	/**
	 * Polled in registration order; duplicates are polled as many times as they were added.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	private static final String comp = "Processes";


	/**
	 * Constructor.
	 */
	public ProcessesMonitor(IAgent agent) {
		this.instance = this;
		this.iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	/**
	 * Singleton instance of Hawk Monitor Class
	 */
	public static ProcessesMonitor getInstance(IAgent agent) {
		// Creates the monitor only on the first call; later calls ignore their agent argument.
		if (instance == null) 
			instance = new ProcessesMonitor(agent);
		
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
		// getProcessesMetrics catches its own errors, so this catch only covers failures in the
		// iteration itself.
		try {
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				Object obj = itr.next();
				
				getProcessesMetrics(obj);
			}
			
		
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSES", bomb);
		}
	}



	/**
	 * Method used to get Processes Metrics from Processes Method Object.
	 * @param methodObj
	 */
	private void getProcessesMetrics(Object methodObj) {
		String jobName = null;
		
		// limit = number of params per Process Object
		int limit = 11;
		Object argument = null;
		
		try {
			TibcoBWUtils.getLogger().debug("ProcessesMonitor.getProcessesMetrics()");
			
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());            

			// The method object supplies its own argument list, which is passed straight back to
			// its onInvoke call.
			argument = TibcoBWUtils.invokeMethodOnObject(methodObj, "getArguments");
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {argument});
			
			if (result != null) {			
				Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
			
				TibcoBWUtils.getLogger().debug("Processes Size: " + size);
					
				// Index i % 11 == 1 holds the job name, e.g. i = 12 names the second process,
				// while i = 0, 11, 22 are skipped; parameters after the name are reported under
				// it.
				for (int i = 0; i < size.intValue(); i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i) });
				
					if (param != null) {
						String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
					 
						if (i % limit == 1) 
							jobName = String.valueOf(value);
							
						if (i % limit != 0) {						
							if (value != null) {
								TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
								reportMetric("Processes|" + jobName, name, value.toString());
							}
							else {
								TibcoBWUtils.getLogger().debug(name + ": NULL");
								// Null values are reported as the string "0" rather than an empty
								// string.
								reportMetric("Processes|" + jobName, name, "0");
							}
						}
					}
				}
			}				
		}
		catch(Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSES", bomb);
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
			// Every value, numeric or not, goes to a string accumulator; there is no numeric
			// counter path here.
			dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator( "Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSES", bomb);
		}
	}


	
	public void registerMethodObject(Object methodObj) {
		methodObjectList.add(methodObj);
	}
	
	public void deRegisterMethodObject(Object methodObj) {
		methodObjectList.remove(methodObj);
	}
}
