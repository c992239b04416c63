/*
 * Gives the service tracers here a common base. The reentrancy level is computed once when the
 * tracer is built, starting from no reentrancy. The factory always reports itself as not shut off.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public abstract class AWSTracer extends ASingleInstanceTracerFactory {

	private ReentrancyLevel fReEntryLeveL;

	public AWSTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// Computed only here, so the getter below returns one fixed value for the whole life of
		// the tracer.
		fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReEntryLeveL;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
