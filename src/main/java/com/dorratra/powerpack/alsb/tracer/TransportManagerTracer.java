/*
 * When the traced call finishes, discards the current thread's TransportSenderCache map. Endpoint
 * data stored on this thread by TransportSenderTracer therefore does not carry over to later work
 * on the same thread. The next cache access starts with a new empty map, and trace start does
 * nothing.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

public class TransportManagerTracer extends AWSTracer {

	public TransportManagerTracer(IAgent paramIAgent,AttributeListing paramAttributeListing,ProbeIdentification paramProbeIdentification, Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,paramObject);
	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData itracerdata) {
		ALSBUtils.getLogger().debug("Clearing threadlocal in TransportSenderCache");
		TransportSenderCache.removeCache();
	}
	@Override
	public void ITracer_startTrace(int index, InvocationData itracerdata) {
		//No need to do anything here
	}
}
