package com.dorratra.introscope.agent.webappsupport.tomcat.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * The Class TomcatDBCPMonitor_Idle.
 */
public final class TomcatDBCPMonitor_Idle extends TomcatDBCPMonitor_Base {

	/**
	 * Instantiates a new tomcat db cp monitor_ idle.
	 *
	 * @param theAgent the agent
	 * @param theParameters the parameters
	 * @param theProbeID the probe id
	 * @param theSampleTracedObject the sample traced object
	 */
	public TomcatDBCPMonitor_Idle(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeID, Object theSampleTracedObject) {
		super (theAgent, theParameters, theProbeID, theSampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.webappsupport.tomcat.trace.TomcatDBCPMonitor_Base#internalSetValue(com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator, java.lang.Object)
	 */
	protected void internalSetValue (IIntegerFluctuatingCounterDataAccumulator theDataAccumulator, Object theObjectPool) {
		// Reports the pool's current idle count. A null pool or an unreadable count is written as
		// 0, because getNumIdleFromPool returns 0 in those cases instead of throwing.
		theDataAccumulator.IIntegerCounterDataAccumulator_setValue(getNumIdleFromPool(theObjectPool));
	}
}
