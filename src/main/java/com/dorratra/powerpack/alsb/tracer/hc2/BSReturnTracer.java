package com.dorratra.powerpack.alsb.tracer.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.powerpack.alsb.tracer.IdStore;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports exit metrics and a transaction trace when a business service call returns. All work
 * happens in ITracer_startTrace, and ITracer_finishTrace does nothing. BSEventType and
 * errorMessage are set there per call and passed to generateTrace in the invocation data.
 */
public class BSReturnTracer extends AWSTracer implements IInvocationDataParameterCallback {

	/**
	 * Default constructor. Sets it up for tracing.
	 * 
	 * @param agent the IAgent instance that this tracer is tracing for
	 * @param attributeListing the parameters given to the tracer
	 * @param probeIdentification the identifying information for the probe
	 * @param sample a sample of the traced object
	 */
	public BSReturnTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {}
	
	/**
	 * This tracer traces exit metrics (ART, EPI and RPI) for the BusinessService.
	 * Creates response-time/error snapshot trace.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		long startTime =0l;
		long stopTime =0l;
		int responseTime = 0;
		String component = null;
		CorrelationId id= null;
		try {

			// The invocation object's hash is the key for this call's start time and cached
			// cross-process data in IdStore. The same key is deleted at the end of the method.
			int _instance = data.getInvocationObject().hashCode();
			Object outctx = data.getInvocationParameterAsObject(0);
			component = formatParameterizedName(data);
			data.setComponentNameAt(component, tracerIndex);
			
			//Get startime & bail if not found
    		startTime = IdStore.getTime4mIdHash(_instance);

    		ALSBUtils.getLogger().debug("BSReturnTracer::StartTime:" + startTime);
			// A start time of zero means none was stored for this instance. In that case no
			// metrics or trace are produced, but the stored outid is still deleted.
			if(startTime != 0l) {
		
				data.setMyThread(Thread.currentThread());
        		//Error Count
        		AgentMetric errorMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(data.getComponentNameAt(tracerIndex) + ":" + "Errors Per Interval",  8194,
                        				"Invalid Names:Invalid name given for a long interval counter metric");
               IRepository newError = BlamePointTracer.getCountQueuedRepository(true);
               // When a repository comes back, it is used instead of the new one.
               IRepository prevError = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorMetric, newError);
               IRepository epiRep = (prevError != null) ? prevError : newError;
        		
        		//Response Counter
        		AgentMetric rpiMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(data.getComponentNameAt(tracerIndex) + ":" + "Responses Per Interval",  8194,
                   			"Invalid Names:Invalid name given for a long interval counter metric");
              IRepository newRpi = BlamePointTracer.getCountQueuedRepository(true);
              IRepository prevRpi = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
               IRepository rpiRep = (prevRpi != null) ? prevRpi : newRpi;
        		   
               //Average Response Time
        	   AgentMetric artMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(data.getComponentNameAt(tracerIndex) + ":" + "Average Response Time (ms)",  1025, 
                				 	"Invalid Names:Invalid name given for an integer duration metric");

                

               IRepository newArt = BlamePointTracer.getAverageMetricRepository();
               IRepository prevArt = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(artMetric, newArt);
               IRepository artRep = (prevArt != null) ? prevArt : newArt;

			   // The stop time is taken after the three repositories are set up, so the response
			   // time also covers that setup.
			   stopTime = System.currentTimeMillis();
			   data.put("stopTime", stopTime);
			   String BSEventType = "Normal";
			   String errorMessage = null;
			   
				//Main or Error trace detection 
				if(outctx != null && !data.getProbeInformation().getProbeIdentification().getProbeMethodName().contains("Error")) {
					   BSEventType = "Normal";
				} else {//errored out transaction
					if(data.getProbeInformation().getProbeIdentification().getProbeMethodName().contains("Error")){
					   // For "Error" probes, the message comes from invocation parameter 2. If
					   // that parameter is not a String, the cast fails and the catch at the end
					   // handles it.
					   errorMessage = (String)data.getInvocationParameterAsObject(2);
				   } else {
					   errorMessage = "Error in Business Service";
				   }
				   
				   epiRep.update(BlamePointTracer.getIncreaser(), 0l, startTime, stopTime);
				   BSEventType = "ErrorSnapshot";
				  
				}
		
				data.put("com.dorratra.powerpack.alsb.BSEventType", BSEventType);
				data.put("com.dorratra.powerpack.alsb.BSErrorMessage", errorMessage);
				//Do all the processing only if correlation.
				AgentShim.getAgent();
				
    			//Get the cached outcid for this request.
				SharedCrossProcessData cache_fromstore  = IdStore.getCorid4mIdHash(_instance);
				// Responses and response time are recorded, and a trace is built, only when
				// cross-process data was cached for this instance.
				if(cache_fromstore != null) {
					/**Sync the cross process data cache of this thread with the
					* outgoing data stored for this request.
					*/		                
					SharedCrossProcessData.SerializableSharedCrossProcessData serData =  cache_fromstore.getOutgoingSerializableInstance();
					SharedCrossProcessData cache = ComponentTracer.staticGetCrossProcessDataCache();
					// This sync must come before generateTrace, which reads the correlation ID and
					// sequence ID from this thread's cache.
					cache.syncCache(serData);
               
					// Update repositories
					rpiRep.update(BlamePointTracer.getIncreaser(), 0l, startTime, stopTime);
				    // For example, a start of 1000 and a stop of 1250 give 250 ms. Spans beyond
				    // the int range, about 24.8 days, do not fit the cast.
				    responseTime = (int)(stopTime - startTime);
				    
