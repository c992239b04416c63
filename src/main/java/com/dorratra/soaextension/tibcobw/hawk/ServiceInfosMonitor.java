/*
 * Polls registered Hawk method objects on each tick and publishes every parameter they return as a
 * string metric under "Tibco|Hawk Metrics|ServicesInfo|<process>". Each object's onInvoke is
 * called with a null argument list and returns one flat list read in groups of 9 parameters, whose
 * first parameter names the process. A parameter named bindingName in any letter case is published
 * as "BindingName" when it has a value. Objects are added and removed through registerMethodObject
 * and deRegisterMethodObject.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to Monitor ServiceInfos.
 */
public class ServiceInfosMonitor implements ITimestampedRunnable {
	private final IAgent iAgent;
	/**
	 * Static and shared; getInstance sets it on first use, and each constructor call replaces it
	 * with the newest object.
	 */
	private static ServiceInfosMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory;
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	private static final String comp = "ServicesInfo";
	/**
	 * Compared case-insensitively against parameter names to unify the binding name.
	 */
	private static final String comp2 = "bindingName";


	/**
	 * Constructor.
	 */
	public ServiceInfosMonitor(IAgent agent) {
		this.instance = this;
		this.iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	/**
	 * Singleton instance of Hawk Monitor Class
	 */
	public static ServiceInfosMonitor getInstance(IAgent agent) {
		// Only the first call constructs; later calls return the same monitor whatever agent they
		// pass.
		if (instance == null) 
			instance = new ServiceInfosMonitor(agent);
		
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
		// Per-object errors are caught in getServiceInfosMetrics, so this catch only covers the
		// loop itself.
		try {
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				Object obj = itr.next();
				
				getServiceInfosMetrics(obj);
			}
			
		
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_SERVICEINFOS", bomb);
		}
	}


	/**
	 * Method used to get ServiceInfos Metrics from ServiceInfos Method Object.
	 * @param methodObj
	 */
	private void getServiceInfosMetrics(Object methodObj) {
		String processName = null;
		
		// limit = number of params per ServiceInfo Object
		int limit = 9;
		
		try {
			// Looked up at run time so the onInvoke overload can be found reflectively; a missing
			// class is caught below.
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());            

			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {null});
			
			if (result != null) {			
				Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
			
				TibcoBWUtils.getLogger().debug("ServiceInfos Size: " + size);
					
				// Indexes 0, 9, 18 and so on start a new group; e.g. i = 11 is the third parameter
				// of the second service and is reported under the name read at i = 9.
				for (int i = 0; i < size.intValue(); i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i) });
				
					if (param != null) {
						String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
					 
						// String.valueOf yields "null" when the first value is null, and that text
						// becomes the path segment.
						if (i % limit == 0) 
							processName = String.valueOf(value);
							
						// The bindingName rename is applied only in this branch, so a null binding
						// value is reported under its original name.
						if (value != null) {
							// Normalize the binding property name to always be "BindingName"
							if (name.equalsIgnoreCase(comp2))
								name = "BindingName";					
							
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
							reportMetric("ServicesInfo|" + processName, name, value.toString());
						}
						else {
							TibcoBWUtils.getLogger().debug(name + ": NULL");
							// Null values are reported as an empty string.
							reportMetric("ServicesInfo|" + processName, name, "");
						}
					}
				}
			}				
		}
		catch(Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_SERVICEINFOS", bomb);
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
			// All values go to string accumulators after formatToBeResourceSafe.
			dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator( "Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_SERVICEINFOS", bomb);
		}
	}



	public void registerMethodObject(Object methodObj) {
		methodObjectList.add(methodObj);
	}
	
	/**
	 * Removes the first equal element; other copies of a duplicate registration remain.
	 */
	public void deRegisterMethodObject(Object methodObj) {
		methodObjectList.remove(methodObj);
	}
}
