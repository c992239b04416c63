/*
 * Times business-process steps and posts step and process metrics through the agent's data
 * accumulators. startTrace stores the wall-clock start, names the component, derives the
 * sub-process-end and intermediate flags from the original step id in BPCache, caches start times
 * for the process and for intermediate steps, registers the component and raises its concurrency
 * counter. finishTrace posts average response time and responses per interval for plain steps and
 * run steps, lowers the concurrency counter, and, once BPCache marks the process complete, posts
 * the same two metrics for the parent component. State shared between calls and with
 * BPOutPipeTracer82 lives in BPCache, and the class also serves as the parameter callback that
 * adds the process name.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer80;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BPStepTracer80 extends ASingleInstanceTracerFactory implements IInvocationDataParameterCallback {
 /**
  * Kept for WMUtils.handleError in the catch blocks.
  */
 private IAgent fAgent;
   
  public BPStepTracer80(IAgent agent, AttributeListing parameters,
        ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    fAgent=agent;
  }
 
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	    // Posts the step metrics, and the process metrics once the process is complete.
	    String component = data.getComponentNameAt(tracerIndex);
	    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() component=" + component);
	    // Step metrics are posted before process metrics, and the complete flag is cleared
	    // afterwards so the next step doesn't post process metrics again.
	    postStepLevelMetrics(data,component);
	     
	    if(BPCache.isProcessComplete()){
	    	
	    	postProcessLevelMetrics(data,component);
	    	BPCache.setProcessComplete(false);
	    }
	  }
 
  private void postStepLevelMetrics(InvocationData data,String component){
	  
	  try
	    {
		  
		  DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory(); 
 
	   // Intermediate steps record no response time or count; only the concurrency counter below
	   // is adjusted for them.
	   if(!BPCache.isIntermediateStep()){
		   
		   Object sdaObj=data.getInvocationObject();
		   boolean isSubEnd=false;
		   isSubEnd=WMUtils.getIsSubEnd(sdaObj);
		    String stepARTMetric = component + ":" + "Average Response Time (ms)";
		    String stepRPIMetric = component + ":" + "Responses Per Interval";
	   // A plain step is one whose source wasn't intermediate and whose invocation object doesn't
	   // mark a sub-process end.
	   if(!BPCache.isSrcIntermediate() && !isSubEnd){
		   
		   long startTime=0l;
		   // The start time prefers the Date in parameter 0 and falls back to the wall-clock start
		   // stored in startTrace.
		   if (data.getInvocationParameterCount() > 0) {
	            Date startDate = (Date) data.getInvocationParameterAsObject(0);

	            if (startDate != null) {
	                startTime = startDate.getTime();
	            WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:startDate(execute start time)"+startTime);    
	            } else {
	                startTime=data.getWallClockStartTime();   
	                WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
	            }
	        } else {
	        	 startTime=data.getWallClockStartTime(); 
	        	 WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
	        }
		
		    // Example: start 1000 ms and finish 1250 ms record 250 ms as one data point in the
		    // average.
		    long avgResponseTime = data.getWallClockFinishTime() - startTime;
		    
		    ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(stepARTMetric);
            aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
		   
		   ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
	        
	        if (!resPerIntAccumulator.IDataAccumulator_isShutOff() ) {
	        	  resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
	        	}
	        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:normal step avgResponseTime "+avgResponseTime);
		   }else if(BPCache.isRunStep() ) {
			   
			   // A run step is measured from the start time cached under the current step id by
			   // setInterStepStartTimeToCache, so its duration spans the intermediate step before
			   // it.
			   String key=BPCache.getStepsId();
			   Long stepStartTime=(Long)BPCache.get(key);
			  
			   long avgResponseTime = 0l;
			   if(stepStartTime != null &&  stepStartTime > 0){
			     avgResponseTime = data.getWallClockFinishTime() - stepStartTime;
			   }
			    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:stepStartTime "+stepStartTime);
			    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:avgResponseTime "+avgResponseTime);
			    // Zero means no cached start was found, or the start equals the finish; a negative
			    // value means the cached start lies after the finish. Both fall back to this
			    // call's own duration, e.g. cached 2000 with finish 1900 gives -100, so finish
			    // minus wall-clock start is used. The log text drops the 19 characters of
			    // "Business Processes|" and everything before them.
			    if(avgResponseTime == 0){
			    	
			    	WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace(): Intermediate step start time is not found for:"+component.substring(component.indexOf("Business Processes|")+19));
			    	avgResponseTime = data.getWallClockFinishTime() - data.getWallClockStartTime(); 
			    }else if(avgResponseTime < 0){
			    	
			    	WMUtils.getLogger().error("Intermediate step start time is manipulated for:"+component.substring(component.indexOf("Business Processes|")+19));
			    	avgResponseTime = data.getWallClockFinishTime() - data.getWallClockStartTime(); 
			    }
		        ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(stepARTMetric);
		        aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
		        
		        ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
			        
			        if (!resPerIntAccumulator.IDataAccumulator_isShutOff() ) {
			        	  resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
			        	}
			        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:aggregated avgResponseTime "+avgResponseTime);
		   }
		   
	   }
	     
        // The counter is decremented for every step, intermediate or not, which balances the
        // increment made in startTrace.
        String stepConMetric = component + ":" + "Concurrent Invocations";
        
        IIntegerFluctuatingCounterDataAccumulator ciCounter =  factory.safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric);
        
        if (ciCounter != null) {
        	ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
        }
        
        // The process name is attached under the parameter named by the WM_SERVICE_TYPE setting
        // before the component is removed from the component tracer.
        String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");
	    String processname=BPCache.getProcessName();
	    if(processname != null){
	    	getComponentTracer().addExtraParameter(tt_filter_param_key,processname);
	    }
	    getComponentTracer().removeComponent(component);
	    
	 }
	    catch (Throwable t) {
	    	 
		      WMUtils.handleError(fAgent,
		          "ERROR_IN_STEPTRACER_FT_POST_STEP_METRICS", t);
		}
	    
  }
  
  private void postProcessLevelMetrics(InvocationData data,String component){
	  
	  // The parent component is the name up to its last '|', e.g. "A|P|S1" gives "A|P".
	  String parentComponent = component.substring(0,component.lastIndexOf("|"));
      WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() parent component is=" + parentComponent);
      String procARTMetric = parentComponent + ":" + "Average Response Time (ms)";
      String procRPIMetric = parentComponent + ":" + "Responses Per Interval";
        
      WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace;Computing 'Average response time' of the process");
	  try {
		  long pstartTime=0l;
		  String processName=BPCache.getProcessName();
		  // The process start is looked up in BPCache under the process name, else in the pipeline
		  // map under the same key; if neither holds it, it stays 0.
		  Object pstartTimeexists=BPCache.get(processName);
		   if(pstartTimeexists == null){
			   HashMap<String,Long> pMap=(HashMap)BPCache.getPipelineMap();
				if(pMap != null && pMap.containsKey(processName))
				 pstartTime=pMap.get(processName).longValue();
		   }else{
			
			pstartTime=(Long)pstartTimeexists;
			
		}
			   
		    // The process response count is raised on every completion, even when no response time
		    // can be posted.
		    ILongIntervalCounterDataAccumulator resPerIntAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(procRPIMetric);
	        
		    if (!resPerIntAccumulator.IDataAccumulator_isShutOff() ) {
	        	  resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
	        	}
		        // A positive start posts finish minus start if that difference isn't negative; a
		        // zero start only logs a warning, and a negative start logs an error.
		        if (pstartTime > 0) {
		        	
		        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving start time "+pstartTime);  
		        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving End time "+data.getWallClockFinishTime()); 
		        long avgResponseTime=data.getWallClockFinishTime() - pstartTime;
		        
		        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():avgResponseTime is "+avgResponseTime); 
		        
		        if(avgResponseTime >= 0){
		        getAgent()
			      .IAgent_getDataAccumulatorFactory();
		        
		        ILongAggregatingDataAccumulator aveResTimeAccumulator = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(procARTMetric);
		        aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
		        }else{
		        if(processName != null){
		        	
			        WMUtils.getLogger().error("Process start time of "+processName+" is manipulated, ART is not posted");
		        }else{
		        	   WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
		        	
		        }
			       
		        }
		        } else if(pstartTime == 0){
		        	
		        	 if(processName != null){
			        	
			        	WMUtils.getLogger().warn("Process start time of "+processName+" is not found, ART is not posted");
			        }else{
			        	   WMUtils.getLogger().warn("Process start time is not found, ART is not posted");
			        	
			        }
		        	
		        }else{
		        	if(processName != null){
			        	
			        	WMUtils.getLogger().error("Process start time of "+processName+" is manipulated, ART is not posted");
			        }else{
			        	   WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
			        	
			        }
		        }
		        
			     BPCache.remove(BPCache.getPipelineMap());
			
		  }catch (Throwable t) {
		      WMUtils.handleError(fAgent,
		          "ERROR_IN_STEPTRACER_FT_POST_PROCESS_METRICS", t);
		}
	  
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    try {
    	
		// The wall-clock start is stored first, so the fallbacks here and in finishTrace have a
		// value.
		data.storeWallClockStartTime();
		String oriSid=null;
		String sid=null;
    	String component = formatParameterizedName(data);
    	WMUtils.getLogger().debug("BPStepTracer.startTrace() component= "+ component);
    	data.setComponentNameAt(component, tracerIndex);
    	// These ids are read from the cache, where BPOutPipeTracer82.setStepIdToCache stores the
    	// original and the prefix-stripped id.
    	oriSid = BPCache.getOriStepID();
  	    sid=BPCache.getStepsId();
  	    BPCache.setSpEnd(isSubPrcsEndStep(oriSid));
    	// The process-start flag is one-shot: the start time is cached only when the flag is true,
    	// and the flag is then cleared so later steps don't overwrite it.
    	Boolean procStarted= BPCache.isProcessStarted();
    	if(procStarted !=null && procStarted){
    	setProcessStartTimetoCache(data);}
    	BPCache.setProcessStarted(false);
    	// Names containing "PRESUB_", "PRETDE_" or "_Start" mark intermediate steps whose start is
    	// cached; any other name clears the intermediate flag.
    	if(isinterstep(oriSid)){
    		
    		setInterStepStartTimeToCache( data , sid);
    		
    	}
	    else{
	    	
	    	BPCache.setIntermediateStep(false);
	    }
        // The callback is set once per invocation data, so
        // IInvocationDataParameterCallback_addParameters can supply the process name.
        if (!data.isParameterCallbackInitialized()) {
          data.setParameterCallback(this);
        }
        // Registering the component here pairs with removeComponent in postStepLevelMetrics, and
        // the increment pairs with the decrement there.
        getComponentTracer().addComponent(component, data);
       
        String stepConMetric = component + ":" + "Concurrent Invocations";
        getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric).IIntegerFluctuatingCounterDataAccumulator_increment();
        
    }
    catch (Throwable t) {
      WMUtils.handleError(fAgent,
          "ERROR_IN_STEPTRACER", t);
    }
   
  }

