package com.dorratra.soaextension.webmethods.bproc.tracer;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** This tracer is used to create multiple interval average metric and track 
 *  interval average execution time for each steps in the business process.
 *  
 * Design Details:
 * This tracer extends ASingleInstanceTracerFactory to operate on single invocation 
 * of the traced method, this class always creates one ITracer for each invocation.
 * 
 */

public class BPStepTracer extends ASingleInstanceTracerFactory implements IInvocationDataParameterCallback {
	private IAgent fAgent;
	
	public BPStepTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
	}
   /**
    * computes execution time and posts step and process level metrics
    */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Set by ITracer_startTrace under the same tracer index.
		String component = data.getComponentNameAt(tracerIndex);
		WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() component=" + component);
		 	
	    // posts the step level metrics  
	    postStepLevelMetrics(data, component);
	    
	    // posts process level metrics from step retured object if the process is complete
	    if (BPCache.isProcessComplete()) {
	    	// Process metrics follow the step metrics, so the step's own ART, RPI and CI are
	    	// posted first.
	    	postProcessLevelMetrics(data, component);
	    	BPCache.setProcessComplete(false);
		}
    }
	   /**
		* posts All step level business process metrics
		* ART, RPI and decrements CI
		* @param data - InvocationData - Invocation data for this invocation
		* @param component - String name of the tracer component being measured
		*/
	    private void postStepLevelMetrics(InvocationData data, String component) {
	        try{
	    	  DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
	    	  
	    	  //compute ART for all steps apart from executeStep()(intermediate Steps are handled here). 
	    	  //if the step is subend of  process scope, computation should be done here
	      	  if(!BPCache.isIntermediateStep()) {
	      		 Object sdaObj= data.getInvocationObject();
                 //read the step definition ("sdef" field) from the invocation object of the step
	      		 Field sdeffield = sdaObj.getClass().getDeclaredField("sdef");
	             sdeffield.setAccessible(true);
	             Object sdefObj =  sdeffield.get(sdaObj);
	             //use 'getSubEnd()' method of the step definition to tell if the step is _END step
	             Method getMhd =  sdefObj.getClass().getMethod("getSubEnd"); 
	             boolean isSubEnd = false;
	             isSubEnd  =((Boolean)getMhd.invoke(sdefObj)).booleanValue();
	             	     
	             String stepARTMetric =component+":"+ "Average Response Time (ms)";
	             String stepRPIMetric =component+":"+ "Responses Per Interval";
		    	              
	             // Sub-process end steps, and intermediate sources that are not run steps, post no
	             // ART or RPI.
	             if (!BPCache.isSrcIntermediate() && !isSubEnd) {
	        	    long startTime=0;
	        	    if(data.getInvocationParameterCount()>0) {
	           	      // When present, the first parameter must be a Date; any other type throws a
	           	      // ClassCastException, which is caught below.
	           	      Date startDate= (Date)data.getInvocationParameterAsObject(0);
		    		   
                      //if the start time is captured from the execution parameter , use that to compute the ART
	           	      if(startDate!=null) {
	                    startTime = startDate.getTime();   //fetched the start time from the actual parameter list
	                    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:startDate(execute start time)"+startTime);
	                  }
	                  else {
	                    startTime = data.getWallClockStartTime();  //if execute start time is not available, use the start time from blame stack
	                    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
	                  }
	        		}
	        		else {
		              startTime = data.getWallClockStartTime();
		              WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
		            }
	        	    //Compute the ART
	        	    long avgResponseTime = data.getWallClockFinishTime() - startTime;
	        	    
	        	    //publish both ART and RPI metrics
	        	    ILongAggregatingDataAccumulator aveResTimeAccumulator;
	        	    // Values are wall-clock milliseconds: start 1000 and finish 1250 record 250.
	        	    aveResTimeAccumulator= factory.safeGetLongAverageDataAccumulator(stepARTMetric) ;
			        aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
			        ILongIntervalCounterDataAccumulator resPerIntAccumulator;
			        resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
			        if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
			        	resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
			        }
			        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:normal step avgResponseTime "+avgResponseTime);
	             }
	        	//Post ART, RPI for the executeStep() of intermediate steps, using the start time stored in cache
	        	 else 
	            	if(BPCache.isRunStep()){
	            		String key =BPCache.getStepsId();
	            		// The key matches the one written by setInterStepStartTimeToCache for the
	            		// same step id.
	            		Long stepStartTime = (Long) BPCache.get(key);
	            		long avgResponseTime = 0;
	            		//compute teh ART if the start time is found
	            		if(stepStartTime!= null && stepStartTime>0) {
	               	    avgResponseTime= data.getWallClockFinishTime() - stepStartTime;
	                    }
	            		WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:stepStartTime "+stepStartTime);
	            		WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:avgResponseTime "+avgResponseTime);
	            		// A difference of exactly 0 also takes this fallback. For example, cached
	            		// start 5000 and finish 5400 record 400; a cached 6000 would give -600 and
	            		// fall back to this tracer's own duration.
	            		if(avgResponseTime==0) {
	                           //start time is not found
	                           WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace(): Intermediate step start time is not found for:"+component.substring(component.indexOf("Business Processes|")+"Business Processes|".length() ));
	                           avgResponseTime = data.getWallClockFinishTime() - data.getWallClockStartTime();
	                    }
	                    else
	                       //a negative value would break the graphs, so fall back to the time measured by this tracer
                           if (avgResponseTime < 0) {
                               //start time is manipulated
	                           WMUtils.getLogger().error("Intermediate step start time is manipulated for:"+component.substring(component.indexOf("Business Processes|")+"Business Processes|".length() ));
	                           avgResponseTime = data.getWallClockFinishTime() - data.getWallClockStartTime();
	                       }
	                    //Publish all metrics 
	                    ILongAggregatingDataAccumulator aveResTimeAccumulator;
		        	    aveResTimeAccumulator= factory.safeGetLongAverageDataAccumulator(stepARTMetric) ;
				        aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
				        ILongIntervalCounterDataAccumulator resPerIntAccumulator;
				        resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
				        if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
				        	resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
				        }
				        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:aggregated avgResponseTime "+avgResponseTime);
				        }
	           	}
	            //post CI
    	     	String stepConMetric = component + ":Concurrent Invocations";
    	     	IIntegerFluctuatingCounterDataAccumulator ciCounter;
    	     	ciCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric);
    	     	// The decrement runs on every path that gets this far, balancing the increment in
    	     	// ITracer_startTrace.
    	     	if(ciCounter!=null) {
	    	      ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
	    	     } 
	        	//tt filtering (only for step level)
		        String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");
			    String processname = BPCache.getProcessName();
			    if (processname != null) {
				     // The process name is added under the key configured as WM_SERVICE_TYPE.
				     getComponentTracer().addExtraParameter(tt_filter_param_key, processname);
			    }
			    // Pairs with addComponent in ITracer_startTrace.
			    getComponentTracer().removeComponent(component);
	        }
          catch (Throwable t) {
		   WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER_FT_POST_STEP_METRICS", t);
	     }
	 }
	
	    /**
		*  posts the business process level metrics
		*  posts an interval average metric for the process, using the process start time from cache.
		*  posts an interval event metric counting the completions of the business process.	
	    * handles Average Response Time, Responses Per Interval.	
		* @param data - InvocationData - used for getting the finish time
		* @param component - name of the step component, whose parent is the process component
		*/
	    private void postProcessLevelMetrics(InvocationData data, String component) {
	        // component must contain at least one '|', and this runs outside the try. For example,
	        // "Business Processes|P|Step" gives the parent "Business Processes|P".
	        String parentComponent = component.substring(0, component.lastIndexOf("|"));
	        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() parent component is=" + parentComponent);
	        String procARTMetric = parentComponent + ":Average Response Time (ms)";
	        String procRPIMetric = parentComponent + ":Responses Per Interval";
	        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace;Computing 'Average response time' of the process");
	        try {
		    	long pstartTime=0;
		        String processName=BPCache.getProcessName();
			    // The start time is keyed by process name; a 0 from either source means it was not
			    // found.
			    Object pstartTimeexists = BPCache.get(processName);
			    if(pstartTimeexists==null){
				   //if process start is not found in cache, then do a dirty trick  
				   //get the hash map that stores the name of the processes and their start time from cache.
                   // use it and remove this cache entry after usage.
				   HashMap<String, Long> pMap = (HashMap<String,Long>)BPCache.getPipelineMap();
			       if(pMap!=null && pMap.containsKey(processName)) {
					   pstartTime= pMap.get(processName).longValue();
			       }
			    }
			    else{
			       //get the process start time
				   pstartTime=((Long)pstartTimeexists).longValue();
			    }
			     
			    // Completions are counted even when no ART is posted because the start time is
			    // missing or negative.
			    ILongIntervalCounterDataAccumulator resPerIntAccumulator;
		   	    resPerIntAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(procRPIMetric);
		   	    if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
		   	       resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
		   	    }
		   	    
		   	    // A start time of 0 means none was found; a negative stored value is treated as
		   	    // manipulated.
		   	    if(pstartTime>0){
			       WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving start time "+pstartTime);
			       WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving End time "+data.getWallClockFinishTime());
				   
			       //calculate the process execution time(Average Response Time)
				   long avgResponseTime = data.getWallClockFinishTime() - pstartTime;
				   WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():avgResponseTime is "+avgResponseTime);
				   
				   // A finish before the start, for example start 9000 and finish 8000, logs an
				   // error instead of recording -1000.
				   if(avgResponseTime>=0)
				   {
				       getAgent().IAgent_getDataAccumulatorFactory();
				       ILongAggregatingDataAccumulator aveResTimeAccumulator;
			    	   aveResTimeAccumulator= getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(procARTMetric) ;
			           aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
				   }
				   else{
					   //process start time is manipulated(due to clock backword..
					   if(processName!=null){
					      WMUtils.getLogger().error("Process start time of "+processName+ " is manipulated, ART is not posted");
					   }
					   else{
					          WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
					   }
				   }
			   }
			   else{
			       //process start time is not found or it is manipulated
				   if(pstartTime==0){
					   if(processName!=null){
					      WMUtils.getLogger().warn("Process start time of "+processName+ " is not found, ART is not posted");
					   }
					   else{
						   WMUtils.getLogger().warn("Process start time is not found, ART is not posted");
					   }
				   }
				   else{
					   if(processName!=null){
					      WMUtils.getLogger().error("Process start time of "+processName+ " is manipulated, ART is not posted");
					   }
					   else{
						   WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
					   }
				   }
			   }
	           //remove the entry corresponding to this map 
		       BPCache.remove(BPCache.getPipelineMap());
	      } catch (Throwable t) {
		      WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER_FT_POST_PROCESS_METRICS", t);
	      }
	    }
   
      /**
   	   * creates a tracer component. updates attributes for tt filtering of business process steps 
       * set the flags for business process steps metric collection	
       */
      public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	    try {
   		 // This stored start is the fallback for every start time read in ITracer_finishTrace.
   		 data.storeWallClockStartTime();
   		 String oriSid = null;
   		 String sid = null;
   		 //get the component name for step level tracing, used for creating step name and step level metrics
   		 String component = formatParameterizedName(data);
   		 WMUtils.getLogger().debug("BPStepTracer.startTrace() component= " + component);
		 // Read back in ITracer_finishTrace by tracerIndex.
		 data.setComponentNameAt(component, tracerIndex);
		 
		 //get the step ids from BPCache
		 oriSid = BPCache.getOriStepID();
		 sid = BPCache.getStepsId();
		 //set the flag if the step is a subprocess end step
		 BPCache.setSpEnd(isSubPrcsEndStep(oriSid));
		 //if this is the first step of the process execution, get the start time of process and stores to cache
		 Boolean procStarted=BPCache.isProcessStarted();
		 // A null flag counts as not started.
		 if(procStarted!=null && procStarted.booleanValue()) {
         //this is the first step of the process execution, fetch the start time of the process
			 setProcessStartTimetoCache(data);
		 }
		 // Cleared on every step, so only the first step after the flag is set records the process
		 // start.
		 BPCache.setProcessStarted(false); 
		 										
		 // The intermediate flag is written on every step, so a value from an earlier step never
		 // carries over.
		 if(isinterstep(oriSid)) {
            //this is an intermediate(non-blocking, transactional executeStep()), So, get the start time from the execution parameter of executeStep()
		 	 setInterStepStartTimeToCache(data, sid);
         }
		 else {
		 	 BPCache.setIntermediateStep(false);  //not intermediate, regular step
		 }
         //callback method to be called for tt filter parameter parsing
		 if(!data.isParameterCallbackInitialized()) {
		 	// Registered only once per invocation data; an existing callback is kept.
		 	data.setParameterCallback(this);
         }
		 getComponentTracer().addComponent(component, data);
		 String stepConMetric = component + ":Concurrent Invocations";
	     // Decremented in postStepLevelMetrics.
	     getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric).IIntegerFluctuatingCounterDataAccumulator_increment();
        } catch (Throwable t) {
		 WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER", t);
		}}
      
	   /**
		* if this is  intermediate(non-blocking, transactional executeStep()), 
	    * stores the start time as obtained from the first execution parameter
		* @param data
		* @param sid
		*/
       private void setInterStepStartTimeToCache(InvocationData data, String sid) {
	        WMUtils.getLogger().debug("BPStepTracer.ITracer_startTrace() setting intermediate step to true");
	        // Set before the start time is read, so it stays set even if reading the parameter
	        // throws.
	        BPCache.setIntermediateStep(true); 
            long startTime=0;   
	        //get start time from the parameter if available else , fetch it from the blame stack
	        if(data.getInvocationParameterCount()>0) {
	          // A first parameter that is not a Date throws a ClassCastException into the caller's
	          // catch.
	          Date startTimeD= (Date)data.getInvocationParameterAsObject(0);
	          if(startTimeD!=null) {
	            startTime=startTimeD.getTime();
	          }
	          else {
	            startTime=data.getWallClockStartTime();
	          }
	        }
	        else {
	          startTime=data.getWallClockStartTime();
	        }
	        //put the startime into cache   
	        BPCache.put(sid, startTime);   
	        // This logs the tracer's wall-clock start, which differs from the stored value when
	        // the Date parameter was used.
	        WMUtils.getLogger().debug("BPStepTracer.startTrace() Storing start time of interstep "+data.getWallClockStartTime()+"to Cache");
       }
      
       	/** store the start time of process execution from the execution parameter of the process execute method
		 * use it to calculate the process execution time 
		 * @param data
		 */
       private void setProcessStartTimetoCache(InvocationData data) {
	        long startTime=0;
		    // Same source order as for intermediate steps: a Date first parameter if present,
		    // otherwise the wall-clock start stored at the top of ITracer_startTrace.
		    if(data.getInvocationParameterCount()>0) {
			   Date startDate = (Date)data.getInvocationParameterAsObject(0);
			   if(startDate!=null) {
			      startTime=startDate.getTime();   //fetched the start time from the actual parameter list
			   } 
			   else {
			      startTime=data.getWallClockStartTime();   //if execute start time is not available, use the start time from blame stack
			   }
		     }
		     else {
			     startTime=data.getWallClockStartTime();
		     }
			 //stores the start time of the process in the cache
		    BPCache.setProcessStartTime(startTime);
       }
      
       public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
	    return ReentrancyLevel.kNone;
	   }
	
	   public boolean ITracerFactory_isShutoff() {
	   	return false;
	   }
	
	   /**checks if a step (from oriStepid)  is an intermediate step
	    * @param stepname
	    * @return true if it is an intermediate step
	    */
	   public static boolean isinterstep(String stepname) {
		   boolean interstep=false;
		   // Substring matches anywhere in the id and is case-sensitive; for example, "A_Start_2"
		   // counts as intermediate. A null id throws.
		   if(stepname.contains("PRESUB_")) {
		  	   interstep=true;
		   }
		   else if(stepname.contains("PRETDE_")) {//transactional steps
			  interstep=true;
		   }
		   else if(stepname.contains("_Start")){ //non-blocking steps
			   interstep=true;
		   }
		   return interstep;
	   }
       /**checks if a step (from oriStepid) is an end step which marks the end of subprocess execution
        * @param stepname
        * @return true if it is a subprocess end step
        */
       public static boolean isSubPrcsEndStep(String stepname) {   	      
   	    boolean spend=false;
   	    // Suffix match only: "Sub_End" matches, while "Sub_End_2" and "Sub_end" do not.
   	    if(stepname.endsWith("_End")){
   		  spend=true;
   	    }
   	    return spend;
       }
       
       /** get the parameter options for tt filtering
          * get the process name and add it as a parameter option
        * @param parameters - Map - collection of parameter to be added to the transaction.
        */
       public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		     String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");
			 // No parameter is added when the invocation object is null or no process name is
			 // cached.
			 if(data.getInvocationObject()!=null) {
			      String processname =BPCache.getProcessName();
			      if (processname != null) {
					parameters.put(tt_filter_param_key, processname);
			      }
			  } 
	   }
}
