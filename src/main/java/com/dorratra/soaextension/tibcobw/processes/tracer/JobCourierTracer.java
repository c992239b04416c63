/*
 * Measures each TIBCO BW job's lifetime by storing a start timestamp inside the job's own
 * variables map and turning it into response-time, throughput and concurrency metrics when the job
 * ends. On start, the job object (invocation parameter 0) is read by reflection and stamped once
 * with the start time. The map is written back to the job and also cached in the InvocationData
 * under Context_M. On finish, error counting and blame-stack cleanup run first, but the timing
 * metrics are recorded only when JobThreadlocal.isEnd() is true (JobRemoveTracer sets this flag),
 * and the flag is cleared afterwards. The tracer also registers itself as a parameter callback so
 * the business process name can be added to trace parameters.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class JobCourierTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    private static final String TracerName = "JobCourierTracer: ";
	
	/**
	 * Reads the job's variables map through the field that TibcoReflectionCache resolves for this
	 * job. Any failure, including a value that is not a HashMap, is rethrown as TibcoPPException
	 * carrying only the original message.
	 */
	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException{
		HashMap variablesMap = null;
		try {
			variablesMap = (HashMap) TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		 }
		return variablesMap;
	}
	/**
	 * Needed when doStartTrace created a fresh map; without it the start time would live only in
	 * the InvocationData and not on the job, so later reads from the job would miss it.
	 */
	private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoPPException{
		try {
			TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject, variablesMap);
		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		 }
	}
	public JobCourierTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
    }

	/**
	 * Both branches put the component on the blame stack so doFinishBlamePointTrace can remove the
	 * same name later. A TibcoPPException from reading or writing the job map is dropped here, so
	 * that job may end up without a start time and doFinishTrace then records nothing for it.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try{
			String param = getParameter("showRunningMetric");
		     if(!data.isParameterCallbackInitialized()){
	            data.setParameterCallback(this);
	         }
			boolean showRunningMetric = false;
			if(param!=null){
				showRunningMetric = Boolean.parseBoolean(param);
			}
			// showRunningMetric is false unless the parameter is present and equals "true"
			// ignoring case. Only then does the base class do its full start; otherwise just the
			// component name is stored at tracerIndex and pushed.
			if(showRunningMetric){
				super.ITracer_startTrace(tracerIndex, data);
			}
			else{
				String component = getComponentName(data);
		        data.setComponentNameAt(component, tracerIndex);
		        addComponentToBlameStack(component, data);
			}
			doStartTrace(tracerIndex, data);
		}
		catch(TibcoPPException e){
		}
            
		  
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        String component = data.getComponentNameAt(tracerIndex);
        doFinishBlamePointTrace(tracerIndex, data, component);
        try {
			// Timing metrics are emitted only when the end flag is set. Clearing it afterwards
			// means a later finish does not record again until the flag is set anew. Without the
			// flag, only the error and blame-stack work above happens.
			if(JobThreadlocal.isEnd()){
				doFinishTrace(tracerIndex, data, component);
							
				JobThreadlocal.removeEndTh();
			    }
		} catch (TibcoPPException e) {
			TibcoBWUtils.handleError(getAgent(), TracerName, e);
		}
        
    }

    
    
    /**
     * The start time is stamped only when the job map lacks the key. Repeated or nested starts on
     * the same job therefore keep the first timestamp and raise Concurrent Invocations only once.
     */
    protected void doStartTrace(int tracerIndex, InvocationData data)
    	throws TibcoPPException {

        // Record the start time for this  context
        String component = data.getComponentNameAt(tracerIndex);
    	Object createdJobObject = data.getInvocationParameterAsObject(0);

    	boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

    	HashMap variablesMap = getJobHashMap(createdJobObject);
    	if(null == variablesMap)
    	{
    		variablesMap = new HashMap();
    	}
    	if(variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey") == false){

    		variablesMap.put("com.dorratra.soaextension.tibcobw.BPstarttimeKey", String.valueOf(System.currentTimeMillis())); 
    		setJobHashMap(createdJobObject, variablesMap);
            IIntegerFluctuatingCounterDataAccumulator tcicounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
            tcicounter.IIntegerFluctuatingCounterDataAccumulator_increment();
        }
        data.put("Context_M", variablesMap);
	    if (isDebugEnabled)
    		TibcoBWUtils.getLogger().debug(TracerName+":doStartTrace:"+component);
}

	/**
	 * Example: a stored start of "1000" and a current time of 1250 record 250 ms as an Average
	 * Response Time point. One Responses Per Interval incident is added unless that accumulator is
	 * shut off, and Concurrent Invocations is decremented. Nothing is recorded when no map or no
	 * start key is found.
	 */
	protected void doFinishTrace(int tracerIndex, InvocationData data, String component) throws TibcoPPException{

        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        if (isDebugEnabled)
	    	TibcoBWUtils.getLogger().debug(TracerName+":doFinishTrace:"+component);

		Object createdJobObject = data.getInvocationParameterAsObject(0);
		HashMap variablesMap = null;


		variablesMap = getCtx(data,createdJobObject);
        if(variablesMap != null &&  variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey"))
        {
        
	    	String st = (String)variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
	    	long start = Long.valueOf(st);
	    	long elapsed_time = System.currentTimeMillis() - start;

	        if (isDebugEnabled)
	        	TibcoBWUtils.getLogger().debug(TracerName+"time"+component+elapsed_time);

	        ILongAggregatingDataAccumulator timerAccumulator = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(component + ":Average Response Time (ms)");
	        timerAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(elapsed_time);

            // Increment 'Responses Per Interval' metric
	        ILongIntervalCounterDataAccumulator accumIntervalCnt = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":Responses Per Interval");
	        if(accumIntervalCnt.IDataAccumulator_isShutOff() == false){
	            accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }

	        IIntegerFluctuatingCounterDataAccumulator ciCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
	        if(ciCounter!=null){
	        	ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
	        }

	        
	        
	    	
        }
	}

	/**
	 * Adds an Errors Per Interval incident whenever the invocation threw, and notes a boundary
	 * error only if the error snapshot feature flags the message. The blame stack is then unwound
	 * by the same branch ITracer_startTrace used to push, so push and pop stay paired.
	 */
	protected void doFinishBlamePointTrace(int tracerIndex, InvocationData data, String component)
	{
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		if(data.hasInvocationThrownException())
	    {
			Throwable error = null;
			String errorMessage = null;
			error = data.getInvocationThrownException();	
			errorMessage = component + ":" + error.getMessage();
            String name = component +":"+ "Errors Per Interval";
			if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)){
		    	getAgent().IAgent_getComponentTracer().noteBoundaryError();
		    }
		    getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
    		 		    	
	    }
		if (isDebugEnabled)
	    	TibcoBWUtils.getLogger().debug(TracerName+":doFinishBlamePointTrace:"+component);
	
                String param = getParameter("showRunningMetric");
		boolean showRunningMetric = false;
		if(param!=null){
			showRunningMetric = Boolean.parseBoolean(param);
		}
		if(showRunningMetric){
			super.doFinishBlamePointTrace(tracerIndex, data, component);
		}
		else{
			removeComponentFromBlameStack(component, data);
		}
	}
	
	/**
	 * The name goes under "businessprocess" only when the InvocationData holds a non-empty value
	 * under ProcessNameKey; null or empty leaves params untouched.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
	    String businessProcessName = (String) data.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");
	    
	    if (isDebugEnabled)
	    	TibcoBWUtils.getLogger().debug(TracerName + "ProcessName for SOA TT Filter = " + businessProcessName);
	    
	    if ((businessProcessName != null) && (businessProcessName.length() > 0)) {
	        params.put("businessprocess", businessProcessName);
	    }
    }
	
	/**
	 * Prefers the map cached by doStartTrace and otherwise reads it from the job. A reflection
	 * failure is swallowed and yields null, which doFinishTrace treats as nothing to record.
	 */
	public HashMap getCtx(InvocationData data, Object createdJobObject){
		HashMap variablesMap =null;
		Object variablesMapobj = (Object) data.get("Context_M");
		try{
			if(variablesMapobj == null){
				variablesMap = getJobHashMap(createdJobObject);
        		 }
			else
			{
				variablesMap = (HashMap) variablesMapobj;
			}
		}
		 catch (Exception e) {
		 }
		return variablesMap;
		
	}


}
