/*
 * Updates the step state in BPCache and the step-time map in the outgoing IData pipeline on entry
 * to the probed method. The original step id comes from parameter 2. When it differs from the
 * cached one, or no step id is cached, the flags are reset and the id is stored with any "PRETDE_"
 * prefix removed. If the subprocess-end flag is then set, the target step id read from parameter 4
 * can mark the step as intermediate. Last, addWilyMapToOutpipe writes the map kept by
 * BPInpipeTracer into parameter 5, or adjusts the map already there based on those flags.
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

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/* 
 * This class is to set the map 
 * 
 */

public class BPOutPipeTracer extends ASingleInstanceTracerFactory{

	private static final String KHtaskStart_PRETDE = "PRETDE_";
	/**
	 * The name of the field read by reflection from the transition output object.
	 */
	private static final String KFIELD_targetStepID = "targetStepId";
	
	public BPOutPipeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@Override
	public boolean ITracerFactory_isShutoff() {
			return false;
	}

	@Override
	public void ITracer_startTrace(int index, InvocationData data) {

		try
	    {
	      
	      String targetStepId = null;
	      Object idataObj = null;
	      idataObj = data.getInvocationParameterAsObject(5);
	   	      
	      // The raw step id, which may still carry the "PRETDE_" prefix.
	      String orisid = (String)data.getInvocationParameterAsObject(2);

	      getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace sid from invocation parameter is"+orisid);
	      
	      // The comparison uses the stored original id, not the stripped one. If a step id is
	      // cached but getOriStepID returns null, equals throws and the catch below skips writing
	      // the map.
	      if((BPCache.getStepsId() == null) || (!BPCache.getOriStepID().equals(orisid)) ) {
	    	  setStepIdToCache(orisid);
	      }
	      
	      // For a changed step id, setStepIdToCache has just called setSpEnd(false), so this check
	      // reads the flag that call cleared.
	      if ( (BPCache.isSpEnd()) ) {
	    	  setSubPrcsInterstepToCache(data);	
	      } 
	      	      
	      // This runs last, so it sees the flags as settled by the two steps above.
	      addWilyMapToOutpipe(idataObj);
	      
	    } catch (Throwable t) {
	      WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace Error in setting the map to outpipe");
	    }

			
	}
	private void addWilyMapToOutpipe(Object idataObj)
		      throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
		  {
		    Class idata_cls = WMUtils.getIDataClass();
		 	      
		    Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[] { idataObj, "com_dorratra_wm_pmap"});
		      
		    HashMap<String, Long> pMap = null;
		    	    
		    if (pmapObj == null )
		      {
		    	// The pipeline has no map, so BPCache's pipeline map is inserted. That map may be
		    	// null if BPInpipeTracer never set one.
		    	getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace() inserted intial HashMap to outpipe" +  BPCache.getPipelineMap());
		    	WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls, String.class, Object.class }, new Object[] {idataObj, "com_dorratra_wm_pmap", BPCache.getPipelineMap() }); 	      
		      }
		      else 
		      {
		        pMap = (HashMap)pmapObj;
		        WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace() Found HashMap in outpipe" + pmapObj + pMap);
		        
		        // For an intermediate step not reached from an intermediate source, the same map
		        // object is removed and put back, with its content unchanged.
		        if ( ( BPCache.isIntermediateStep() ) && ( !BPCache.isSrcIntermediate() ) )
					       {
					         WMUtils.invokeRemoveOnValuesEmulator(new Object[] {idataObj, "com_dorratra_wm_pmap"});
					         WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls, String.class, Object.class }, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap });
					         WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(),inserted new interstep to outpipe");
				        }
				        else if ( (BPCache.isSrcIntermediate() ) && (!BPCache.isIntermediateStep() ) )   
				        {
				        	
				        	// Example: with the map {Proc=1000, S1=2000} and step id "S1", the
				        	// pipeline gets {Proc=1000}. Flag combinations other than these two
				        	// branches leave the pipeline map untouched.
				        	if(pMap.containsKey(BPCache.getStepsId())) {
				        		  //deleting the key from the map
				        		 pMap.remove(BPCache.getStepsId());
				        		 WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(),removing key from Map");
				        		
							     WMUtils.invokeRemoveOnValuesEmulator( new Object[] { idataObj, "com_dorratra_wm_pmap" }); 
						         WMUtils.invokePutOnValuesEmulator( new Class[] { idata_cls, String.class, Object.class }, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap } );		         
						         WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(), deleted step and inserted new map in HashMap");
				        	}
				         
				        }
		        
		      }
		  }
	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {

	}
	

	private void setSubPrcsInterstepToCache(InvocationData data) throws NoSuchFieldException, IllegalAccessException {
	    
		// Parameter 4 is the transition output object. getDeclaredField sees only fields declared
		// on its runtime class, not inherited ones.
		Object prtTransOutputObj = data.getInvocationParameterAsObject(4);
		
		Field targetStepIdField = prtTransOutputObj.getClass().getDeclaredField(KFIELD_targetStepID);
	    
		String targetStepId = (String)targetStepIdField.get(prtTransOutputObj);
		
		// This checks for containment, not equality. Example: the target "PRETDE_S1" contains the
		// step id "S1", so the step becomes intermediate.
		if (targetStepId.contains(BPCache.getStepsId())) {
	    	BPCache.setIntermediateStep(true);
	    }
	   	}

	private void setStepIdToCache(String orisid) {
	  
		getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace Resetting stepId in Cache");
		 
		// The three flags are reset before the new ids are stored, so flags from the previous step
		// do not carry over.
		BPCache.setSpEnd(false);
		
		BPCache.setIntermediateStep(true);
		
		BPCache.setSrcIntermediate(false);

		String sid = null;
		BPCache.setOriStepID(orisid);
		if(orisid.startsWith(KHtaskStart_PRETDE)){
			// Drops the 7-character "PRETDE_" prefix, so "PRETDE_S1" becomes "S1". The original id
			// is stored as given.
			sid = orisid.substring(7);
			
		}
		else{
			sid = orisid;
		}
	
		// The stripped id becomes the key that both tracers use in the step-time map.
		BPCache.setStepId(sid);
	}

	
public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	  {
	    return ReentrancyLevel.kNone;
	  }
}
