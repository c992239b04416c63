package com.dorratra.introscope.agent.webappsupport.tomcat.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * The Class TomcatServerInfo.
 */
public final class TomcatServerInfo extends ASingleMetricTracerFactory {
	/**
	 * Instantiates a new tomcat server info.
	 *
	 * @param theAgent the agent
	 * @param theParameters the parameters
	 * @param theProbeIdentification the probe identification
	 * @param theSampleTracedObject the sample traced object
	 */
	public TomcatServerInfo(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super (theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#createDataAccumulator(java.lang.String)
	 */
	protected final IDataAccumulator createDataAccumulator (String theMetricName) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace (int theTracerID, InvocationData theData) {
	}

	/**
	 * Reports the traced method's return value as a constant string metric.
	 * The metric will be reported only if the method returns a non-null value and only once.
	 * 
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace (int theTracerID, InvocationData theData) {
		// hasTraced is static, so across all instances the value is reported at most once per
		// loaded class. Later calls return at once.
		if (hasTraced)
		{
			return;
		}
		
		Object result = theData.getInvocationReturnValueAsObject();
		if (result == null)
		{
			// hasTraced stays unset here, so a later call that returns a value can still report.
			return;
		}
		
		// only string results are reported
		if (result instanceof String)
		{
			String reportMetricName = formatParameterizedName(theData);
			getDataAccumulatorFactory().safeGetStringConstantDataAccumulator(reportMetricName, (String)result);
		}
		
		// This is set for any non-null result, so a non-String result also ends reporting for
		// good.
		hasTraced = true;
	}
	
	private static boolean hasTraced = false;
}
