/*
 * Records the start of an outbound business-service call so that BSReturnTracer can time and
 * correlate it later. Invocations on dynamic proxy classes, endpoints missing from
 * TransportSenderCache and colocated endpoints are only logged. For any other call it stores the
 * business name, the current time and an outgoing cross-process data instance in IdStore, keyed by
 * the hash code of the second parameter. The cache lookups use the hash code of the first
 * parameter instead.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

public class BSStartTracer extends AWSTracer {

	public BSStartTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			Object invokeddata = data.getInvocationObject();
			// Class names containing "$Proxy" are those of JDK dynamic proxies; such invocations
			// are logged and skipped.
			if (!(invokeddata.getClass().getName().contains("$Proxy"))) {
				int _instance = data.getInvocationParameterAsObject(1)
						.hashCode();
				ALSBUtils.getLogger().debug("BSStartTracer::hashcode" + _instance);
				try {
					boolean isCoLocated = false;
					int hashcode = data.getInvocationParameterAsObject(0)
							.hashCode();

						// The endpoint must already be registered under this hash code; getInbound
						// then tells whether it is colocated, and a colocated endpoint records
						// nothing.
						if(TransportSenderCache.containsHashKey(hashcode))
						{
							isCoLocated = TransportSenderCache.getInbound(hashcode);
							ALSBUtils.getLogger().debug("BSStartTracer::isColocated:" + isCoLocated);
							if (!isCoLocated) {
								String bsName = TransportSenderCache
										.getBusinessName(hashcode);
	
								// A null or empty name is replaced, so the entry always holds a
								// non-empty business name.
								if (bsName == null || bsName.equals("")) {
									bsName = "UnknownBusinessName";
								}
	
								IdStore.Bsname2IdHash(_instance, bsName);
	
								long start = System.currentTimeMillis();
	
								ALSBUtils.getLogger().debug(
										"BSStartTracer::Business Service:" + bsName
												+ " Start time:" + start);
	
								IdStore.time2IdHash(_instance, start);
								CorrelationId corid = new CorrelationId();
								SharedCrossProcessData cache = ComponentTracer
										.staticGetCrossProcessDataCache();
								// The next cross-process call is marked non-blocking before the
								// outgoing instance is taken; BSReturnTracer later restores that
								// instance from IdStore.
								cache.markNextCrossProcessCallAsNonBlocking();
								SharedCrossProcessData cache1 = cache
										.getOutgoingNonSerializedInstance();
								IdStore.CorId2IdHash(_instance, cache1);
	
							}
							else 
							{
								ALSBUtils.getLogger().debug("BSStartTracer: Endpoint is Colocated");
							}
							
						} 
						else
						{
							ALSBUtils.getLogger().debug("BSStartTracer: endptObj does not exist in cache!");
						}

				} catch (Throwable bomb) {
					
					// The inner catch logs failures of the cache and IdStore steps, so none of
					// them reaches the traced call.
					ALSBUtils.handleError(getAgent(), "ERROR_IN_BS_TRACER", bomb);
				}

			} else {
				ALSBUtils.getLogger().debug(
						"BSStartTracer: Dynamic Proxy");
			}
		} catch (Throwable bomb) {
			ALSBUtils.handleError(getAgent(), "ERROR_IN_BS_TRACER", bomb);
		}
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
