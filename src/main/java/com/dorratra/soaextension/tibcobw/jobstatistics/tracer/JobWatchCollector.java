/*
 * Keeps one shared registry of job-creator objects and job-pool objects, each stored in a
 * TibcoWeakHashSet with a path name. register reads the pool name by reflection from the first
 * invocation parameter and joins it with the process name from the second parameter.
 * registerJobPool stores a pool under its own name. The two monitor classes read both sets through
 * getJobCreators and getJobPools on each run.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoWeakHashSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JobWatchCollector {

    /**
     * Created lazily by getInstance, which both monitors call, so they all see what the tracers
     * registered.
     */
    private static JobWatchCollector instance;

    private TibcoWeakHashSet jobCollection;

    private TibcoWeakHashSet jobPoolCollection;
    
    public static JobWatchCollector getInstance() {
        if (instance == null) {
            instance = new JobWatchCollector();
        }
        return instance;
    }

    private JobWatchCollector() {
        jobCollection = new TibcoWeakHashSet();
        jobPoolCollection = new TibcoWeakHashSet();
    }

    public void register(InvocationData data) {
        Object objJobCreator = data.getInvocationObject();
        String pathName = null;
        try{
        	// Any exception from getName or add is caught and ignored, and in that case nothing is
        	// recorded for this creator.
        	pathName = getName(data);
        	jobCollection.add(objJobCreator, pathName);
        }catch(Exception e){
        	
        }
    }
    
    private String getName(InvocationData data) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException   {
		String processName = null;
		// Parameter 1 must be a String and parameter 0 must expose a public no-argument pool-name
		// getter, or a cast or reflection exception reaches register.
		processName = (String) data.getInvocationParameterAsObject(1);

		Object objJobPool = data.getInvocationParameterAsObject(0);
		Method getPoolNameMethod = objJobPool.getClass().getMethod(
				KConstants.kM_JobPool_getName);
		String poolname = (String) getPoolNameMethod.invoke(objJobPool);

		// Example: pool "Pool1" and process "Orders" give "Pool1|Orders"; a null part is written
		// as "null".
		return poolname + "|" + processName;
	}

    public TibcoWeakHashSet getJobCreators() {

        return jobCollection;

    }
    
    public void registerJobPool(Object invocationObject){
    	String pathName = null;
    	try{
    		pathName = getPoolName(invocationObject);
    		// The name is computed before add, so a failing lookup leaves the pool out of the set.
    		jobPoolCollection.add(invocationObject, pathName);
    	}catch(Exception e) {}
    }
    
    private String getPoolName(Object jobPool) throws SecurityException,
            NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        Method getPoolNameMethod = jobPool.getClass().getMethod(
                KConstants.kM_JobPool_getName);
        String name = (String) getPoolNameMethod.invoke(jobPool);

        return name;
    }
    
    public TibcoWeakHashSet getJobPools(){
    	return jobPoolCollection;
    }
}
