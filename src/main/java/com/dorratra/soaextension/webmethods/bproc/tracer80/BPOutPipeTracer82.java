/*
 * At the start of each traced call, reads the original step id from invocation parameter 3 and,
 * when it differs from the cached one, resets the step flags in BPCache and stores the plain step
 * id there. When the cache marks a sub-process end, invocation parameter 6 decides whether the
 * step counts as intermediate. If parameter 8 holds the pipeline IData, the cached pipeline map is
 * stored in it under the pmap key, or an existing map there is written back, after dropping the
 * current step id when the source step was intermediate and this one isn't. Finish does nothing,
 * and failures are logged rather than propagated.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer80;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Keeps the cached step state in step with the current step and carries the "com_dorratra_wm_pmap" map
 * in the pipeline from step to step.
 */
public class BPOutPipeTracer82 extends ASingleInstanceTracerFactory {
 
    private final static String kField_targetStepId = "targetStepId";  
  public BPOutPipeTracer82(IAgent agent, AttributeListing parameters,
        ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
 
  }
 
  /**
   * Nothing is done on finish; all cache and pipeline updates happen in startTrace.
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
 
  }
     
 
  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	  
	  try {
		      Object idataObj = null;
			  // The casts assume parameter 3 is a String; a mismatch throws ClassCastException,
			  // which the catch below logs.
			  idataObj = data.getInvocationParameterAsObject(8);
			  String oriSid = (String) data.getInvocationParameterAsObject(3);
			  getAgent()
	      .IAgent_getModuleFeedback().debug("BPOutPipeTracer82.ITracer_startTrace sid from invocation parameter is"+oriSid);
			  // The cached state is reset only when no step id is cached yet or the original id
			  // has changed, so repeated calls for the same step keep flags set in between.
			  if(BPCache.getStepsId()==null||!BPCache.getOriStepID().equals(oriSid)){
			  setStepIdToCache(oriSid);
			  }
			  // The sub-process end flag is set by BPStepTracer80.ITracer_startTrace when the
			  // cached original step id ends in "_End".
			  if(BPCache.isSpEnd()){
				  
				  setSubProcessInterstepToCache(data);
			  }
			  
			     if (idataObj != null)
			    	   addWilyMapToOutpipe(idataObj);
			  
	  }catch (Throwable t) {
		 // Any failure, including the reflective exceptions declared by the helpers below, is
		 // logged here instead of reaching the traced call.
		 WMUtils.getLogger().error(t.getMessage());
		         if (WMUtils.isDebugLogging()) {
		        	WMUtils.getLogger()
		                 .debug("BPOutPipeTracer82.ITracer_startTrace Error in setting the map to outpipe");
		           WMUtils.getLogger().debug(t);
		         }
		       }
	
  }

  	
	private void addWilyMapToOutpipe(Object idataObj) throws ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException  {
		// The IData class is needed as the first parameter type for the reflective put.
		Class idata_cls = WMUtils.getIDataClass();
		
		Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[] {
			              idataObj, "com_dorratra_wm_pmap" });
		
		HashMap<String, Long> pMap=null;
		  // With no map in the pipeline yet, the map held in BPCache is stored there under the
		  // pmap key.
		  if (pmapObj == null) {
			  getAgent()
		      .IAgent_getModuleFeedback().debug("BPOutPipeTracer82.ITracer_startTrace() inserted intial HashMap to outpipe"+BPCache.getPipelineMap());
			        WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls,
			               String.class, Object.class }, new Object[] {
			               idataObj, "com_dorratra_wm_pmap", BPCache.getPipelineMap() });
			         
			       } else {
			           pMap = (HashMap) pmapObj; 
			           WMUtils.getLogger()
    	      .debug("BPOutPipeTracer82.ITracer_startTrace() Found HashMap in outpipe"+pmapObj+pMap);
			           
			           // An intermediate step whose source wasn't intermediate writes the found
			           // map back unchanged, removing the key first and then putting it again.
			           if (BPCache.isIntermediateStep() && !(BPCache.isSrcIntermediate())) {
								 
				    	  WMUtils.invokeRemoveOnValuesEmulator(new Object[] {
				                     idataObj, "com_dorratra_wm_pmap" });
				  
				          WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls,
				                  String.class, Object.class }, new Object[] {
				                  idataObj, "com_dorratra_wm_pmap", pMap });
				          
				          WMUtils.getLogger()
	    	      .debug("BPOutPipeTracer82.ITracer_startTrace(),inserted new interstep to outpipe");
							  }else if (BPCache.isSrcIntermediate() && !(BPCache.isIntermediateStep()) && pMap.containsKey(BPCache.getStepsId())) {
						           
								// Reached only when the source was intermediate, this step isn't,
								// and the map holds the current step id: that entry is dropped and
								// the trimmed map is written back under the same key.
								pMap.remove(BPCache.getStepsId());
				             // remove the step id and inserting the map
								  WMUtils.getLogger()
				    	      .debug("BPOutPipeTracer82.ITracer_startTrace(),removing key from Map");
				            WMUtils.invokeRemoveOnValuesEmulator(new Object[] {
				                    idataObj, "com_dorratra_wm_pmap" });
				            
				          WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls,
				                    String.class, Object.class }, new Object[] {
				                    idataObj, "com_dorratra_wm_pmap", pMap });
				          WMUtils.getLogger()
		    	      .debug("BPOutPipeTracer82.ITracer_startTrace(), deleted step and inserted new map in HashMap");
			           }
				          
			           
			        }
		 }
		
	 private void setSubProcessInterstepToCache( InvocationData data)throws NoSuchFieldException,
		IllegalAccessException{
	 
	 // Example: a target id of "PRESUB_S12" with cached step id "S12" contains it, so the step is
	 // marked intermediate; otherwise the flag is left as it was.
	 String targetStepId = (String) data.getInvocationParameterAsObject(6);
	 if(targetStepId.contains(BPCache.getStepsId())){
			BPCache.setIntermediateStep(true);
		}
	 }
	 private void setStepIdToCache(String orisid){
		 
		 getAgent()
	      .IAgent_getModuleFeedback().debug("BPOutPipeTracer82.ITracer_startTrace Resetting stepId in Cache");
	    // A new step starts with sub-process end off, intermediate on and source-intermediate off.
	    BPCache.setSpEnd(false);
		BPCache.setIntermediateStep(true);
		BPCache.setSrcIntermediate(false);
		String sid=null;	
		BPCache.setOriStepID(orisid);
		// Example: "PRETDE_S12" gives "S12". The id is stored as the original id as given; a
		// plain id is used as the step id as is.
		if(orisid.startsWith("PRETDE_")){
			
			// strip the "PRETDE_" prefix to get the plain step id
			sid=orisid.substring(7);
			
		}else{
			sid=orisid;
		}
		BPCache.setStepId(sid);
	 }
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }
 
  public boolean ITracerFactory_isShutoff() {
    return false;
  }
}
