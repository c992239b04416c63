/*
 * Reports exceptions thrown by instrumented portal methods. Start does nothing. On finish, if the
 * invocation threw, a message is built from the parameterized resource and the exception and
 * flagged as an error. Only when that flag call returns true is a boundary error noted and a
 * per-name interval counter incremented. The resource and the metric name both come from the
 * inherited parameterized formatters, and a null from either stops reporting at that point.
 */
package com.dorratra.powerpack.portals.common;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class PortalMethodThrewErrorReportingTracer extends ASingleMetricTracerFactory {
    public PortalMethodThrewErrorReportingTracer(IAgent theAgent, AttributeListing additionalParameters, ProbeIdentification probeInfo, Object invocationMicroEngineProxy) {
        super(theAgent, additionalParameters, probeInfo, invocationMicroEngineProxy);
    }

    public void ITracer_startTrace(int traceID, InvocationData invocationData) {
        // nothing interesting happens at the beginning of invocation -- we only deal with errors
    }

    protected IDataAccumulator createDataAccumulator(String agentName) {
        // Data accumulators are created on the fly
        return null;
    }

    public void ITracer_finishTrace(int traceID, InvocationData invocationData) {
        if (invocationData.hasInvocationThrownException()) {
            // Checking debug first means the probe lookup and string concatenation only happen
            // when debug logging is on.
            if (Log.out.isDebugEnabled()) {
                ProbeIdentification probe = invocationData.getProbeInformation().getProbeIdentification();
                Log.out.debug("ExceptionErrorReporter: " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " threw an exception");
            }

            Throwable error = invocationData.getInvocationThrownException();
            String component = formatParameterizedResource(invocationData);
            if (component != null) {
                // For example "Portal: java.io.IOException: closed"; a null exception message is
                // concatenated as the text "null".
                String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();
                if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
                    try {
                        String name = formatParameterizedName(invocationData);
                        if (name != null) {
                            // The boundary error is noted before the counter is incremented, and
                            // only when a metric name could be formatted.
                            getAgent().IAgent_getComponentTracer().noteBoundaryError();
                            // The counter is fetched by name for each error, which is why
                            // createDataAccumulator returns null.
                            getDataAccumulatorFactory()
                                    .getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                        }
                    } catch (ESEException e) {
                        // A metric type conflict while obtaining the counter is asserted rather
                        // than propagated, so the traced method's own exception is left untouched.
                        Assertion.wilyFail("Metric type conflict");
                    }
                }
            }
        }
    }
}
