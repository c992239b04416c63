/*
 * Periodically reports metrics for every job pool held in the shared JobWatchCollector. Each run
 * gets a HashMap of pool to name from the pool set, and uses "UnknownJobPool" where the stored
 * name is null. It then reports running-job, thread, error and active-job counts. Each report
 * method first reads the pool's state by reflection and writes its metric only when that state is
 * Active. A suspended, standby or stopping pool therefore produces no counts. The counts come from
 * reflected no-argument getters whose names come from KConstants.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoWeakHashSet;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobPoolMonitor implements ITimestampedRunnable {

	private final IAgent agent;
	private JobWatchCollector collector;
	
	public TibcoJobPoolMonitor(final IAgent agent) {
		super();
		this.agent = agent;
		this.collector = JobWatchCollector.getInstance();
	}

	public void ITimestampedRunnable_execute(long _longvalue) {
		HashMap tempMap = new HashMap();
		TibcoWeakHashSet ObjjobPools = collector.getJobPools();
		tempMap = ObjjobPools.addAll(tempMap);
		// A null map from addAll skips the whole run.
		if(tempMap != null){
			Iterator iterator = tempMap.keySet().iterator();
					
			while(iterator.hasNext()){
				Object jobPool = iterator.next();
				Object pathnameObj = tempMap.get(jobPool);
				String jobPoolName = null;
				if(pathnameObj !=null)
				{
					jobPoolName = (String)pathnameObj;
				}
				else {
					jobPoolName = "UnknownJobPool";
				}				
				// A null key is skipped after the name fallback above has already been computed
				// for it.
				if (jobPool != null) {
					// All four reports share one try, so an exception in one skips the remaining
					// reports for that pool only and goes to the module feedback.
					try {
						reportRunningJobCount(jobPool,jobPoolName);
						reportThreadCount(jobPool,jobPoolName);
						reportErrorCount(jobPool,jobPoolName);
						reportActiveJobCount(jobPool,jobPoolName);					

					} catch (Exception e) {
						agent.IAgent_getModuleFeedback().error(e);
					}
				}
			}
		}
	}

	//Active Jobs in Jobpool
	private void reportActiveJobCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Each report method calls reportState again, so getState runs four times per pool per
		// run, and a pool can change state between reports.
		String state = reportState(jobPool, jobPoolName);
		
		// reportState returns "Active" only for state 1, so only that state writes this metric.
		if (state.equalsIgnoreCase("Active")) {
			int activeJobs = getIntValue(KConstants.kM_JobPool_getActiveJobCount, jobPool);
			agent.IAgent_getDataAccumulatorFactory()
					.safeGetLongFluctuatingCounterDataAccumulator(
							"Tibco|Jobs|" + jobPoolName + ":Active Jobs in Jobpool")
					.ILongCounterDataAccumulator_setValue(activeJobs);
		}
	}

	//Job Error Count in Jobpool
	private void reportErrorCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String state = reportState(jobPool, jobPoolName);
		
		if (state.equalsIgnoreCase("Active")) {
			// The error count is read as a Long, while the other three counts are read as
			// Integers.
			long errorCount = getLongValue(KConstants.kM_JobPool_getErrorCount, jobPool);
			agent.IAgent_getDataAccumulatorFactory()
					.safeGetLongFluctuatingCounterDataAccumulator(
							"Tibco|Jobs|" + jobPoolName + ":Job Error Count in Jobpool")
					.ILongCounterDataAccumulator_setValue(errorCount);
		}
	}

	//Thread Count
	private void reportThreadCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String state = reportState(jobPool, jobPoolName);
		
		if (state.equalsIgnoreCase("Active")) {
			int threadCount = getIntValue(KConstants.kM_JobPool_getThreadCount, jobPool);
			agent.IAgent_getDataAccumulatorFactory()
					.safeGetLongFluctuatingCounterDataAccumulator(
							"Tibco|Jobs|" + jobPoolName + ":Thread Count")
					.ILongCounterDataAccumulator_setValue(threadCount);
		}
	}

	//Running Jobs in Jobpool
	private void reportRunningJobCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String state = reportState(jobPool, jobPoolName);
		
		if (state.equalsIgnoreCase("Active")) {
			int runningJobCount = getIntValue(KConstants.kM_JobPool_getRunningJobCount, jobPool);
			agent.IAgent_getDataAccumulatorFactory()
					.safeGetLongFluctuatingCounterDataAccumulator(
							"Tibco|Jobs|" + jobPoolName + ":Running Jobs in Jobpool")
					.ILongCounterDataAccumulator_setValue(runningJobCount);
		}
	}

	private int getIntValue(String method, Object jobPool) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// getDeclaredMethod finds only methods declared on the pool's own class, unlike getMethod
		// used for getState, so a getter declared only in a superclass throws
		// NoSuchMethodException.
		Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
		Integer result = (Integer)invocationMethod.invoke(jobPool);
		// Unboxing a null result throws NullPointerException, which the execute loop catches.
		return result;
	}
	
	private long getLongValue(String method, Object jobPool) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
		Long result = (Long)invocationMethod.invoke(jobPool);
		return result;
	}

	/**
	 * Maps 0 to Suspended, 1 to Active, 2 to Standby, 3 to Stopping and anything else to
	 * "unknown"; for example, a state of 2 gives "Standby", so no metric is written.
	 */
	private String reportState(Object jobPool, String jobPoolName) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method getStateMethod = jobPool.getClass().getMethod("getState");
		Integer state = (Integer) getStateMethod.invoke(jobPool);
		String stateName = null;
		// Switching on the Integer unboxes it, so a null state throws NullPointerException, which
		// the execute loop catches.
		switch (state) {
		case 0:
			stateName = "Suspended";
			break;
		case 1:
			stateName = "Active";
			break;
		case 2:
			stateName = "Standby";
			break;
		case 3:
			stateName = "Stopping";
			break;
		default:
			stateName = "unknown";
			break;
		}
		return stateName;
	}

}
