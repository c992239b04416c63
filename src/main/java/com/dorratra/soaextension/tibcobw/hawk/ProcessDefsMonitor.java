/*
 * Polls registered Hawk method objects on each scheduler tick and publishes their results as
 * Introscope metrics under "Tibco|Hawk Metrics|ProcessDefs|<process>". Each method object's
 * onInvoke returns one flat parameter list, which is read in consecutive groups of 21 parameters
 * per process definition; the first parameter of each group names the process. When the Hawk
 * activities property is on, each process name is also sent to the single activities method
 * object, and its flat result is read in groups of 18 per activity and published one level deeper.
 * Parameter names select how values are stored: a few fixed names go to string accumulators and
 * all others are parsed as long counters. Nothing is reported until objects are added through
 * registerMethodObject, and activities come from the object last passed to
 * registerActivitiesMethodObject.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to Monitor process definitions.
 */
public class ProcessDefsMonitor implements ITimestampedRunnable {
	/**
	 * Used both to report errors through TibcoBWUtils.handleError and, once in the constructor, to
	 * obtain the accumulator factory.
	 */
	private final IAgent iAgent;
	/**
	 * Static and shared; it is set by getInstance and also by every constructor call, so the
	 * monitor built most recently is the one getInstance returns afterwards.
	 */
	private static ProcessDefsMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory;
	/**
	 * Polled in registration order on each tick; an object registered twice is polled twice.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	private static final String comp = "ProcessDefs";
	/**
	 * One object serves activity queries for every process; it stays null until
	 * registerActivitiesMethodObject is called.
	 */
	private Object activitiesMethodObject = null;
	
	// constants
	private static final String kName = "Name";
	/**
	 * Together with kName, these parameter names route a value to a string accumulator instead of
	 * a numeric counter; kStarter is checked only for process rows, the other four only for
	 * activity rows.
	 */
	private static final String kStarter = "Starter";
	private static final String kTracing = "Tracing";
	private static final String kLastReturnCode = "LastReturnCode";
	private static final String kCalledProcessDefs = "CalledProcessDefs";
	private static final String kActivityClass = "ActivityClass";


	/**
	 * Constructor.
	 */
	public ProcessDefsMonitor(IAgent agent) {
		this.instance = this;
		this.iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	/**
	 * Singleton instance of Hawk Monitor Class
	 */
	public static ProcessDefsMonitor getInstance(IAgent agent) {
		// Builds the monitor on the first call only; later calls return the existing instance and
		// ignore their agent argument.
		if (instance == null) 
			instance = new ProcessDefsMonitor(agent);
		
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
		// Each object's own errors are caught inside getProcessDefsMetrics, so one failing object
		// does not stop the loop; this catch covers the iteration itself.
		try {			
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				Object obj = itr.next();
				
				getProcessDefsMetrics(obj);
			}
			
		
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSDEFS", bomb);
		}
	}



	/**
	 * Method used to get Processes Metrics from ProcessDefs Method Object.
	 * @param methodObj
	 */
	private void getProcessDefsMetrics(Object methodObj)  {
		String processName = null;
		
		// limit = number of params per ProcessDef Object
		int limit = 21;
		
		try {
			TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getProcessDefsMetrics()");
			
			// The Hawk class is resolved by name at run time through the system class loader
			// without initialising it, so a missing Hawk library surfaces as an exception caught
			// below.
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());           

			// The null argument is typed as AmiParameterList so the reflective lookup selects the
			// onInvoke overload taking that type.
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {null});
			
