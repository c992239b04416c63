/*
 * Blame point tracer that detects and reports faults for traced WPS calls. finishTrace checks the
 * third invocation parameter: when it is non-null it marks "hasFault" as true and reads the fault
 * name and root cause by reflection into a "FaultMessage" entry, and otherwise marks "hasFault" as
 * false, before it calls the superclass finish. constructTransactionElement builds faulted
 * transaction elements with an errors metric named after the element's metric plus a fixed suffix.
 * updateCustomMetricsIfAny reads the "hasFault" and "FaultMessage" entries to send a fault
 * snapshot, decorate transactions and count the fault.
 */
package com.dorratra.powerpack.websphereprocserver.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public final class WPSFaultTracer extends BlamePointTracer {

	    /**
	     * Used only to pass the agent to WESBUtils.handleError when reading the fault fails.
	     */
	    private IAgent mAgent;
	    
	    public WPSFaultTracer(IAgent agent, AttributeListing parameters,
	            ProbeIdentification probe, Object sampleTracedObject) {
	        super(agent, parameters, probe, sampleTracedObject);
	        mAgent = agent;
	    }
	    
	    /**
	     * Appended to the element's metric name, so a metric name "Backends|Order" gives the
	     * errors metric "Backends|Order:WPS Faults Per Interval".
	     */
	    private static String fFaultsMetricName = ":WPS Faults Per Interval";
		    
	    public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
	        super.doStartBlamePointTrace(tracerIndex, data);
	    }

	    public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	    	boolean fault = false;
	        String faultname = "";
	        String rootcause = "unknown";
	        Throwable rootcauseobj = null;
	        // Index 2 is the third argument of the traced method, and a null value there means the
	        // call carried no fault.
	        Object bpelexception = data.getInvocationParameterAsObject(2);
     	        if(bpelexception!=null)
	        {
	        	fault=true;
        		// finishTrace writes "hasFault" on both branches, so updateCustomMetricsIfAny has
        		// a Boolean to read after a finish.
        		data.put("hasFault", true);
	        }
	        else{
	        	data.put("hasFault", false);
	        }
	        
	        if (fault)
	        {
	        	try{
		        	faultname = (String)WESBUtils.invokeMethodOnObject(bpelexception, "getFaultName", null, null);
		        	rootcauseobj = (Throwable)WESBUtils.invokeMethodOnObject(bpelexception, "getRootCause", null, null);
		        	
		        	// "FaultMessage" is written only when a root cause object exists, so a fault
		        	// without one gets no message.
		        	if(rootcauseobj!=null)
		        	{
		        		rootcause=rootcauseobj.getMessage();
		        		// A root cause with a null or empty message falls back to "unknown", so
		        		// fault name "X" gives "Fault Name: X and Root Cause: unknown".
		        		if(rootcause==null||rootcause.equals(""))
		        		{
		        			rootcause="unknown";
		        		}
			        	data.put("FaultMessage", "Fault Name: "+faultname+" and Root Cause: "+rootcause);
		        	}
	          
	        	} catch(Exception exception) {
					// A reflection failure is reported through the error handler instead of being
					// thrown, and the superclass finish below still runs.
					WESBUtils.handleError(mAgent, "WProcServer_Error_TT", exception);
				}
				
	        }
	    
	    
	        // Runs on every path, faulted or not, after the fault entries have been stored in the
	        // invocation data.
	        super.ITracer_finishTrace(tracerIndex, data);
	    }
	    
	    public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
	        InvocationData data = (InvocationData)elementData;

	        // Records the new transaction element as the start cursor for this tracer index on the
	        // invocation data.
	        data.setStartCursorAt(element, tracerIndex);
	    }
	    
	    protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation) {
	        // The metrics map is created empty and handed to FaultFeature, while the errors metric
	        // is passed separately as the fault metric.
	        Map metrics = new HashMap(1);
	        AgentMetric[] faultMetric = createErrorsMetric(metricName + fFaultsMetricName);

	        WilyTransactionElement result = FaultFeature.createFaultedBlameTransactionElement(key, metricName, blameStatus, isStartTrace, parent, previous, start, metrics, null,null, null, null, null, probeInformation, faultMetric, false,false,false);
	        return result;
	    }

	    protected void updateCustomMetricsIfAny(WilyTransactionElement wilytransactionelement, InvocationData data) {

	    	boolean hasFault = (Boolean)data.get("hasFault");
	    	// A fault without a FaultMessage still increments the fault metric, but it sends no
	    	// snapshot and decorates no transactions.
	    	if (hasFault)
	    	{
	    		String faultMessage = (String)data.get("FaultMessage");
	    		if(faultMessage!=null)
	    		{	
	    			FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
	    			FaultFeature.decorateTransactionsWithFault(data,faultMessage);
	    		}
	    		FaultFeature.incrementFaultMetric(data);
	    	}
	    		
	    }    	
}
