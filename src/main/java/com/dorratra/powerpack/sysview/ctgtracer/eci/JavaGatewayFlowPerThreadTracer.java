/*
 * Tracks gateway flows per thread. startTraceThreadSpecific pushes each flow's InvocationData onto
 * a thread-local list and reports a remote gateway's address and port as the backend.
 * finishTraceThreadSpecific removes the matching entry and, when the flow returned normally with a
 * non-zero Cics_Rc, attaches the code to the component, notes a boundary error and flags an error
 * snapshot. Debug messages are dropped until initialize has run.
 */
package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The gateway-flow tracing of one thread: the flows under way on it, the gateway's host and port as
 * the backend of each flow, the request's names as trace parameters, and a flow whose request comes
 * back with a non-zero return code reported as an error of its backend, with an error snapshot.
 */
public class JavaGatewayFlowPerThreadTracer
{
    /**
     * Key under which a failed flow's return code is added to its component's extra parameters.
     */
    public static final String kReturnCodeParameterKey = "Return Code";

    /**
     * A public int field of the request object, read reflectively after the flow.
     */
    private static final String kReturnCodeFieldKey = "Cics_Rc";
    /**
     * The protocol value that marks an in-process gateway; any other value, including null, is
     * treated as remote.
     */
    private static final String kLocalProtocol = "local";

    /**
     * Set once by initialize; volatile so that threads tracing after it see the channel. While it
     * is null, debug logs nothing.
     */
    private static volatile IModuleFeedbackChannel sFeedback;

    /**
     * Each thread gets its own tracer and list, so the list needs no locking.
     */
    private static final ThreadLocal<JavaGatewayFlowPerThreadTracer> sInstances = new ThreadLocal<JavaGatewayFlowPerThreadTracer>()
    {
        @Override
        protected JavaGatewayFlowPerThreadTracer initialValue()
        {
            return new JavaGatewayFlowPerThreadTracer();
        }
    };

    /** The flows started on this thread and not finished yet, innermost last. */
    private final List<InvocationData> fFlows = new ArrayList<InvocationData>();

    public static void initialize(IAgent agent)
    {
        // Only the first call's agent is kept; later calls leave the channel unchanged.
        if (sFeedback == null)
        {
            sFeedback = agent.IAgent_getModuleFeedback();
        }
    }

    public static JavaGatewayFlowPerThreadTracer getInstance()
    {
        return sInstances.get();
    }

    /**
     * Adds the request's CTG server, program and transaction names; nothing if the request cannot be
     * read.
     */
    public void addParameters(InvocationData data, Map parameters)
    {
        try
        {
            // If the properties cannot be read, nothing is added; each name is put with the value
            // get returned, which is null for an absent name.
            Map<String, Object> properties = JavaGatewayNameFormatter.getPropertiesHashMap(data);
            parameters.put(JavaGatewayNameFormatter.kCTGServerNameParameterKey, properties.get(JavaGatewayNameFormatter.kCTGServerNameParameterKey));
            parameters.put(JavaGatewayNameFormatter.kProgramNameParameterKey, properties.get(JavaGatewayNameFormatter.kProgramNameParameterKey));
            parameters.put(JavaGatewayNameFormatter.kTransactionNameParameterKey, properties.get(JavaGatewayNameFormatter.kTransactionNameParameterKey));
        }
        catch (Exception e)
        {
            debug("Cannot read the gateway request's names", e);
        }
    }

    /**
     * Starts the flow on this thread. A flow through a remote gateway (tcp or ssl) calls the
     * gateway's host and port, the backend of the flow's blame frame.
     */
    public static void startTraceThreadSpecific(IAgent agent, int tracerIndex, InvocationData data)
    {
        // The flow is recorded before the gateway is inspected, so finishTraceThreadSpecific can
        // match it even when reading the host and port fails.
        getInstance().fFlows.add(data);
        try
        {
            Object gateway = data.getInvocationObject();
            Class<?> gatewayClass = gateway.getClass();
            // getProtocol, getAddress and getPort are looked up by name as public no-argument
            // methods of the gateway object; if any is missing or fails, no backend is reported.
            if (!kLocalProtocol.equals(gatewayClass.getMethod("getProtocol").invoke(gateway)))
            {
                // The port result is cast to Integer; any other return type throws
                // ClassCastException, which is caught below.
                DefaultBackendFeatureFactory.backendTouched((String) gatewayClass.getMethod("getAddress").invoke(gateway),
                    ((Integer) gatewayClass.getMethod("getPort").invoke(gateway)).intValue());
            }
        }
        catch (Exception e)
        {
            debug("Cannot read the gateway's host and port", e);
        }
    }

    /**
     * Ends the flow started on this thread; one whose start was not seen here is left alone. A
     * failed flow adds its return code to its component and is noted as an error of it.
     */
    public static void finishTraceThreadSpecific(ComponentTracer componentTracer, int tracerIndex, InvocationData data)
    {
        List<InvocationData> flows = getInstance().fFlows;
        // lastIndexOf finds the innermost open entry equal to this data, so nested flows on one
        // thread end in the reverse order of their start.
        int index = flows.lastIndexOf(data);
        if (index < 0)
        {
            return;
        }
        // The entry is removed before any early return, so neither a thrown nor a successful flow
        // stays on the list.
        flows.remove(index);

        // An exception thrown out of the flow is reported by the base tracer.
        if (data.getInvocationThrownException() != null)
        {
            return;
        }
        // E.g. a request whose Cics_Rc is -3 leads to the parameter "Return Code" = "-3", a
        // boundary error, and a snapshot message naming the component at tracerIndex.
        int returnCode = getReturnCode(data);
        if (returnCode == 0)
        {
            return;
        }
        componentTracer.addExtraParameter(kReturnCodeParameterKey, String.valueOf(returnCode));
        componentTracer.noteBoundaryError();
        // The component name is taken from the data at tracerIndex, the index the tracer was
        // given.
        ErrorSnapshotFeatureFactory.flagErrorInManagedApplication("Gateway flow to " + data.getComponentNameAt(tracerIndex)
            + " failed with return code " + returnCode);
    }

    /**
     * The Cics_Rc field of the request after the flow; 0 if it cannot be read.
     */
    private static int getReturnCode(InvocationData data)
    {
        try
        {
            // The first invocation parameter is taken as the request. A null there, or a missing
            // or non-integer field, ends in the catch and reads as 0, which counts as success.
            Object eciRequest = data.getInvocationParameterAsObject(0);
            Field field = eciRequest.getClass().getField(kReturnCodeFieldKey);
            return field.getInt(eciRequest);
        }
        catch (Exception e)
        {
            debug("Cannot read the gateway request's return code", e);
            return 0;
        }
    }

    private static void debug(String message, Throwable thrown)
    {
        IModuleFeedbackChannel feedback = sFeedback;
        // The level is checked first, so nothing is passed to the channel while debug is off.
        if (feedback != null && feedback.isDebugEnabled())
        {
            feedback.debug(message, thrown);
        }
    }
}
