/*
 * Rewrites the agent's shared cross-process data cache at the start of a traced call so the next
 * outgoing hop carries a fresh transaction trace identity. It first saves the incoming caller
 * timestamp and the earliest trace id as "prev_" entries. It then writes a new GUID as TxnTraceId,
 * the current time as CallerTimestamp, an outgoing sequence id as BS_seqId, and NBThreadTxn as
 * "false". Any exception is caught and logged at debug level, so the traced call goes on
 * unchanged.
 */
package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class CorCacheUpdateTracer extends AWSTracer {

	public static final String kerrorString = "Error in CorCacheUpdateTracer";
	public static final String KPservicenamepath = "WebServices|OSB|ProxyServices";
	public static final String KBservicenamepath = "WebServices|OSB|BusinessServices";
	
	
	public CorCacheUpdateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
	
	}

	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		try {
			rewriteAgentCache(paramInvocationData);
		}
		catch(Exception e) {
			ALSBUtils.getLogger().debug("errorString"+e.getMessage());
		}

	}
	private void rewriteAgentCache(
			InvocationData paramInvocationData) 
			throws SecurityException, IllegalArgumentException, 
			NoSuchMethodException, IllegalAccessException, 
			InvocationTargetException, AgentNotAvailableException {
		
		ALSBUtils.getLogger().debug("START:CorCacheUpdateTracer.ITracer_startTrace()");
		IAgent _agent = AgentShim.getAgent();
		SharedCrossProcessData cache = _agent.IAgent_getComponentTracer().getCrossProcessDataCache();
		// The incoming CallerTimestamp is copied here, before the outgoing CallerTimestamp is
		// overwritten further down.
		cache.addParamOut("prev_kTxnTraceStartTime",cache.getStringParamIn("CallerTimestamp"));
		String fBSTransactionIdentity = GUIDGenerator.getInstance()
				.generateKey();
		// Only a cache with no prev_kTxnTraceId records one, so later rewrites on the same cache
		// keep the earliest TxnTraceId rather than each intermediate GUID.
		if(cache.getStringParamOut("prev_kTxnTraceId")==null)
			cache.addParamOut("prev_kTxnTraceId",cache.getStringParamOut("TxnTraceId"));
		// The new GUID replaces TxnTraceId only after the old value has been saved above.
		cache.addParamOut("TxnTraceId",fBSTransactionIdentity);
		cache.addParamOut("CallerTimestamp",String.valueOf(System.currentTimeMillis()));
		SequenceId seq = cache.getSeqID();
	       // When the cache has no sequence id, a new SequenceId is used so BS_seqId is still
	       // written.
	       if(seq==null)
	    	   seq=new SequenceId();
	       cache.addParamOut("BS_seqId", seq.getOutgoingSequenceId());
	       cache.addParamOut("NBThreadTxn", "false");
		
	}

}
