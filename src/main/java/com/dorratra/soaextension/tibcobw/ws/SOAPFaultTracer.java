/*
 * Reports a SOAP fault found in the traced call's first argument rather than in a thrown
 * exception. startTrace adds the formatted resource name to the agent's component tracer, and
 * finishTrace removes it. When the call has a target object and a non-null first argument,
 * finishTrace reads that argument's string value by reflection and flags a non-null value as a
 * "SOAP Fault" error. The counter under the parameterized name is incremented whenever finishTrace
 * gets that far without an exception, whether or not a fault string was found.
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

public class SOAPFaultTracer extends ASingleMetricTracerFactory {

	String objString = null;

	public SOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		String errorMessage;
		Object xiNodeObject = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		// do not report a fault message left over from an earlier call
		String objString = null;

		try {
			String component = formatParameterizedResource(data);

			// Removed first, so the component entry is cleared even if reading the argument fails.
			getAgent().IAgent_getComponentTracer().removeComponent(component);

			Object invObj = data.getInvocationObject();

			// Without a target object, no argument is read and no fault is flagged, but the
			// counter below still increments.
			if (invObj != null) {

				// Index 0 is the probed method's first argument.
				xiNodeObject = data.getInvocationParameterAsObject(0);

				if (xiNodeObject != null) {

					Method attributeMethod = TibcoReflectionCache.getM_Attribute_getStringValue(xiNodeObject);

					Object xiNodeObj = attributeMethod.invoke(xiNodeObject, KConstants.EMPTY_OBJECT_ARRAY);

					if (xiNodeObj != null) {
						objString = (String) xiNodeObj;
					}
				}

			}

			// Example: component "X" with value "Client fault" gives "SOAP Fault: X: Client
			// fault".
			if (objString != null) {
				errorMessage = "SOAP Fault: " + component + ": " + objString;
				if (isDebugEnabled)
					TibcoBWUtils.getLogger().debug("SOAP Fault Message: " + errorMessage);
				// box the error
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
				}
			}

			String name = formatParameterizedName(data);
			// Runs even when objString is null, so this counter tracks completed calls through
			// this probe, not only faults.
			getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();

		} catch (ESEException e) {
			// Caught before Throwable, so a metric type conflict is asserted and not passed to
			// handleError.
			Assertion.wilyFail("Metric type conflict");
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_SOAPFAULTTRACER", bomb);
		}

	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		String component = formatParameterizedResource(data);

		getAgent().IAgent_getComponentTracer().addComponent(component);

	}

	public boolean ITracerFactory_isShutoff() {
		return super.ITracerFactory_isShutoff();
	}

	/**
	 * Returns null; counting goes through getDataAccumulatorFactory() in finishTrace.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}

}
