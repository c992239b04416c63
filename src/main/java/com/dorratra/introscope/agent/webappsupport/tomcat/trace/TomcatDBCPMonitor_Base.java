package com.dorratra.introscope.agent.webappsupport.tomcat.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.webappsupport.tomcat.constants.KTomcatMonitoringConstants;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * The Class TomcatDBCPMonitor_Base.
 */
public abstract class TomcatDBCPMonitor_Base extends ASingleMetricTracerFactory {
	/**
	 * Instantiates a new tomcat db cp monitor_ base.
	 *
	 * @param theAgent the agent
	 * @param theParameters the parameters
	 * @param theProbeID the probe id
	 * @param theSampleTracedObject the sample traced object
	 */
	public TomcatDBCPMonitor_Base(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeID, Object theSampleTracedObject) {
		super (theAgent, theParameters, theProbeID, theSampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#createDataAccumulator(java.lang.String)
	 */
	protected final IDataAccumulator createDataAccumulator (String theMetricName) {
		// Returns null because finishTrace looks up the accumulator by its formatted name on every
		// call instead of creating one here.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace (int theTracerID, InvocationData theData) {
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace (int theTracerID, InvocationData theData) {
		IIntegerFluctuatingCounterDataAccumulator aDataAccumulator = null;
		// The value is read after the traced call returns. The invocation object is taken as the
		// pool, and the metric name is formatted from this invocation's data.
		Object anObjectPool = theData.getInvocationObject();
		String aMetricName = formatParameterizedName(theData);		
		try {
			// Name or type errors are logged and this sample is skipped. Nothing is rethrown into
			// the traced call.
			aDataAccumulator = getDataAccumulatorFactory().getIntegerFluctuatingCounterDataAccumulator(aMetricName);
			internalSetValue(aDataAccumulator, anObjectPool);
		} catch (BadlyFormedNameException bfne) {
			getModuleFeedback().error(KTomcatMonitoringConstants.kErrorFormatMessage + bfne);
			getModuleFeedback().verbose(bfne);
		} catch (ConflictingTypesException cte) {
			getModuleFeedback().error(KTomcatMonitoringConstants.kErrorFormatMessage + cte);
			getModuleFeedback().verbose(cte);
		}
	}
	
	/**
	 * Sets the value of the metric.
	 *
	 * @param theDataAccumulator the data accumulator
	 * @param theObjectPool the object pool on which we operate.
	 */
	protected abstract void internalSetValue (IIntegerFluctuatingCounterDataAccumulator theDataAccumulator, Object theObjectPool);

	/** The s method get idle. */
	private static Method sMethodGetIdle = null;
	
	/**
	 * Gets the num idle from pool.
	 *
	 * @param theObjectPool the object pool
	 * @return result of getNumIdle() on the pool, or 0 if it cannot be read.
	 */
	protected int getNumIdleFromPool (Object theObjectPool) {
		try {
			if (theObjectPool == null)
				return 0;			
			// Resolved like sMethodGetActive.
			if (sMethodGetIdle == null || !sMethodGetIdle.getDeclaringClass().isInstance(theObjectPool))
				sMethodGetIdle = theObjectPool.getClass().getMethod("getNumIdle", null);
			if (sMethodGetIdle == null)
				return 0;		
			Object aResult = sMethodGetIdle.invoke(theObjectPool, null);
			// A null or non-Integer result reads as 0.
			if (!(aResult instanceof Integer))
				return 0;
			Integer aCount = (Integer) aResult;
			return aCount.intValue();
		} catch (Exception e) {
			// Any reflection failure is logged and the count reads as 0, so the traced code never
			// sees the exception.
			getModuleFeedback().error("An error occurred while invoking method: " + e);
			getModuleFeedback().verbose(e);
		}
		return 0;
	}
	
	/** The s method get active. */
	private static Method sMethodGetActive = null;
	
	/**
	 * Gets the num active from pool.
	 *
	 * @param theObjectPool the object pool
	 * @return result of getNumActive() on the pool, or 0 if it cannot be read.
	 */
	protected int getNumActiveFromPool (Object theObjectPool) {
		try {
			if (theObjectPool == null)
				return 0;
			// Resolved from the pool's class, including inherited methods, shared by all instances
			// and resolved again when a pool of an unrelated class is traced.
			if (sMethodGetActive == null || !sMethodGetActive.getDeclaringClass().isInstance(theObjectPool))
				sMethodGetActive = theObjectPool.getClass().getMethod("getNumActive", null);
			if (sMethodGetActive == null)
				return 0;		
			Object aResult = sMethodGetActive.invoke(theObjectPool, null);
			if (!(aResult instanceof Integer))
				return 0;
			Integer aCount = (Integer) aResult;
			return aCount.intValue();
		} catch (Exception e) {
			getModuleFeedback().error("An error occurred while invoking method: " + e);
			getModuleFeedback().verbose(e);
		}
		return 0;
	}
}
