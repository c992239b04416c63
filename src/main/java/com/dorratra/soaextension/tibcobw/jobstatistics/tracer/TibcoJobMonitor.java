/*
 * Periodically reports metrics for every job creator held in the shared JobWatchCollector. Each
 * run gets a HashMap of creator to path name from the weak set. For each non-null creator, it
 * reads state, running, completed, created, creation-rate and flow-limit values by reflection.
 * Each value goes to an agent data accumulator under "Tibco|Jobs|<path>:<metric>". A failure for
 * one creator is sent to the agent's module feedback, and the loop goes on to the next.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.tibcobw.TibcoWeakHashSet;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobMonitor implements ITimestampedRunnable {

    private final IAgent agent;

    private JobWatchCollector collector;

    public TibcoJobMonitor(IAgent agent) {
        super();
        this.agent = agent;
        collector = JobWatchCollector.getInstance();
    }

    public void ITimestampedRunnable_execute(long timestamp) {

        TibcoWeakHashSet jobCreatorCollection = collector.getJobCreators();
        HashMap tempMap = new HashMap();
        Object jobCreator = null;
        String _pathName = null;
        // The map returned by addAll, not the empty map passed in, is the one iterated; a null
        // return means nothing is reported this run.
        tempMap = jobCreatorCollection.addAll(tempMap);
        
        if(tempMap !=null){
        	Iterator _tempinterator = tempMap.keySet().iterator();

	        while (_tempinterator.hasNext()) {
	            jobCreator = _tempinterator.next();
	            if(jobCreator !=null)
	            {
	            	// The try is inside the loop, so an exception affects only the current
	            	// creator's remaining metrics.
	            	try{
	            		_pathName = (String) tempMap.get(jobCreator);
	            		reportStatus(jobCreator,_pathName);
	            	}
	            	catch(Exception e){
	            		agent.IAgent_getModuleFeedback().error(e);
	            	}
	            }
	        }
        }
    }

	/**
	 * Maps 1 to "Active", 2 to "Flow-Controlled" and every other value, including 0 or negatives,
	 * to "Inactive".
	 */
	public final String getStateAsString(int state) {
		switch (state) {
		case 1:
			return "Active";
		case 2:
			return "Flow-Controlled";
		default:
			return "Inactive";
		}
	}

    private void reportStatus(Object jobCreator, String jobname)
            throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // Metrics are read and written one after another, so if a later getter is missing or
        // throws, the metrics before it have already been recorded for this run.
        Method getStateMethod = jobCreator.getClass().getMethod("getState");
        // The Integer is unboxed into getStateAsString's int parameter, so a null return throws
        // NullPointerException, which the execute loop reports.
        Integer state = (Integer) getStateMethod.invoke(jobCreator);
		// State goes to an every-event string accumulator, while each count below sets a
		// fluctuating long counter.
		agent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(
				"Tibco|Jobs|"+jobname+":Process Starter State")
				.IStringEveryEventDataAccumulator_addString(getStateAsString(state));
    
        Method getJobsRunningMethod = jobCreator.getClass().getMethod(
                "getJobsRunning");
        Integer runningJobs = (Integer) getJobsRunningMethod
                .invoke(jobCreator);

        agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|"+ jobname +":Running Jobs")
        		.ILongCounterDataAccumulator_setValue(runningJobs.longValue());
        
        Method getJobsCompletedMethod = jobCreator.getClass().getMethod(
		            "getCompleted");
		Integer jobsCompleted = (Integer) getJobsCompletedMethod
		        .invoke(jobCreator);
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|"+jobname+":Completed Jobs")
				.ILongCounterDataAccumulator_setValue(jobsCompleted.longValue());
		
		Method getJobsCreatedMethod = jobCreator.getClass().getMethod(
                "getCreated");
        Integer jobsCreated = (Integer) getJobsCreatedMethod
                .invoke(jobCreator);

        agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|"+ jobname +":Created Jobs")
				.ILongCounterDataAccumulator_setValue(jobsCreated.intValue());
        

        // The getter names in this method are literal strings, so a job creator class without any
        // of them fails with NoSuchMethodException at that point.
        Method getJobsCreationRate = jobCreator.getClass().getMethod(
                "getJobCreationRate");
        Integer jobCreationRate = (Integer) getJobsCreationRate
                .invoke(jobCreator);

        agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|"+ jobname +":Jobs Created Per Hour")
				.ILongCounterDataAccumulator_setValue(jobCreationRate.longValue());
		
		
		Method getFlowLimitMethod = jobCreator.getClass().getMethod(
                "getFlowLimit");
        Integer flowLimit = (Integer) getFlowLimitMethod
                .invoke(jobCreator);

        agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|"+jobname+":Flow Limit")
      			.ILongCounterDataAccumulator_setValue(flowLimit.intValue());
    }

}