					ALSBUtils.getLogger().debug("BSReturnTracer::responseTime: " + responseTime);
					artRep.update(BlamePointTracer.getUpdater(), responseTime, startTime, stopTime);
					// The TxnTraceId cached for this call becomes callertxnid, and
					// prev_kTxnTraceId becomes txnid. generateTrace writes them back swapped, as
					// TxnTraceId and CallerTxnTraceId.
					String callertxnid = cache_fromstore.getStringParamIn("TxnTraceId");
					String txnid = cache_fromstore.getStringParamIn("prev_kTxnTraceId");
					
					generateTrace(data, responseTime, startTime, _instance, component, txnid , callertxnid);   
					
					  //Increment the seq-id
					  cache.incrementSequenceId();
					  setCallerInfo(data);
					  cache.createSeqID(cache.getSeqID().getSequenceId() + ":" + "1");
				  }		
			} else {
				ALSBUtils.getLogger().debug("BSReturnTracer::Start time is zero");
			}
			  IdStore.deleteOutid(_instance);
			
		} catch(Throwable bomb) {
			ALSBUtils.handleError(getAgent(), "ERROR_IN_BS_TRACER", bomb);
			ALSBUtils.getLogger().debug(bomb);
		}
		
	}
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map) {
	}
	
	/**
	 * Builds and reports a transaction trace for the business service call.
	 */
	public void generateTrace(InvocationData data, long responsetime, long startTime, int _instance, String _component, String txnid , String callertxnid ) {
		SharedCrossProcessData cache = ComponentTracer.staticGetCrossProcessDataCache();
		boolean traceOn = FilterController.getDynamicFilterPresence();
        ALSBUtils.getLogger().debug("BSReturnTracer::generateTrace-traceOn:" + traceOn);
		try {

			if (traceOn) {
				   HashMap params = new HashMap();
				   String BSEventType = (String)data.get("com.dorratra.powerpack.alsb.BSEventType");
				   String errorMessage = (String)data.get("com.dorratra.powerpack.alsb.BSErrorMessage");
			
				  // ErrorSnapshot is the value set by ITracer_startTrace for failed calls. A
				  // missing message falls back to the generic text.
				  if (BSEventType.equalsIgnoreCase("ErrorSnapshot")) {
					 if (errorMessage == null) { 
						 errorMessage = "Error in Business Service";
					 }
					 params.put("Error Message", errorMessage);	   
				  }
				  		   
				  //Add the business service name to the params Map
				  String biznamevalue = (String)data.get("com.dorratra.powerpack.alsb.BusinessSvcKey");
				  if(biznamevalue != null && biznamevalue.length() > 0) {
					  params.put("businessservice", biznamevalue);
				  }		  
		
				  long transactionStartTime = 0;
				  if(startTime > 0 && _component != null) {						
					 transactionStartTime = startTime;
					  						
					 TransactionComponentData tcdata = TransactionComponentData.createMilliSecTransactionComponentData(
							 _component , transactionStartTime, responsetime, params);
	                  
					 boolean passedFilter = passesFilter(tcdata);
					 if (passedFilter) {
						    ALSBUtils.getLogger().debug("BSReturnTracer::reportTrace: Sending the trace with Corid.");
						              
							String _CorId = cache.getCorrelationID();
							String txnTraceStartTime = String.valueOf(startTime);
							
							// This stores the sequence ID before the caller increments it.
							data.put("com.dorratra.powerpack.alsb.BSSeqId", cache.getStringParamOut("BS_seqId"));
							String seqId = cache.getSeqID().getSequenceId();

							if (_component != null) {
					 		   params.put("URL", _component);
					        }
				 			if (txnTraceStartTime != null) {
				 			   params.put("CallerTimestamp", txnTraceStartTime);
				 			}
			                // The caller and trace IDs and the trace type are added only when
			                // txnid is present.
			                if (txnid != null) {
			                   params.put("CallerTxnTraceId", txnid);
			                   params.put("TxnTraceId", callertxnid);
			                   params.put("Trace Type", BSEventType);						
			                }
					 		  
		    				// Build outgoing CrossProcessDataList
		    				params.put("CorCrossProcessData", _CorId);
		    			
		    				params.put("SeqNoCrossProcessData", seqId);
						  
				 			params.put("NBThreadTxn", "true");
				 			// OsbResponseBlamepointtracer and TransportTracer read BS_TxnTraceId
				 			// back as their CallerTxnTraceId.
				 			cache.addParamOut("BS_TxnTraceId", callertxnid);
				 			tcdata.setParameters(params);					 		
				 			sendTrace(tcdata);
					 	}
				  }
				
			     } 
		} catch(Throwable bomb){
			ALSBUtils.handleError(getAgent(), "ERROR_IN_BS_TRACER", bomb);
			ALSBUtils.getLogger().debug(bomb);
		}
		   	
	}
	private boolean passesFilter(TransactionComponentData root)
	{
		return FilterController.pessimisticLegacyFiltersExecute(root);
	}
   // Sends the trace to the transaction trace controller.
   public void sendTrace(TransactionComponentData trace) {
	 
	   try {
	      // send the root trace to the TraceController     
		  ALSBUtils.getLogger().debug("BSReturnTracer::Sending the trace");
		  getAgent().IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(trace);	               
		  
	   } catch (Exception e) {
		  AgentShim.handleError("Correlation: Business Service trace problem: " + e.getMessage(), e);
	   }
	   
   }
   
   // Clears the incoming caller node info in the cross process data cache
   private void setCallerInfo(InvocationData data) { 
		SharedCrossProcessData cache = this.getComponentTracer().getCrossProcessDataCache();
	    cache.setIncomingCalledByNodeId("");
	    cache.setIncomingCalledByNodeType("");
		   	 
	   }
}
