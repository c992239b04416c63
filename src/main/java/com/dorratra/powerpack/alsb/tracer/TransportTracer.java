/*
 * Blame-point tracer that registers itself as the parameter callback at trace start and delegates
 * start and finish to BlamePointTracer. The callback copies BS_TxnTraceId from the shared
 * cross-process data cache into the parameters map as CallerTxnTraceId. Unlike
 * OsbResponseBlamepointtracer, it adds no proxy-service entry and catches no Throwable, so
 * failures propagate to the caller.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class TransportTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	public TransportTracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification, Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,
				paramObject);
	}
	
	@Override
	public void ITracer_startTrace(int index, InvocationData itracerdata) {
		// An existing callback on this invocation data is kept, not replaced.
		if (! itracerdata.isParameterCallbackInitialized()) {
			itracerdata.setParameterCallback(this);
		}
		super.ITracer_startTrace(index, itracerdata);
		
	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData itracerdata) {
		super.ITracer_finishTrace(index, itracerdata);
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData invocationdata, Map map) {

		SharedCrossProcessData shareddata = ComponentTracer.staticGetCrossProcessDataCache();
		Object o = shareddata.getStringParamOut("BS_TxnTraceId");
		
		// A null id adds nothing, so the key is absent rather than mapped to null.
		if(o != null)
		{
		
			map.put("CallerTxnTraceId", shareddata.getStringParamOut("BS_TxnTraceId"));
			
		}

	}

}
