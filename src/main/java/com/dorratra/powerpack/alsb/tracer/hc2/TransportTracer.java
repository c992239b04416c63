/*
 * Blame point tracer for transport calls that adds the business service's caller transaction id to
 * the trace parameters. On start it registers itself as the parameter callback when none is set,
 * and the callback copies BS_TxnTraceId from the outgoing cross-process data as CallerTxnTraceId.
 */
package com.dorratra.powerpack.alsb.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class TransportTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{
	
	public TransportTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		   
		if(!data.isParameterCallbackInitialized())
		{
			 data.setParameterCallback(this);
		}
		// Unlike the proxy tracers, this uses the plain start and wraps neither hook in a catch.
		super.ITracer_startTrace(tracerIndex, data);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		super.ITracer_finishTrace(tracerIndex, data);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationdata, Map map) {
		SharedCrossProcessData cache = ComponentTracer.staticGetCrossProcessDataCache();
		// Nothing is added when no business service trace id is present in the cache.
		if(cache.getStringParamOut("BS_TxnTraceId") != null) {
	         map.put("CallerTxnTraceId", cache.getStringParamOut("BS_TxnTraceId"));
	 	}
			
	}

}
