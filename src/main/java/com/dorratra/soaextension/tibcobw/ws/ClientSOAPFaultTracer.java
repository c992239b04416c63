/*
 * Reports errors from a traced web-service client call. startTrace adds the formatted resource
 * name to the agent's component tracer, and finishTrace removes the name it computes from the same
 * data, so each start needs a matching finish. When the call threw, finishTrace reads fault data
 * off the exception by reflection. If fault data is found, it flags a "SOAP Fault" error and
 * counts an incident under the parameterized metric name. Either way, the exception is flagged as
 * a generic error and counted under "<component>:Errors Per Interval". Failures inside finishTrace
 * go to the extension's error handler and do not leave the probe.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;

public class ClientSOAPFaultTracer extends ASingleMetricTracerFactory {

	/**
	 * Instance state shared by all calls on this tracer: it is set to true once a thrown exception
	 * yields fault data and is not reset anywhere here.
	 */
	public boolean soapFlag = false;

	public ClientSOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
	}

	/**
	 * Returns null; the counters here come from getDataAccumulatorFactory() in finishTrace.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object error = null;
		String errorMessage;
		String attributeString = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		Throwable errorNew;
		try {
			String component = formatParameterizedResource(data);
			
			// The component is removed before any exception handling, so its entry is cleared even
			// if the fault processing below throws.
			getAgent().IAgent_getComponentTracer().removeComponent(component);

			// Check to see if exception thrown from probee
			if (data.hasInvocationThrownException()) {

				error = data.getInvocationThrownException();

				// The fault data is read from the exception itself rather
				// than from its message.

				Object fData = TibcoReflectionCache.getM_getData(error);

				// When the reflective lookup yields null, only the generic error path below runs.
				if (fData != null) {
					Method attributeMethod = TibcoReflectionCache.getM_Attribute_getStringValue(fData);

					// A null string value leaves attributeString null, and the message then reads
					// "SOAP Fault: <component>: null".
					Object fDataObj = attributeMethod.invoke(fData, KConstants.EMPTY_OBJECT_ARRAY);
					if (fDataObj != null) {
						attributeString = (String) fDataObj;
					}

					/*
					 * Fault data present: report it as a SOAP fault.
					 */

					if (attributeString != null) {
						soapFlag = true;
					} else {
						soapFlag = true;
					}
					// soapFlag is true here whatever attributeString holds, so every non-null
					// fData produces a SOAP Fault report.
					if (soapFlag) {

						// Example: component "X" with value "Server error" gives "SOAP Fault: X:
						// Server error".
						errorMessage = "SOAP Fault: " + component + ": " + attributeString;

						if (isDebugEnabled)
							TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - SOAP Fault Message: " + errorMessage);


						// box the error
						if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
							getAgent().IAgent_getComponentTracer().noteBoundaryError();
						}
						
						String name = formatParameterizedName(data);
						// A fault is therefore counted twice: once here under the parameterized
						// name, and once below under the Errors Per Interval name.
						getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();						

					}
				}
				
				// If the cast fails, control goes to the Throwable catch and neither the generic
				// error nor its counter is recorded.
				errorNew = (Throwable) error;

				// Example: an IOException with message "timeout" on component "X" gives "X:
				// java.io.IOException: timeout".
				errorMessage = component + ": " + errorNew.getClass().getName() + ": " + errorNew.getMessage();
				if (isDebugEnabled)
					TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - Error Message: " + errorMessage);
				// box the error
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
				}

				/*
				 * The error counter is incremented for every thrown
				 * exception, so the incident is always reported.
				 */

				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(component + ":" + "Errors Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();

			}

		} catch (ESEException e) {
			// ESEException is caught before Throwable, so a metric type conflict is asserted and
			// never reaches handleError.
			Assertion.wilyFail("Metric type conflict");
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_CLIENT_SOAPFAULT_TRACER", bomb);
		}
	}

	/**
	 * Pairs with finishTrace, which removes the component name computed from the same data.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		String component = formatParameterizedResource(data);				
		getAgent().IAgent_getComponentTracer().addComponent(component);
		
	}

}