			if (result != null) {			
				Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
			
				TibcoBWUtils.getLogger().debug("ProcessDefs Size: " + size);
					
				// The result is one flat list: indexes 0, 21, 42 and so on start a new process
				// definition; for example i = 23 gives 23 % 21 = 2, so it is the third parameter
				// of the second process and is reported under the name read at i = 21.
				for (int i = 0; i < size.intValue(); i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i) });
				
					if (param != null) {
						String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
					 
						if (i % limit == 0) {
							// Kept for the following 20 parameters of the same group; a null value
							// becomes the string "null".
							processName = String.valueOf(value);
							
							// Master switch to enable activities monitoring of a process	
							if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.activities")) 
								getActivitiesMetrics(processName);
						}
							
						// The name parameter itself is also reported, under the path it just set.
						if (value != null) {
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
							reportMetric("ProcessDefs|" + processName, name, value.toString());
						}
						else {
							TibcoBWUtils.getLogger().debug(name + ": NULL");
							// A null value is passed as the empty literal, which reportMetric
							// turns into 0 for numeric names.
							reportMetric("ProcessDefs|" + processName, name, "");
						}
					}
				}
			}				
		}
		catch(Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSDEFS", bomb);
		}
	}


	/**
	 * Method to report activities metrics for a given process.
	 * @param processName
	 */
	private void getActivitiesMetrics(String processName) {
		// Carried across the parameters of one activity group so each is reported under its
		// activity's path.
		String activityName = null;
		
		// limit = number of params per Activity Object
		int limit = 18;
		
		try {
			TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getActivitiesMetrics()");
			
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());           
			Class amiParameter = Class.forName("COM.TIBCO.hawk.ami.AmiParameter", false, ClassLoader.getSystemClassLoader());
			
			// Create AmiParameter Object with ProcessDefName Parameter
			Class[] stringArgClass = new Class[] {String.class, String.class, Object.class};
			// AmiParameter has a (String, String, Object) constructor; it is given the name
			// "ProcessDefName", an empty second string and the process name as value.
			Constructor constAmiParameter = amiParameter.getConstructor(stringArgClass);
			Object[] amiElement = new Object[] {"ProcessDefName", "", processName};
			Object amiParObject = constAmiParameter.newInstance(amiElement);
			
			// Create AmiParameterList Object
			Constructor constAmiParameterList = amiParameterList.getConstructor(null);
			// An empty list is built and then given that one parameter, forming the filter passed
			// to onInvoke.
			Object amiParListObject = constAmiParameterList.newInstance();
			
			// Add AmiParameter to AmiParameterList
			TibcoBWUtils.invokeMethodOnObject(amiParListObject, "add", new Class[] {amiParameter}, new Object[] {amiParObject});
			
			// Invoke Activities Metrics Method with AmiParameterList Object
			Object result = TibcoBWUtils.invokeMethodOnObject(activitiesMethodObject, "onInvoke", new Class[] {amiParameterList}, new Object[] {amiParListObject});
			
			if (result != null) {			
				Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
			
				TibcoBWUtils.getLogger().debug("ActivitiesMetric Size: " + size);
					
				// Starts at 1, so index 0 is never read; with 18 per activity, indexes 1, 19, 37
				// hold activity names and multiples of 18 are skipped, e.g. i = 19 names the
				// second activity and i = 36 is not reported.
				for (int i = 1; i < size.intValue(); i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i) });
				
					if (param != null) {
						String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
					 
						if (i % limit == 1) 
							activityName = String.valueOf(value);							
							
						// Indexes where i % 18 == 0 are dropped and not published.
						if (i % limit != 0) {
							if (value != null) {
								TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
								// Gives a path such as "ProcessDefs|<process>|<activity>", nesting
								// activities under their process.
								reportActivityMetric("ProcessDefs|" + processName + "|" + activityName, name, value.toString());
							}
							else {
								TibcoBWUtils.getLogger().debug(name + ": NULL");
								reportActivityMetric("ProcessDefs|" + processName + "|" + activityName, name, "");
							}
						}
					}
				}
			}				
		}
		catch(Throwable bomb) {
			// Uses its own error key, so activity failures are reported separately from
			// process-definition failures.
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", bomb);
		}
	}


	/**
	 * Report metric to Wily MAF.
	 * @param component
	 * @param name
	 * @param value
	 */
	private void reportMetric(String component, String name, String value) {
		// A value that is not a decimal integer makes new Long throw NumberFormatException, which
		// is caught here, so only that metric is skipped.
		try {
		
			// Note:  Don't know if this this a complete list of all StringEveryEvent
			if (name.equals(kName) || name.equals(kStarter)) {
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator( "Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			}
			else {
				// Only the empty literal passed for null values is replaced here; other text goes
				// straight to parsing.
				if (value == "")
					value = "0";

				dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator( "Tibco|Hawk Metrics|" + component + ":" + name).ILongCounterDataAccumulator_setValue(new Long(value));
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSDEFS", bomb);
		}
	}


	/**
	 * Report activity metric to Wily MAF.
	 * @param component
	 * @param name
	 * @param value
	 */
	private void reportActivityMetric(String component, String name, String value) {
		try {
		
			// Note:  Don't know if this this a complete list of all StringEveryEvent
			if (name.equals(kName) || name.equals(kTracing) || name.equals(kLastReturnCode) || name.equals(kCalledProcessDefs) || name.equals(kActivityClass)) {
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator( "Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			}
			else {
				// Unlike reportMetric, this maps both null and any empty string to 0 before
				// parsing.
				if (value == null || value.equals("")) 
					value = "0";
				
				dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator( "Tibco|Hawk Metrics|" + component + ":" + name).ILongCounterDataAccumulator_setValue(new Long(value));
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", bomb);
		}
	}



	public void registerMethodObject(Object methodObj) {
		methodObjectList.add(methodObj);
	}
	
	/**
	 * Removes the first element equal to methodObj; if it was registered twice one copy stays.
	 */
	public void deRegisterMethodObject(Object methodObj) {
		methodObjectList.remove(methodObj);
	}
	
	/**
	 * Replaces any earlier activities object; only one is held at a time.
	 */
	public void registerActivitiesMethodObject(Object methodObj) {
		activitiesMethodObject = methodObj;
	}
}