/**
 * Marks the step intermediate and caches its start time, taken from the Date in parameter 0 or
 * else the wall-clock start, under the plain step id, where postStepLevelMetrics reads it for a
 * run step.
 */
private void setInterStepStartTimeToCache( InvocationData data,String sid) {
	
	WMUtils.getLogger().debug("BPStepTracer.ITracer_startTrace() setting intermediate step to true");
	BPCache.setIntermediateStep(true);
	long startTime=0l;
	if (data.getInvocationParameterCount() > 0) {
       Date startTimeD = (Date) data.getInvocationParameterAsObject(0);

       if (startTimeD != null) {
           startTime = startTimeD.getTime();
           
       } else {
           
           startTime=data.getWallClockStartTime();
       }
   } else {
	   startTime=data.getWallClockStartTime();
   }
	
	BPCache.put(sid, startTime);
	WMUtils.getLogger().debug("BPStepTracer.startTrace() Storing start time of interstep "+data.getWallClockStartTime()+"to Cache");
}

/**
 * Uses the same fallback as above, from the Date in parameter 0 to the wall-clock start, and
 * stores the result as the process start time.
 */
private void setProcessStartTimetoCache( InvocationData data) {
	long startTime=0l;
	if (data.getInvocationParameterCount() > 0) {
           Date startDate = (Date) data.getInvocationParameterAsObject(0);

           if (startDate != null) {
                startTime = startDate.getTime();
                
            } else {
                
                startTime=data.getWallClockStartTime();
            }
        } else {
        	startTime=data.getWallClockStartTime();
        }
	
	 BPCache.setProcessStartTime(startTime);
	
}
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }
 
  public boolean ITracerFactory_isShutoff() {
    return false;
  }
  
  /**
   * The match is anywhere in the name, e.g. "X_Start_1" counts; the name must not be null.
   */
  public static boolean isinterstep(String stepname){
	  
	  boolean interstep=false;
	  if(stepname.contains("PRESUB_"))
			  interstep=true;
		  else if(stepname.contains("PRETDE_"))
		  interstep=true;
		  else if(stepname.contains("_Start"))
		  interstep=true;
		  return interstep;  
	  
  }
  
  /**
   * This is a case-sensitive suffix test: "Sub_End" gives true, "Sub_end" false.
   */
  public static boolean isSubPrcsEndStep(String stepname){
	  
	  boolean spend=false;
	  if(stepname.endsWith("_End"))
		  spend=true;	
		  return spend;  
	  
}

/**
 * The process name is added only when the invocation object is non-null and a name is cached;
 * otherwise the map is left unchanged.
 */
public void IInvocationDataParameterCallback_addParameters(InvocationData data,
		Map parameters) {
	 String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");
	    if (data.getInvocationObject() != null) {
	    	   
	    	   String processname=BPCache.getProcessName();
			    if(processname != null)
			    parameters.put(tt_filter_param_key, processname);
	       }
	
}
}
