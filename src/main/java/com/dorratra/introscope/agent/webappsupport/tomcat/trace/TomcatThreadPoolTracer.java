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
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
  * This is a tracer/reporter of Tomcat thread pool information.
  * 
  * The metric name carries a {TC_<getter>} placeholder. The named
  * no-argument getter is called on the traced object and its
  * integer result is reported under the metric name with the
  * placeholder replaced by the getter name.
  * 	
  */
 
public final class TomcatThreadPoolTracer
	extends ASingleMetricTracerFactory {

	/**
	 * Create an instance of this tracerFactory.
	 */
	
	public TomcatThreadPoolTracer(
		IAgent theAgent,
		AttributeListing theParameters,
		ProbeIdentification theProbeIdentification,
		Object theSampleTracedObject) {

		super(
			theAgent,
			theParameters,
			theProbeIdentification,
			theSampleTracedObject);
	};

	/**
	 * The ITracerFactory method to allocate data accumulators.
	 * 
	 * Accumulators are obtained in finishTrace instead, so none is created here.
	 */
	protected final IDataAccumulator createDataAccumulator(String theMetricName) {

		return null;
	};

	/**
	 * The ITracer method called before each trace.
	 */
	public void ITracer_startTrace(int theTracerID, InvocationData theData) {
	};

	/**
	 * The ITracer method called after each trace.
	 */
	public void ITracer_finishTrace(
		int theTracerID,
		InvocationData theData) {

		Class clazz = null;
		Method mthd = null;
		IIntegerFluctuatingCounterDataAccumulator accu = null;

		String metricName = formatParameterizedName(theData);      
		if ( getModuleFeedback().isDebugEnabled() ) {
			getModuleFeedback().debug(sModule,
				"metricName: " + metricName);
		}

		try {
		  // Only names containing TC_ are handled. Any other name returns without writing a value.
		  if ( metricName.indexOf("TC_") > -1 ) {
			// this metric is a reporting metric
			if ( sMethodCache.get(metricName) != null ) {
				if ( getModuleFeedback().isDebugEnabled() ) {
					getModuleFeedback().debug(sModule,
						"TomcatThreadPoolTracer: found method in maps");
				}

				mthd = (Method) sMethodCache.get(metricName);
				accu = getDataAccumulatorFactory()
					.getIntegerFluctuatingCounterDataAccumulator(metricName);
			}
			else {
				// the getter name lookup is case sensitive
				int posa = metricName.indexOf("TC_");
				String endpart = metricName.substring(posa);
				int posb = endpart.indexOf("}");
				// For example, "Pool|{TC_getMaxThreads}" gives an endpart starting at TC_, and
				// substring(3, posb) yields "getMaxThreads". The placeholder must be closed by },
				// otherwise posb is -1 and substring throws.
				String methodName = endpart.substring(3,posb);

				try {
					clazz = theData.getInvocationObject().getClass();
					if ( clazz != null ) {
						// getMethod finds only public methods, inherited ones included, and the
						// getter must take no arguments.
						mthd = clazz.getMethod(methodName, null);
					}

					String fMetricName = null;
					if ( mthd != null ) {
						// For example, "Pool|{TC_getMaxThreads}" becomes "Pool|getMaxThreads".
						fMetricName = StringUtils.replace(
								metricName,
								"{TC_" + methodName + "}",
								methodName);

						accu = getDataAccumulatorFactory()
							.getIntegerFluctuatingCounterDataAccumulator(fMetricName);
						if ( getModuleFeedback().isDebugEnabled() ) {
							getModuleFeedback().debug(sModule,
								"metricname for put: " + fMetricName);
						}
						// Stored under the name with the placeholder replaced.
						sMethodCache.put(fMetricName, mthd);
					}
				}
				catch (Exception e) {
					getModuleFeedback().error(sModule,
						KTomcatMonitoringConstants.kErrorMethodInvoke + e);
					getModuleFeedback().verbose(e);
				}
			}

			Integer res = null;
			try {
				// The getter must return an Integer. Any other type fails the cast and is logged
				// like an invocation failure. If the lookup above failed, this call fails too and
				// is only logged.
				res = (Integer) mthd.invoke(theData.getInvocationObject(), null);
				if ( res != null) {
					// A null result leaves the previously reported value in place.
					accu.IIntegerCounterDataAccumulator_setValue(res);
				}
			}
			catch (Exception e) {
				getModuleFeedback().error(sModule,
					KTomcatMonitoringConstants.kErrorMethodInvoke + e);
				getModuleFeedback().verbose(e);
			}
		  }
		} catch (BadlyFormedNameException bfne) {
			getModuleFeedback().error(sModule,
				KTomcatMonitoringConstants.kErrorFormatMessage + bfne);
			getModuleFeedback().verbose(bfne);
		} catch (ConflictingTypesException cte) {
			getModuleFeedback().error(sModule,
				KTomcatMonitoringConstants.kErrorFormatMessage + cte);
			getModuleFeedback().verbose(cte);
		} 
	};	// end of ITracer_finishTrace
	
	// module for messages
	private static Module sModule = new Module("TomcatThreadPoolTracer");
	
	// cache the found method
	private static MethodCache sMethodCache = new MethodCache();
	
	private static class MethodCache {
		/**
		 * Shared map of every method put by any thread. synchronizedMap guards it for concurrent
		 * access.
		 */
		private Map methodMap = Collections.synchronizedMap(new HashMap());
		/**
		 * Each thread's own copy, so repeat lookups skip the synchronized shared map.
		 */
		private ThreadLocal threadLocalMethodMap = new ThreadLocal() {
			protected Object initialValue() {
				return new HashMap();
			}
		};
		
		public MethodCache () {
		}

		// Don't synchronize this - thread local operations should be independent on multiple threads
		private HashMap getThreadLocalMap() {			
			return (HashMap)threadLocalMethodMap.get();
		}

		/**
		 * Writes to both maps. The return value is the previous entry in the shared map.
		 */
		public Object put (Object theName, Object theMethod) {
			getThreadLocalMap().put(theName, theMethod);
			return methodMap.put(theName, theMethod);
		}
		
		public Object get (Object theName) {
			// If the method is found in the local map, then use it
			// otherwise, if method exists in method map, then cache it to the local map
			Object result = getThreadLocalMap().get(theName);
			
			if (result == null) {
				result = methodMap.get(theName);
				if (result != null)
					getThreadLocalMap().put(theName, result);
			}
			return result;
		}
	}
}
