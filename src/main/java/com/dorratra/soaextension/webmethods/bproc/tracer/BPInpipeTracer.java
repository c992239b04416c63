/*
 * Reconciles, on entry to the probed method, the step start-time map stored under
 * "com_dorratra_wm_pmap" in the IData pipeline (parameter 0) with BPCache. If the pipeline carries
 * the map, the cache takes it as its pipeline map and drops its own copy under that key. If the
 * pipeline has no map but the cache holds one, that map is updated and written back to both the
 * cache and the pipeline. If neither holds a map, a new one is seeded with the process start time.
 * BPOutPipeTracer later reads the cached pipeline map and the step flags set here.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Reconciles the step start-time map "com_dorratra_wm_pmap" (name to Long) between the incoming IData
 * pipeline and BPCache when a step begins.
 */
public class BPInpipeTracer extends ASingleInstanceTracerFactory {

    private static final String kMETHOD_getPipe = "getPipe";
    private static final String kMETHOD_Pipeline = "Pipeline";
    private static final String KCLASS_TransitionEvent = "com.wm.app.prt.event.TransitionEvent";
    private static final String kFIELD_NextEvt = "nextEvt";    
    private static final String KRefProcessStart = "PRESUB_";
	

    public BPInpipeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
	    Object sampleTracedObject) {
	super(agent, parameters, probe, sampleTracedObject);

    }

    

    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {
    }

    @Override
    public void ITracer_startTrace(int index, InvocationData data) {
	try {
	    // The IData class is needed only to build the parameter types for the reflective put calls
	    // below.
	    Class idata_cls = WMUtils.getIDataClass();
	    Object idataObj = data.getInvocationParameterAsObject(0);
	    // Null when the pipeline has no value under the key. That null is what selects the
	    // cache-based branch further down.
	    Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[] { idataObj, "com_dorratra_wm_pmap"});
	    
	    HashMap<String, Long> pMap = null;
	    if (pmapObj != null) {
	    	// Unchecked cast. A value of another type throws ClassCastException, which ends in the
	    	// catch at the bottom.
	    	pMap = (HashMap<String, Long>) pmapObj;
	    	WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace()"+pmapObj);
	    	String key = BPCache.getStepsId();
	    	if(BPCache.isIntermediateStep()) {
	    		// The cached time is added only when the key is missing, so a time already in the
	    		// map wins. If the cache has nothing under the key, a null value is stored.
	    		if(!pMap.containsKey(key)) {
	    			Long value = (Long)BPCache.get(key);
	    			pMap.put(key, value);
	    			WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");
	    		}
	    	}
	    	else {
	    		// Example: with step id "S1" and a map of {S1=2000}, the step is marked as coming
	    		// from an intermediate source, the cache gets S1=2000, and S1 is removed from the
	    		// map unless the subprocess-end flag is set.
	    		if(pMap.containsKey(key)) {
	    			BPCache.setSrcIntermediate(true);
	    			BPCache.put(key,(Long)pMap.get(key));
	    			WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
	    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time with" +
										"key=" +"com_dorratra_wm_IntermediateStep"+"value="+pmapObj);
	    			if(!BPCache.isSpEnd()) {
	    				pMap.remove(key);
	    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
	    			}
	    		} 
	    		
	    	}
	    	// After this the cache has no copy of its own under the key, only the pipeline map, so
	    	// a later call whose pipeline lacks a map falls to the new-map branch.
	    	BPCache.remove("com_dorratra_wm_pmap");
	    	BPCache.setPipelineMap(pMap);
	    	
	    	// Copies the process start time back into the cache under the process name, if the map
	    	// holds it.
	    	if(pMap.containsKey(BPCache.getProcessName())){
	    		BPCache.put(BPCache.getProcessName(), (Long)pMap.get(BPCache.getProcessName()));
	    	}
	    }
	    else {
	    	// This branch runs when the pipeline has no map but an earlier call left one in the
	    	// cache. Unlike the branch above, it restores the process time before reconciling the
	    	// step.
	    	if(BPCache.get("com_dorratra_wm_pmap") != null) {
	    		 pMap = (HashMap<String, Long>) BPCache.get("com_dorratra_wm_pmap");
	    		 if(pMap.containsKey(BPCache.getProcessName())){
	 	    		BPCache.put(BPCache.getProcessName(), (Long)pMap.get(BPCache.getProcessName()));
	 	    	}
	 	
	    		 String key = BPCache.getStepsId();
	    		 if(BPCache.isIntermediateStep()) {
	    	    		if(!pMap.containsKey(key)) {
	    	    			Long value = (Long)BPCache.get(key);
	    	    			pMap.put(key, value);
	    	    			WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");
	    	    		}
	    	    	}
	    	    	else {
	    	    		if(pMap.containsKey(key)) {
	    	    			BPCache.setSrcIntermediate(true);
	    	    			BPCache.put(key,(Long)pMap.get(key));
	    	    			WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
	    						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time with" +
											"key=" +"com_dorratra_wm_IntermediateStep"+"value="+pmapObj);
	    	    			if(!BPCache.isSpEnd()) {
	    	    				pMap.remove(key);
	    	    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
	    	    			}
	    	    		}
	    	    	} 
	    		 
	    	    	// The same map instance is stored in both the cache and the pipeline, so later
	    	    	// changes through either show up in both.
	    	    	BPCache.put("com_dorratra_wm_pmap", pMap);
	    	    	WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls, String.class, Object.class }, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap });
	    	    	WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Found HashMap"+pMap);    	
	    	}
	    	else if(BPCache.get("com_dorratra_wm_pmap") == null){
	    		Long pstarttime = BPCache.getProcessStartTime();
	    		// Example: a start time of 5000 gives the map {processName=5000} in the pipeline.
	    		// With a null or non-positive time, pMap stays null, nothing is put into the
	    		// pipeline, and null is passed to the cache.
	    		if(pstarttime != null && pstarttime > 0) {
	    			pMap = new HashMap<String, Long>();
	    			pMap.put(BPCache.getProcessName(), pstarttime);
	    			WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls, String.class, Object.class }, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap });
	    				
	    		}
	    		
	    		BPCache.put("com_dorratra_wm_pmap", pMap);
	    		WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Created HashMap"+pMap);
	    	}
	    	
	    }
	    
	} catch (Throwable t) {
	    // Every failure is only logged at debug level, so the traced call is never interrupted by
	    // this tracer.
	    WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace", t);
	}
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
	return false;
    }
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	  {
	    return ReentrancyLevel.kNone;
	  }
}
