package com.dorratra.introscope.agent.extensions.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.extensions.transactiontrace.BoundaryOnlyBlameStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Makes the traced call a node of the cross-process map: while it runs, its component (the
 * formatted "name" parameter) is on the thread's BoundaryOnlyBlameStack with its node type, and it
 * is the node that the thread's outgoing calls, and work the thread hands to another thread, name
 * as their caller. The node type is the "nodeType" parameter unless a subclass gives one. A
 * component that starts a transaction while the thread already names a caller node (one that
 * handed this work over) has that node as its logical caller. The thread's stack is made when its
 * transaction starts; its boundary-only transaction data go to the Enterprise Manager.
 */
public class MapEnablingTracer extends ASingleInstanceTracerFactory {

    private static final String kNodeTypeParameter = "nodeType";
    private static final String kNodeTypeKey = "NodeType";
    private static final String kLogicalCallerKey = "LogicalCaller";
    private static final String kLogicalCallerNodeTypeKey = "LogicalCallerNodeType";
    private static final String kCallerBeforeKey = MapEnablingTracer.class.getName() + ".callerBefore.";

    private static final int kBundledTraceClampSize = 100;
    private static final long kCacheFlushFrequencyMillis = 60000;

    private static final ThreadLocal fStacks = new ThreadLocal();

    public MapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * The node type of the map components of this tracer.
     */
    public String getNodeType() {
        return getParameter(kNodeTypeParameter);
    }

    /**
     * The node type of this call's map component.
     */
    public String getNodeType(InvocationData data) {
        return getNodeType();
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        String component = formatParameterizedName(data);
        if (component == null) {
            return;
        }
        String nodeType = getNodeType(data);
        SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
        BoundaryOnlyBlameStack stack = getBoundaryOnlyBlameStack();

        HashMap params = new HashMap();
        params.put(kNodeTypeKey, nodeType);
        String caller = cache.getOutgoingCallerNodeId();
        data.put(kCallerBeforeKey + tracerIndex, new String[] { caller, cache.getOutgoingCallerNodeType() });
        if (stack.IBlameStack_isEmpty() && caller != null) {
            params.put(kLogicalCallerKey, caller);
            params.put(kLogicalCallerNodeTypeKey, cache.getOutgoingCallerNodeType());
        }
        params.put(KIntroscopeExtensionConstants.kOutgoingNode, component);

        cache.setOutgoingCallerNodeId(component);
        cache.setOutgoingCallerNodeType(nodeType);
        stack.addMapComponent(BoundaryOnlyBlameStack.getStackType(), component, params);
        data.setComponentNameAt(component, tracerIndex);
    }

    /**
     * The end of the component gives the thread back the caller node it had before the component
     * started.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        String component = data.getComponentNameAt(tracerIndex);
        BoundaryOnlyBlameStack stack = (BoundaryOnlyBlameStack) fStacks.get();
        if (component == null || stack == null) {
            return;
        }
        stack.removeMapComponent(BoundaryOnlyBlameStack.getStackType(), component);
        if (stack.IBlameStack_isEmpty()) {
            fStacks.remove();
        }
        String[] callerBefore = (String[]) data.get(kCallerBeforeKey + tracerIndex);
        if (callerBefore != null) {
            SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
            cache.setOutgoingCallerNodeId(callerBefore[0]);
            cache.setOutgoingCallerNodeType(callerBefore[1]);
        }
    }

    /**
     * The thread's stack; a transaction that starts gets a new one, whose listener sends the
     * boundary-only transaction data to the Enterprise Manager.
     */
    private BoundaryOnlyBlameStack getBoundaryOnlyBlameStack() {
        BoundaryOnlyBlameStack stack = (BoundaryOnlyBlameStack) fStacks.get();
        if (stack == null) {
            final IAgent agent = getAgent();
            stack = new BoundaryOnlyBlameStack(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(),
                    new ITransactionTraceListener() {
                        public void ITransactionTraceListener_reportTransaction(TransactionComponentData transaction) {
                            agent.IAgent_getTransactionTraceController().sendTransaction(transaction);
                        }
                    }, new Integer(kBundledTraceClampSize), new Long(kCacheFlushFrequencyMillis));
            fStacks.set(stack);
        }
        return stack;
    }
}
