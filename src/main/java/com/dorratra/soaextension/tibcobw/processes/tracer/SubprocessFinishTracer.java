/*
 * Closes the timing that SubprocessStartTracer opens for a subprocess component.
 * ITracer_startTrace formats the component name, stores it in the invocation data at the tracer
 * index and registers it with the component tracer. ITracer_finishTrace reads that name back,
 * unregisters it, and looks it up in a HashMap held in a field of the job passed as the first
 * invocation argument. When a start time is found, the entry is removed, the map is written back
 * to the job, and the elapsed milliseconds update the component's response-time,
 * responses-per-interval and concurrent-invocation metrics. The private helpers reach the job
 * field through TibcoReflectionCache and turn any failure into TibcoPPException.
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
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

/*
*	SubprocessFinishTracer
*/
public class SubprocessFinishTracer extends ATibcoSingleInstanceTracer implements KConstants{

    /**
     * Prefix placed before the message of each TibcoPPException raised by this class's helpers and
     * before the debug log line in addErrorCount.
     */
    private static final String TracerName="JobCourierTracer: ";

	private void setJobHashMap(Object createdJobObject, HashMap variablesMap)  throws TibcoPPException {	    
           
	    // Using our cache method to set the hashmap 
	    try{
	       // The field is located through TibcoReflectionCache for the job object's class; any
	       // reflection failure becomes a TibcoPPException that carries the prefix and the
	       // original message only, not the cause object.
	       TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject,variablesMap);	           
	    }	    
	    catch (Exception e){
	    	throw new TibcoPPException(TracerName,  e.getMessage());
	    }	 
	}
	
    private HashMap getJobHashMap(Object createdJobObject)  throws TibcoPPException{			 
           
         HashMap variablesMap = null;
         
         // Using our cache method to get a hashmap 
	     try{	    	 
	            // A field that was never set yields null, which the caller treats as no recorded
	            // starts; a value that is not a HashMap fails the cast, and that failure is
	            // rethrown as TibcoPPException as well.
	            variablesMap = (HashMap) TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
	            
	     }	    
	     catch (Exception e){
		    	throw new TibcoPPException(TracerName,  e.getMessage());
		 }
    
         return variablesMap; 
    }
        
    /**
        Constructor, simply passes parameters up the chain.
    *
     * @param agent the IAgent instantiating us 
     * @param parameters the extra parameters from the profile file, if any
     * @param probe probe identification information
     * @param sampleTracedObject a sample object of the class to be traced
    **/
    public  SubprocessFinishTracer
        (
            IAgent agent,
     AttributeListing parameters,
        ProbeIdentification probe ,
    Object sampleTracedObject
        )
      {

            super( agent, parameters, probe, sampleTracedObject );

    }
        
    public void ITracer_finishTrace (int tracerindex, InvocationData data)
    {        

        // ITracer_startTrace stored this name at the same index; if it is null the removal is
        // skipped, but the map lookup below still runs with a null key.
        String component = data.getComponentNameAt(tracerindex);
     	
     	if (null != component ){
     		getComponentTracer().removeComponent(component);
     	}
     	
     	// The job comes from the first invocation argument, not from the invocation target.
     	Object createdJob = data.getInvocationParameterAsObject(0);   
     	HashMap variablesMap = null;
     	long elapsed_time;
     	
     	try{

     		variablesMap = getJobHashMap(createdJob);
         
     		if (null != variablesMap){

     			// Metrics are updated only for a component whose start time was recorded; a
     			// missing key leaves all counters untouched.
     			if ( variablesMap.containsKey(component)) {
     				
     				String startTime = (String) variablesMap.get(component);
     				// Removing the entry lets the same component be timed again on its next call,
     				// because the start side records a time only when the key is absent.
     				variablesMap.remove(component);
     				setJobHashMap(createdJob, variablesMap);
     				// The value is the decimal string of System.currentTimeMillis written at
     				// start; a stored "1000" finishing at 1250 gives elapsed_time 250.
     				long start = Long.valueOf(startTime);
     				elapsed_time = System.currentTimeMillis() - start;     				
     				
     				// Metric names are the component name plus a fixed suffix, so a component
     				// "Orders" yields "Orders:Average Response Time (ms)".
     				ILongAggregatingDataAccumulator timerAccumulator =
     						getDataAccumulatorFactory().
     						safeGetLongAverageDataAccumulator(component + ":Average Response Time (ms)");
     				
     				timerAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(elapsed_time);
     				
     				ILongIntervalCounterDataAccumulator accumIntervalCnt =
     						getDataAccumulatorFactory().
     						safeGetLongIntervalCounterDataAccumulator(component+ ":Responses Per Interval");

     				// The responses-per-interval count is skipped while the accumulator reports
     				// itself shut off.
     				if(!accumIntervalCnt.IDataAccumulator_isShutOff()) {
     					
     					accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
     					
     				}

     				IIntegerFluctuatingCounterDataAccumulator ciCounter =
     						getDataAccumulatorFactory()
     						.safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
     				
     				// This decrement balances the increment made when the start time was recorded;
     				// it is skipped if the factory returns null.
     				if (null != ciCounter) {
     					
     					ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
     					
     				}
     				
     			}

     		}
         }        
	     catch ( TibcoPPException e ) {
	    	 
       // Deliberately ignored.
	     }
    
    }
    
    /**
     * Counts an error for the component at tracerindex. exceptionObject must be an Exception
     * because it is cast directly. When ErrorSnapshotFeatureFactory flags the message, a boundary
     * error is noted on the agent's component tracer and the message is logged at debug level.
     */
    private void addErrorCount(Object exceptionObject,InvocationData data,int tracerindex)
     {
	
     	Exception e=(Exception)exceptionObject;
     	String errorMessage=e.getMessage();
         
     	//Checking the debug level.
     	boolean isDebugEnabled=TibcoBWUtils.getLogger().isDebugEnabled();
     	               
     	if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
     	{                      		
     		getAgent().IAgent_getComponentTracer().noteBoundaryError();                 	                	                 
    
     		if (isDebugEnabled){
                TibcoBWUtils.getLogger().debug( TracerName+ errorMessage);	
                }
     		}
     	
     	try{                 
     		// An ESEException from any of the metric lookups below is reported through
     		// Assertion.wilyFail as a metric type conflict.
     		String Metricname=data.getComponentNameAt(tracerindex)+":" + "Errors Per Interval";
     		if(Metricname!=null)
     		{                    		
     			//Secondary Metric                    		
     			getDataAccumulatorFactory().
     			getLongIntervalCounterDataAccumulator(Metricname).
     			ILongIntervalCounterDataAccumulator_addSingleIncident();
     			
     /* MBBS Enhancements */
     			if (TibcoBWUtils.isMBBSEnabled()){
     				
     				//Getting Correlation ID from Cross Process Cache.
     				String correlationId=getComponentTracer().getCrossProcessDataCache().getCorrelationID();		                		
     				//Getting Frontend Information from Multi Boundary Blame Stack Collector		                	
     				MultiBoundaryBlameStackFeature blameStackFeature=(MultiBoundaryBlameStackFeature)MultiBoundaryBlameStackFeature.instance.get();
     				// With multi-boundary blame enabled, the error is also charged to the frontend
     				// that the blame stack collector holds for the current correlation ID, under
     				// "<frontend>:Errors Per Interval"; with no frontend an error is logged
     				// instead.
     				String frontend=blameStackFeature.getCollector().getFrontend(correlationId);
     				if(frontend!=null){
     					StringBuilder sbFrontend= new StringBuilder();
     					sbFrontend.append(frontend);
     					sbFrontend.append(":");
     					sbFrontend.append("Errors Per Interval");                                    
     					getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(sbFrontend.toString()).
     					ILongIntervalCounterDataAccumulator_addSingleIncident();
     				}                                
     				else
     					TibcoBWUtils.getLogger().error("No Frontend available for SubProcess: " + 	data.getComponentNameAt(tracerindex));
     			}	                        
     		}                    
     	}
     	catch (ESEException e1) 
     	{
     		Assertion.wilyFail("Metric type conflict" +e1.getMessage());
     	}
     }
                
    public void ITracer_startTrace
        (
        int tracerindex,
        InvocationData data
        )
          {
            String component = formatParameterizedName(data);
    		
    		// Saving the formatted name at the tracer index lets ITracer_finishTrace reuse it
    		// without formatting again.
    		data.setComponentNameAt(component, tracerindex);
    		
    		String businessProcessName = (String) data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");

			// A non-empty subprocess name from SubprocessNameKey becomes the "businessprocess"
			// attribute; otherwise the component is registered without it and an error is logged,
			// but tracing continues.
			if ((businessProcessName != null) && (businessProcessName.length() > 0)) {
				
				getComponentTracer().addComponent(component, "businessprocess", businessProcessName);
	
	    	} else {
	    	
		    	getComponentTracer().addComponent(component);
		    	        	        	 
		    	String message = "SubprocessFinishTracer:ITracer_startTrace, SubProcessName is either null or empty : " + businessProcessName;		    	

		    	TibcoBWUtils.getLogger().error(message);
      
	    	}

	}

}
