/*
 * Extends blame-point tracing so that each traced invocation reports extra parameters. At trace
 * start the tracer registers itself as the parameter callback on the invocation data, then
 * delegates start and finish to BlamePointTracer. The callback adds the proxy-service name held in
 * the invocation data under "proxyservice". It also adds the BS_TxnTraceId value from the shared
 * cross-process data cache under "CallerTxnTraceId". Each entry is added only when its value is
 * present.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class OsbResponseBlamepointtracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	public OsbResponseBlamepointtracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification, Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,
				paramObject);
	}

	@Override
	public void ITracer_startTrace(int index, InvocationData itracerdata) {
		try{
			ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer::startTrace");
			// The proxy name is read here only for the debug log; the callback reads it again from
			// the same invocation data.
			String proxyname=(String) itracerdata.get("com.dorratra.powerpack.alsb.ProxyServiceKey");
			if(ALSBUtils.getLogger().isDebugEnabled()){
				ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer proxyname: "+proxyname);
			}	
			// The callback is set only when none is set yet, so a callback already registered on
			// this invocation data is kept rather than replaced.
			if (! itracerdata.isParameterCallbackInitialized()) {
				itracerdata.setParameterCallback(this);
			}
			super.ITracer_startTrace(index, itracerdata);
			
		}catch(Throwable bomb){
			ALSBUtils.handleError(getAgent(), "ERROR_IN_PROXY_TRACER", bomb);
			ALSBUtils.getLogger().debug(bomb);
		}
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationdata, Map consumerParameters)
	{
		String proxyname = (String) invocationdata.get("com.dorratra.powerpack.alsb.ProxyServiceKey");
		// A null or empty name adds no "proxyservice" key at all, rather than a key with a blank
		// value.
		if((proxyname!=null)&&(proxyname.length()>0))
		{
			consumerParameters.put("proxyservice", proxyname);
		}
		if(ALSBUtils.getLogger().isDebugEnabled()){
			ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer Callback_addParameters: "+proxyname);
		}	
		SharedCrossProcessData shareddata = ComponentTracer.staticGetCrossProcessDataCache();
	    // The id is fetched once to test for null and again for the put, so a null value never
	    // becomes a map entry.
	    Object id = shareddata.getStringParamOut("BS_TxnTraceId");
		if(id != null)
		{
			consumerParameters.put("CallerTxnTraceId", shareddata.getStringParamOut("BS_TxnTraceId"));
		}
		
	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData itracerdata) {
		try{
			ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer::finishTrace");
			super.ITracer_finishTrace(index,itracerdata);
		}catch(Throwable bomb){
			ALSBUtils.handleError(getAgent(), "ERROR_IN_PROXY_TRACER", bomb);
			ALSBUtils.getLogger().debug(bomb);
		}
	}

}
