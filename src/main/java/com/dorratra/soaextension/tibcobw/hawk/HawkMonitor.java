/*
 * Polls up to five Hawk method objects, one slot per kind, on each timestamped tick and records
 * every parameter they return as a string event metric under Tibco|Hawk Metrics.
 * registerMethodObject picks the slot from a substring of the given class name.
 * ITimestampedRunnable_execute then calls the matching get...Metrics method for each filled slot
 * in a fixed order: ExecInfo, ProcessDefs, MemoryUsage, ProcessStarters, ServiceInfos. Each of
 * those invokes onInvoke by reflection, walks the returned parameter list and passes name/value
 * pairs to reportMetric. Errors are caught per method and per metric and sent to
 * TibcoBWUtils.handleError, so one failing kind does not stop the others.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

public class HawkMonitor implements ITimestampedRunnable {

	private final IAgent iAgent;
	
	/**
	 * Named as a string rather than imported; the class is loaded by this name at run time only to
	 * describe the onInvoke parameter type for reflection.
	 */
	private static final String C_AmiParameterList = "COM.TIBCO.hawk.ami.AmiParameterList";
		
	private static final String M_onInvoke = "onInvoke";

	/**
	 * One slot per method kind; a slot stays null until registerMethodObject fills it, and a later
	 * registration of the same kind replaces the earlier object.
	 */
	private Object execInfoMethodObject = null;
	private Object processDefsMethodObject = null;
	private Object memoryUsageMethodObject = null;
	private Object processStartersMethodObject = null;
	private Object serviceInfosMethodObject = null;

	/**
	 * Holds the most recently constructed monitor; the constructor overwrites it, so a direct
	 * constructor call replaces what getInstance returns.
	 */
	private static HawkMonitor instance = null;

	private DataAccumulatorFactory dataAccumulatorFactory;

	private int counter = 0;
	
    public HawkMonitor(IAgent agent)
    {	
    	instance = this;
		this.iAgent = agent;
		
		this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();

	}
		
	/**
	 * Creates a monitor only when none exists; later calls return the existing one and ignore the
	 * agent argument.
	 */
	public static HawkMonitor getInstance(IAgent agent ) {
		if ( instance == null )
			instance = new HawkMonitor(agent);

		return instance;
	}

	public void init() 
	{
	 	
	}

	
	public void ITimestampedRunnable_execute(long timestamp)
	{
		
		try
		{
			// Each call below catches its own errors, so this outer catch only sees failures from
			// the logging or the null checks themselves.
			if (execInfoMethodObject!=null){
				TibcoBWUtils.getLogger().info("getExecInfoMetrics");
				getExecInfoMetrics(execInfoMethodObject);
			}
			if (processDefsMethodObject!=null){
				TibcoBWUtils.getLogger().info("getProcessDefsMetrics");
				getProcessDefsMetrics(processDefsMethodObject);
			}
			if (memoryUsageMethodObject!=null){
				TibcoBWUtils.getLogger().info("getMemoryUsageMetrics");
				getMemoryUsageMetrics(memoryUsageMethodObject);
			}
			if (processStartersMethodObject!=null){
				TibcoBWUtils.getLogger().info("getProcessStartersMetrics");
				getProcessStartersMetrics(processStartersMethodObject);
			}
			if (serviceInfosMethodObject!=null){
				TibcoBWUtils.getLogger().info("getServiceInfosMetrics");
				getServiceInfosMetrics(serviceInfosMethodObject);
			}
		
			
		}
		catch(Throwable bomb)
		{
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR", bomb);
		}
	}
	
	private void getServiceInfosMetrics(Object methodObj){
		try{

			// The class is loaded without initialization only so the reflective lookup can match
			// onInvoke(AmiParameterList).
			Class amiParameterList = Class.forName(C_AmiParameterList,false,ClassLoader.getSystemClassLoader());

			// onInvoke receives a null argument typed as AmiParameterList; a null result skips
			// reporting for this kind.
			Object result =  TibcoBWUtils.invokeMethodOnObject(methodObj,  M_onInvoke,  new Class[] {amiParameterList},  new Object[] {null});
			String comp = "ServiceInfos";

			if (result != null)
			{


				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("Size: "+size);
				counter = 4; 
				for (int i=0; i<size; i++) {

					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class},  new Object[] { new Integer(i)});

					if (param != null)
					{
						
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						if (value != null) {
							TibcoBWUtils.getLogger().debug(name+": "+value.toString());
							reportMetric(comp, name , value.toString());
						}else{
							TibcoBWUtils.getLogger().debug(name+": NULL");
							// A null value is passed on as null rather than as text, so what gets
							// recorded depends on TibcoBWUtils.formatToBeResourceSafe.
							reportMetric(comp, name , null);
						}

					}
				}
			}

		}catch (Throwable bomb){
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR", bomb);
		}
	}
	
	private void getProcessStartersMetrics(Object methodObj){
		// Declared outside the loop so the process name read at a group's first index carries over
		// to the parameters that follow it.
		String processName = null;
		try{

			Class amiParameterList = Class.forName(C_AmiParameterList,false,ClassLoader.getSystemClassLoader());

			Object result =  TibcoBWUtils.invokeMethodOnObject(methodObj,  M_onInvoke,  new Class[] {amiParameterList},  new Object[] {null});
			String comp = "ProcessStarters";

			if (result != null)
			{


				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("Size: "+size);
				counter = 21; 
				for (int i=0; i<size; i++) {

					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class},  new Object[] { new Integer(i)});

					if (param != null)
					{

						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						// Parameters are read in groups of 11: the values at indexes 0, 11, 22, 33
						// and 44 become the path prefix, so index 13 is reported under the value
						// read at 11. From index 45 on, the value read at 44 stays the prefix, and
						// a null value there becomes the text null through String.valueOf.
						if ((i==0)||(i==11)||(i==22)||(i==33)||(i==44)) processName = String.valueOf(value);
						TibcoBWUtils.getLogger().debug(name+": "+value);
						// For example, with value P at the group start, parameter N is recorded as
						// Tibco|Hawk Metrics|ProcessStarters|P:N.
						reportMetric(comp+"|"+processName, name , value == null ? null : value.toString());
					}
				}
			}

		}catch (Throwable bomb){
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR", bomb);
		}
	}
	
	private void getMemoryUsageMetrics(Object methodObj){
		try{

			Class amiParameterList = Class.forName(C_AmiParameterList,false,ClassLoader.getSystemClassLoader());

			Object result =  TibcoBWUtils.invokeMethodOnObject(methodObj,  M_onInvoke,  new Class[] {amiParameterList},  new Object[] {null});
			String comp = "MemoryUsage";

			if (result != null)
			{


				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("Size: "+size);
				counter = 4; 
				for (int i=0; i<size; i++) {

					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class},  new Object[] { new Integer(i)});

					if (param != null)
					{

						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						TibcoBWUtils.getLogger().debug(name+": "+value);
						// Unlike MemoryUsageMonitor, values here are recorded as strings, not
						// parsed into long counters.
						reportMetric(comp, name , value == null ? null : value.toString());
					}
				}
			}

		}catch (Throwable bomb){
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR", bomb);
		}
	}
	
	private void getExecInfoMetrics(Object methodObj){
		try{

			Class amiParameterList = Class.forName(C_AmiParameterList,false,ClassLoader.getSystemClassLoader());

			Object result =  TibcoBWUtils.invokeMethodOnObject(methodObj,  M_onInvoke,  new Class[] {amiParameterList},  new Object[] {null});
			String comp = "ExecInfo";

			if (result != null)
			{


				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("Size: "+size);
				counter = 4; 
				for (int i=0; i<size; i++) {

					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class},  new Object[] { new Integer(i)});

					if (param != null)
					{

						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						TibcoBWUtils.getLogger().debug(name+": "+value);
						reportMetric(comp, name , value == null ? null : value.toString());
					}
				}
			}

		}catch (Throwable bomb){
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR", bomb);
		}
	}

    private void getProcessDefsMetrics(Object methodObj){
    	// Kept across iterations so each parameter inherits the name read at the start of its
    	// group.
    	String processName = null;
		try{

			Class amiParameterList = Class.forName(C_AmiParameterList,false,ClassLoader.getSystemClassLoader());

			Object result =  TibcoBWUtils.invokeMethodOnObject(methodObj,  M_onInvoke,  new Class[] {amiParameterList},  new Object[] {null});
			String comp = "ProcessDefs";

			if (result != null)
			{


				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("Size: "+size);
				counter = 21; 
				for (int i=0; i<size; i++) {

					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class},  new Object[] { new Integer(i)});

					if (param != null)
					{

						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						// Here the groups are 21 parameters wide: indexes 0, 21, 42 and 63 set the
						// prefix, so index 25 uses the value from 21; from 64 onward the value
						// read at 63 stays the prefix.
						if ((i==0)||(i==21)||(i==42)||(i==63)) processName = String.valueOf(value);
						TibcoBWUtils.getLogger().debug(name+": "+value);
						reportMetric(comp+"|"+processName, name , value == null ? null : value.toString());
					}
				}
			}

		}catch (Throwable bomb){
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR", bomb);
		}
	}


	private void reportMetric(String component, String name, String value){
		try {
			// Every value, numeric or not, goes into a string every-event accumulator keyed
			// Tibco|Hawk Metrics|<component>:<name>, after TibcoBWUtils.formatToBeResourceSafe has
			// processed it.
			dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|"+component+":"+name)
					.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));

		}catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR", bomb);
		}
	}


	public void registerMethodObject(String className,Object methodObj){
		// Matching uses contains and is checked in this order, so the first matching kind wins; a
		// class name that matches none is ignored, and a null className throws
		// NullPointerException.
		if(className.contains("GetExecInfoMethod")){
			execInfoMethodObject = methodObj;
		}else if (className.contains("GetProcessDefsMethod")){
			processDefsMethodObject = methodObj;
		}else if (className.contains("GetMemoryUsageMethod")){
			memoryUsageMethodObject = methodObj;
		}else if (className.contains("GetProcessStartersMethod")){
			processStartersMethodObject = methodObj;
		}else if (className.contains("GetServiceInfosHAWKMethod")){
			serviceInfosMethodObject = methodObj;
		}

	}

	/**
	 * Does nothing; a registered object stays in its slot until another registration of the same
	 * kind replaces it.
	 */
	public void deRegisterMethodObject(String className,Object methodObj){
	}
}
