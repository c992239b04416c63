/*
 * Records when a subprocess component begins and registers it with the component tracer.
 * ITracer_startTrace registers the formatted component name, adding the subprocess name as its
 * "businessprocess" attribute when one is present. ITracer_finishTrace formats the name again,
 * unregisters it and saves it at the tracer index. It then stores the current time as a string in
 * a HashMap kept in a field of the invocation target job, creating the map when the field is
 * empty, and increments the component's concurrent-invocation counter. SubprocessFinishTracer
 * later turns these stored times into response times.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/*
*	SubprocessStartTracer
*/
	

public class SubprocessStartTracer extends ATibcoSingleInstanceTracer {

    /**
     * Prefix for the message of each TibcoPPException raised by the helpers here.
     */
    private static final String TracerName="SubprocessStartTracer: "; 
    
    private HashMap getJobHashMap(Object createdJobObject)  throws TibcoPPException{	        
	 	
 			HashMap variablesMap = null;
     /* 
      * Using our cache method to get a hashmap 
      */
	 		try{
               // Null means the job holds no map yet; any reflection or cast failure is rethrown
               // as TibcoPPException.
               variablesMap = (HashMap) TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
             
    	 	}
    	 	catch (Exception e){
    	 		throw new TibcoPPException(TracerName,  e.getMessage());
    	 	}
    	 	
    	 	return variablesMap; 
	    }
           
    private void setJobHashMap(Object createdJobObject,  HashMap variablesMap)  throws TibcoPPException{	        
		 		// Using our cache method to set the hashmap 
		 		try{
	               // Writing back is required at least when the caller created a new map, since
	               // that map is otherwise not attached to the job.
	               TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject,variablesMap);
	             
	    	 	}
	    	 	catch (Exception e){
	    	 		throw new TibcoPPException(TracerName,  e.getMessage());
	    	 	}
	    	 	
		    } 
        /**
            Constructor, simply passes parameters up the chain.
        *
     * @param agent the IAgent instantiating us 
     * @param parameters the extra parameters from the profile file, if any
     * @param probe probe identification information
     * @param sampleTracedObject a sample object of the class to be traced
        **/
        public  SubprocessStartTracer
            (
                IAgent agent, AttributeListing parameters, ProbeIdentification probe ,Object sampleTracedObject
            )
          {
      
                super( agent, parameters, probe, sampleTracedObject );

        }
            
        public void ITracer_finishTrace (int tracerindex, InvocationData data)
        {		
    		 
			try {
				
				// The name is formatted again here rather than read from the tracer index, because
				// ITracer_startTrace in this class does not store it.
				String component = formatParameterizedName(data);
				
				if (null != component) {
					getComponentTracer().removeComponent(component);
				}
				
				
				long sttime;
	           	            
				data.setComponentNameAt(component, tracerindex);
				
				// The map lives on the invocation target here, while the finish tracer reads its
				// job from the first invocation argument.
				Object parentJob = data.getInvocationObject();
	            
				HashMap variablesMap = getJobHashMap(parentJob);
	                 
				if (null == variablesMap) {
					
					variablesMap = new HashMap();
				
				}
	                 
				// A key already present means an earlier start is still open, so its time is kept
				// and the concurrent counter is not incremented again.
				if (!variablesMap.containsKey(component)) {
					
					sttime = System.currentTimeMillis();
						
					// The time is stored as a decimal string such as "1000", which the finish side
					// parses back with Long.valueOf.
					variablesMap.put(component, String.valueOf(sttime));
						                               
					setJobHashMap(parentJob,variablesMap);
		            
					IIntegerFluctuatingCounterDataAccumulator tcicounter = getDataAccumulatorFactory()
							.safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
	                
					tcicounter.IIntegerFluctuatingCounterDataAccumulator_increment();                
				
				}
	                 
			} catch (TibcoPPException e) {
				
				// Failures go to TibcoBWUtils.handleError together with the agent, while the
				// finish side ignores them.
				TibcoBWUtils.handleError(getAgent(), TracerName, e);
	                 
			}
	
	    
		}
        
        public void ITracer_startTrace(int tracerindex,InvocationData invocationData )
          {   
        	
        	String component = formatParameterizedName(invocationData);
        	
			
        	String businessProcessName = (String) invocationData.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");

			// A non-empty name becomes the "businessprocess" attribute; an absent or empty one
			// registers the plain component and is logged as an error.
			if ((businessProcessName != null) && (businessProcessName.length() > 0)) {
			
				getComponentTracer().addComponent(component, "businessprocess", businessProcessName);
    		
        	} else {
        	
	        	getComponentTracer().addComponent(component);
	        	        	 
	        	String message = "SubprocessStartTracer:ITracer_startTrace, SubProcessName is either null or empty : " + businessProcessName;
	        	
	        	TibcoBWUtils.getLogger().error(message);
	                      
        	}      	

        }
    
    }
