/*
 * Handles the removal of a TIBCO BW job, working with JobCourierTracer through the JobThreadlocal
 * end flag. A call that finds the flag clear only sets it, leaving JobCourierTracer's finish to
 * record the timing metrics. A call that finds the flag already set records the metrics itself and
 * then clears the flag. When it records, it reads start times from the job's variables map and
 * closes out each nested subprocess named in the current track's full task name, then the job's
 * own component. Each one closed this way is counted as a killed-process error.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.util.HashMap;

public class JobRemoveTracer extends ATibcoSingleInstanceTracer {


	private static final String kmtdname_getCurrentTrack  = "getCurrentTrack";
	private static final String kmdname_getFullTaskName = "getFullTaskName";
	private static final String kErrorMsg = ":Process Killed";
	private static final String kpath_subprocstart = "Tibco|Processes|Subprocesses|";
	private static final String ksuprocess_startchar = ">";

	
	public JobRemoveTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
    }
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

    }
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

    	if(!JobThreadlocal.isEnd()){
    		JobThreadlocal.setEnd(true);
    	}
    	else{
				try {
					CallJobFinish(data);
				} catch (TibcoPPException e) {
				}
			// The flag is cleared even when CallJobFinish failed, so the next removal starts from
			// the clear state.
			JobThreadlocal.removeEndTh();
    	}
    }

    /**
     * Nothing is recorded unless the job map carries the start key stamped by JobCourierTracer.
     * Any exception stops the remaining metrics and is rethrown as TibcoPPException; this includes
     * a missing subprocess start time, which makes Long.valueOf fail.
     */
    private void CallJobFinish(InvocationData data)
	throws TibcoPPException {

	Object objJob = data.getInvocationParameterAsObject(0);
	String component = formatParameterizedName(data);
	HashMap variablesMap =null;
	
	 try {
		variablesMap = getJobHashMap(objJob);
		if(variablesMap != null &&  ( variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey"))){
			
			Object Track = TibcoReflectionCache.getM_getCurrentTrack(objJob);
			if(Track!=null){
				Object ObjfulltaskName = TibcoReflectionCache.getM_getFullTaskName(Track);
				if(ObjfulltaskName!=null){
					String taskName = (String) ObjfulltaskName;
					// Each pass takes the text between the last character code 62 and the last
					// code 47 as a subprocess name. Prefixed with the Subprocesses path, that name
					// is both the map key holding the subprocess's start time and the metric
					// component. After recording, the task name is cut off at the code-62
					// position, so subprocesses are closed from the last one in the name
					// backwards.
					while(taskName.contains(ksuprocess_startchar)){
					String subcompname = kpath_subprocstart;
					int startindex = taskName.lastIndexOf(62);
					int lastindex = taskName.lastIndexOf(47);
					String tempProcname = taskName.substring(startindex+1, lastindex);
					taskName = taskName.substring(0, startindex);
					subcompname = subcompname + tempProcname;
					Object substarttime = variablesMap.get(subcompname);
					recordMetrics(subcompname , (String) substarttime);
					}
				}
				
			}
			String st = (String)variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
			recordMetrics(component,st);
		}
	} catch (Exception e) {
		 throw new TibcoPPException(TracerName, e.getMessage());
	 }
	
    }
    
/**
 * Resolved once from the class of the first job seen and reused for every later job, whereas
 * JobCourierTracer goes through TibcoReflectionCache on each call.
 */
private static Field jobVariablesField = null;
    
    private static final String TracerName = "JobRemoveTracer: ";
	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException{
		HashMap variablesMap = null;
		try {
			if(jobVariablesField == null) {
				jobVariablesField = createdJobObject.getClass().getDeclaredField(KConstants.kF_Job_M);
				jobVariablesField.setAccessible(true);
			}
			variablesMap = (HashMap) jobVariablesField.get(createdJobObject);
		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		 }
		return variablesMap;
	}
	
	/**
	 * Example: a start of "1000" read at 1400 records 400 ms, one response unless that counter is
	 * shut off, and one fewer concurrent invocation. The component plus ":Process Killed" message
	 * then goes to the error snapshot check, and an Errors Per Interval incident is added in every
	 * case, so each job closed here also counts as an error.
	 */
	private void recordMetrics(String component, String st){
	
	  	long start = Long.valueOf(st);
    	long elapsed_time = System.currentTimeMillis() - start;

    	boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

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
           
        String errorMessage = component + kErrorMsg ;
		

		if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)){
	    	getAgent().IAgent_getComponentTracer().noteBoundaryError();
	    	if (isDebugEnabled)
		    	TibcoBWUtils.getLogger().debug(TracerName + errorMessage);
		}
		try {
	        String Metricname = component + ":" + "Errors Per Interval";
			if(Metricname!=null) {
			getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			
		} catch (ESEException e) {
			Assertion.wilyFail("Metric type conflict"+ e.getMessage());
		}
	}

}
