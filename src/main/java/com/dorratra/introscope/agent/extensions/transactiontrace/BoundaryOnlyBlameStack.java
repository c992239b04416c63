/*
 * Keeps a per-thread stack of component elements and turns it into batched dependency edges for a
 * transaction trace listener. Components enter through addMapComponent, which calls handleAdd: it
 * pushes an element, reports any logical-caller edge once and, when there is a parent, records the
 * parent-to-child edge if it is new. removeMapComponent calls handleRemove, which pops the top
 * element; once the stack is empty it reports either the gathered edges or the head node.
 * Uniqueness is checked against thread-local sets shared by every instance on a thread, which a
 * new instance replaces once fCacheFlushFrequency milliseconds have passed. Reporting also depends
 * on the dependency propagation flag in the agent's cross-process cache, which the uniqueness
 * checks set to 1.
 */
package com.dorratra.introscope.agent.extensions.transactiontrace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.BoundaryOnlyTransactionData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instance of IBlameStack responsible for tracking the call tree for a given thread and aggregating component transaction data
 * into a BoundaryOnlyTransactionData object
 *
 */
public class BoundaryOnlyBlameStack implements IBlameStack {

    /**
     * Identity marker for this stack kind; the map add and remove methods act only when the type
     * passed in is this same instance, compared by reference.
     */
    public static final IStackType kStackType = new IStackType() {
    };

    /**
     * Receives every reported batch, both logical edges and the edges or head node reported when
     * the stack empties.
     */
    private ITransactionTraceListener fListener;
    private StackLinkedList fComponentStack;
    private IModuleFeedbackChannel fFeedback;
    private IStringLocalizer fLocalizer;
    private int fBundledTraceClampSize;
    /**
     * Milliseconds that must pass, strictly more, since the thread's last flush before the
     * thread-local uniqueness sets are replaced.
     */
    private long fCacheFlushFrequency;

    /**
     * Set when a new parent-to-child edge is recorded; when the root is popped it chooses between
     * reporting fDependencyArray and reporting only the root.
     */
    private boolean fTouchedBackend = false;
    /**
     * Set when the root's incoming cross-process edge is new on this thread; the root data, with
     * caller parameters, is then added to the reported edges.
     */
    private boolean fFoundUniqueCrossProcessEdge = false;
    private boolean fFoundUniqueDependency = false;

    /**
     * Edges recorded by handleAdd for the current stack, reported as one batch when the root is
     * popped; a new list is made in IBlameStack_tearDown.
     */
    private ArrayList fDependencyArray;
    /**
     * Obtained in the constructor from AgentShim and used for feedback logging and for access to
     * the cross-process data cache.
     */
    private IAgent agent;

    /**
     * Per-thread time of the last flush; the initial value is the time of first access on that
     * thread, so the first flush can happen only after fCacheFlushFrequency has passed since then.
     */
    private static ThreadLocal fTimeOfLastCacheFlush = new ThreadLocal() {
        protected Object initialValue() {
            return (new Long(System.currentTimeMillis()));
        }
    };

    /**
     * Per-thread set of edge keys, shared by cross-process edges (incoming caller node id plus
     * component) and logical edges (caller plus resource); being static, every instance on a
     * thread sees the same set.
     */
    private static ThreadLocal fCrossProcessEdgeMap = new ThreadLocal() {
        protected Object initialValue() {
            return (new HashSet());
        }
    };

    /**
     * Per-thread set of dependency keys: root component names as given, and parent-plus-child
     * strings from getStringRepresentation.
     */
    private static ThreadLocal fNoticedDependenciesMap = new ThreadLocal() {
        protected Object initialValue() {
            return (new HashSet());
        }
    };

    /**
     * Unboxing the Integer and Long throws NullPointerException if either is null.
     */
    public BoundaryOnlyBlameStack(
            IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener,
            Integer bundledTraceClampSize, Long cacheFlushFrequency) {
        fComponentStack = new StackLinkedList();
        fListener = listener;
        fFeedback = feedback;
        fLocalizer = localizer;
        fBundledTraceClampSize = bundledTraceClampSize.intValue();
        fCacheFlushFrequency = cacheFlushFrequency.longValue();
        fDependencyArray = new ArrayList();

        // The agent lookup and the flush check sit in a try whose catch discards any Exception, so
        // construction completes even when they fail.
        try {
            agent = AgentShim.getAgent();
            flushCacheIfNeccessary();
        } catch (Exception e) {

        }
    }

    public void setEndBoundary(String component) {
        /**
         * There are no boundaries for BoundaryOnlyBlameStack
         */
        return;
    }

    public void setFrontBoundary(String component) {
        /**
         * There are no boundaries for BoundaryOnlyBlameStack
         */
        return;
    }

    public void endBoundaryPopped(String component) {
        // no boundaries for BoundaryOnlyBlameStack
    }

    public void frontBoundaryPopped(String component) {
        // no boundaries for BoundaryOnlyBlameStack
    }

    public void IBlameStack_addComponent(String component) {
        // components are only added through addMapComponent
    }

    public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
        // components are only added through addMapComponent
    }

    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
        // components are only added through addMapComponent
    }

    /**
     * Extra parameters go to the current top element and are dropped when the stack is empty; they
     * are gathered later through the element's compound callback when its data is built.
     */
    public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
        TransactionStackElement top = peek();
        if (top != null) {
            top.addCallbackParams(paramName, paramValue);
        }
    }


    /**
     * Targets the head, the first element pushed, rather than the top; nothing happens when the
     * stack is empty.
     */
    public void addRootParameter(String key, String value) {
        if (fComponentStack != null) {
            TransactionStackElement root = fComponentStack.getHead();
            if (root != null) root.addCallbackParams(key, value);
        }
    }

    /**
     * A null callback leaves the map unchanged. ThreadDeath is rethrown so the thread can still be
     * stopped; any other Throwable is logged at verbose level, and a failure while logging is
     * itself discarded, again except ThreadDeath.
     */
    private void addCallbackParameters(final IComponentParameterCallback callback, HashMap map) {
        // callbacks may throw; failures are only logged
        try {
            if (callback != null) callback.IComponentParameterCallback_addParameters(map);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                agent.IAgent_getModuleFeedback().verbose(
                        AgentShim.getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters")
                );
                agent.IAgent_getModuleFeedback().verbose(t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t0) {
                //dont do anything here
            }
        }
    }


    /**
     * Called only for the root element. The key joins the incoming caller node id and the
     * component without a separator, e.g. "nodeA" and "App" give "nodeAApp". If the key is new on
     * this thread, the propagation flag becomes 1. Without a cache or an incoming caller id,
     * nothing changes.
     */
    private void evaluateCrossProcessUniqueness(String component) {

        String crossProcessEdge = null;

        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();

        if (cache != null) {
            String calledByNodeId = cache.getIncomingCalledByNodeId();
            if (calledByNodeId != null) {
                crossProcessEdge = calledByNodeId + component;
                HashSet edgeMap = (HashSet) fCrossProcessEdgeMap.get();
                if (edgeMap.add(crossProcessEdge)) {
                    cache.setDependencyPropagationFlag(1);
                    fFoundUniqueCrossProcessEdge = true;
                    if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                        agent.IAgent_getModuleFeedback().debug("BoundaryOnlyBlameStack: evalXProcessUniqueness passd " + crossProcessEdge);
                    }
                }

            }
        }
    }

    //this method returns true if the current Dependency is unique (has not been seen on this thread since the
    //most recent cache flush). A unique dependency sets the Dependency Flag to 1.
    private boolean evaluateDependencyUniqueness(String component) {

        // Without a cache the component is not recorded and the result is false.
        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null) {
            HashSet noticedDependencies = (HashSet) fNoticedDependenciesMap.get();
            if (noticedDependencies.add(component)) {
                cache.setDependencyPropagationFlag(1);
                fFoundUniqueDependency = true;
                if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                    agent.IAgent_getModuleFeedback().debug("BoundaryOnlyBlameStack: evalDependencyUniqueness passd " + component);
                }
                return true;
            } else {
                if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                    agent.IAgent_getModuleFeedback().debug("BoundaryOnlyBlameStack: evalDependencyUniqueness failed " + component);
                }
                return false;
            }
        }

        return false;
    }

    //this method returns true if the logical edge has not been seen before. This does not change the
    //state of the Dependency Flag as a side effect.
    private boolean evaluateLogicalEdgeUniqueness(String logicalEdge) {

        // Uses the same set as cross-process edges, so a logical edge key equal to an already-seen
        // cross-process key counts as seen.
        HashSet edgeMap = (HashSet) fCrossProcessEdgeMap.get();
        if (edgeMap.add(logicalEdge)) {
            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug("BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness passd " + logicalEdge);
            }
            return true;
        } else {
            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug("BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness failed " + logicalEdge);
            }
            return false;
        }

    }


    /**
     * Elapsed time must exceed the frequency: with a frequency of 60000 and the last flush at
     * 1000, a call at 61000 does not flush, while a call at 61001 does. New sets replace the old
     * ones, and only the calling thread's sets are affected.
     */
    private void flushCacheIfNeccessary() {
        long lastCacheFlush = ((Long) fTimeOfLastCacheFlush.get()).longValue();
        long currentTime = System.currentTimeMillis();

        if ((currentTime - lastCacheFlush) > fCacheFlushFrequency) {
            fCrossProcessEdgeMap.set(new HashSet());
            fNoticedDependenciesMap.set(new HashSet());
            fTimeOfLastCacheFlush.set(new Long(currentTime));

            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug(
                        "Flushing the cache since " + fCacheFlushFrequency +
                        " millisecs have passed after last cache flush ");
            }
        }
    }

    private boolean handleAdd(String component, IComponentParameterCallback callback, String outgoingNode) {

        boolean result = false;

        // The parent is read before the push, so it is the element that was on top before this
        // component arrived.
        TransactionStackElement parent = peek();

        TransactionStackElement curEle = new TransactionStackElement(this, component, callback);
        // The outgoing node id, which may be null, is kept on the element so handleRemove can
        // restore it to the cache when a child is popped back to this element.
        curEle.getParameters().put(KIntroscopeExtensionConstants.kOutgoingNode, outgoingNode);

        result = push(curEle);

        // Runs against the new top element, so a LogicalCaller parameter on this component is
        // evaluated as soon as it is pushed.
        doLogicalEdgeProcessing();

        // No parent means this is the root: its incoming cross-process edge and its own name are
        // checked for uniqueness.
        if (parent == null) {

            evaluateCrossProcessUniqueness(component);
            evaluateDependencyUniqueness(component);

        } else {

            // The child's data is built without clearing its sub-elements and is attached to the
            // parent.
            BoundaryOnlyTransactionData current = peek().markDependency(false);
            parent.addSubElement(current);

            // Clearing the parent's sub-elements right after the child was attached means each
            // edge built here carries exactly one sub node, the child just added.
            BoundaryOnlyTransactionData tcdata = parent.markDependency(true);

            // Equal resource names mean the component delegated to itself; such an edge is only
            // logged at debug level and never recorded.
            if (tcdata.getResource().equals(current.getResource())) {
                //the backend implementation on this node was delegating to itself.Let us discard this
                if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                    agent.IAgent_getModuleFeedback().debug(
                            "BoundaryOnlyBlameStack: found chained implementation " +
                            " where a component/node calls iteself." +
                            "Not reporting this edge for component " + tcdata.getResource()
                    );
                }
            } else {

                // The key is parent plus child, lowercased and trimmed; only an edge new on this
                // thread is kept, and it also sets the propagation flag to 1.
                if (evaluateDependencyUniqueness(getStringRepresentation(tcdata))) {
                    fTouchedBackend = true;
                    fDependencyArray.add(tcdata);
                }

            }
        }

        return true;
    }

    private void doLogicalEdgeProcessing() {
        /**
         * If the element on top of the stack carries a LogicalCaller parameter, the edge from the
         * logical caller to this element is reported once, with the caller name and node type
         * added to its parameters.
         */


        String logicalEdge = null;

        // Building the data runs the element's callbacks, so LogicalCaller and
        // LogicalCallerNodeType are read from the gathered parameters.
        BoundaryOnlyTransactionData currentNode = peek().markDependency(false);
        String logicalCaller = currentNode.getParameterValue("LogicalCaller");
        String logicalCallerNodeType = currentNode.getParameterValue("LogicalCallerNodeType");
        if (logicalCaller == null) return;

        // Caller and resource are joined without a separator to form the uniqueness key.
        logicalEdge = logicalCaller + currentNode.getResource();

        if (evaluateLogicalEdgeUniqueness(logicalEdge)) {

            Map parameters = currentNode.getParameters();
            parameters.put("CallerName", logicalCaller);
            parameters.put("CallerNodeType", logicalCallerNodeType);

            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug(
                        "BoundaryOnlyBlameStack: reporting logical edge " + currentNode.getResource()
                );
            }

            // The logical edge goes out at once as its own batch, independent of the reporting
            // done when the stack empties.
            reportTransactions(new BoundaryOnlyTransactionData[]{currentNode});
        }
    }


    //IBlameStack
    public void IBlameStack_removeComponent(String component) {
        // nothing is done here; components are removed through removeMapComponent
    }

    public void handleRemove(String component) {
        Assertion.wilyAssert(false);

        if (!fComponentStack.isEmpty()) {

            TransactionStackElement element = pop();
            Assertion.wilyAssert(false);

            // Empty after the pop means the popped element was the root, so the whole call tree is
            // complete.
            boolean empty = fComponentStack.isEmpty();

            BoundaryOnlyTransactionData data = element.finish(empty);
            if (data != null) {
                if (empty) {
                    // If any new edge was recorded, the collected edges are reported together;
                    // otherwise only the root is reported.
                    if (fTouchedBackend) {
                        HashMap addIn = new HashMap();
                        if (fFoundUniqueCrossProcessEdge) {
                            //we need to add the parameters into the first noticed dependency
                            includeCorParams(data.getParameters());
                            // The root data, carrying the caller name and node type, is appended
                            // after the edges already in the list.
                            fDependencyArray.add(data);
                            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                                agent.IAgent_getModuleFeedback().debug(
                                        "BoundaryOnlyBlameStack: adding correlation parameters to the first noticed edge " +
                                        getStringRepresentation(data)
                                );
                            }
                        }
                        // fDependencyArray and the flags are not reset here; IBlameStack_tearDown
                        // resets them.
                        addDependencyEdgesToReportingQueue(fDependencyArray);
                    } else {
                        // With no new backend edge, the root alone is reported with its caller
                        // parameters, and only if the propagation flag is 1.
                        includeCorParams(data.getParameters());
                        addHeadNodeToReportingQueue(data);
                    }
                } else {
                    //restore the outgoing node id of the new top element
                    TransactionStackElement tail = fComponentStack.getTail();
                    if (tail != null) {
                        String outgoingNode = (String) tail.getParameters().get(KIntroscopeExtensionConstants.kOutgoingNode);
                        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
                        cache.setOutgoingCallerNodeId(outgoingNode);
                    }
                }
            }
        }
    }

    /**
     * All given entries are wrapped into one batch tagged "Trace Type" = "BundledTrace" and handed
     * to the listener in a single call.
     */
    private void reportTransactions(BoundaryOnlyTransactionData[] data) {
        if (agent.IAgent_getModuleFeedback().isDebugEnabled() && data != null) {
            for (int i = 0; i < data.length; i++) {
                agent.IAgent_getModuleFeedback().debug(
                        "BoundaryOnlyBlameStack: " +
                        "reporting edge " +
                        getStringRepresentation(data[i])
                );
            }
        }
        HashMap params = new HashMap();
        params.put("Trace Type", "BundledTrace");
        BoundaryOnlyTransactionData finalTBatch = new BoundaryOnlyTransactionData(data, params);
        fListener.ITransactionTraceListener_reportTransaction(finalTBatch);
    }

    /**
     * The list is copied into an array in iteration order; when the cache is missing or the flag
     * is not 1, the edges are not reported.
     */
    private void addDependencyEdgesToReportingQueue(List edgeArray) {

        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null && cache.getDependencyPropagationFlag() == 1) {

            Iterator iter = edgeArray.iterator();
            int arrayLen = edgeArray.size();
            BoundaryOnlyTransactionData[] btDataArray = new BoundaryOnlyTransactionData[arrayLen];
            int i = 0;
            while (iter.hasNext()) {
                BoundaryOnlyTransactionData data = (BoundaryOnlyTransactionData) iter.next();
                btDataArray[i] = data;
                i++;
            }
            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug("BoundaryOnlyBlameStack: " +
                        "depPropFlag was 1, reporting Txns");
            }
            reportTransactions(btDataArray);
        }

    }

    /**
     * Uses the same gate as addDependencyEdgesToReportingQueue: the head node is reported only
     * when the propagation flag is 1.
     */
    private void addHeadNodeToReportingQueue(BoundaryOnlyTransactionData data) {

        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null && cache.getDependencyPropagationFlag() == 1) {
            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug(
                        "BoundaryOnlyBlameStack: " +
                        "depPropFlag was 1, reporting Txns" + getStringRepresentation(data)
                );

            }
            reportTransactions(new BoundaryOnlyTransactionData[]{data});
        }
    }

    /**
     * With a first sub node, the result is resource plus sub resource, lowercased and trimmed:
     * "Front|A" with "Back|B" gives "front|aback|b". Without one, the resource is returned with
     * its case unchanged.
     */
    private String getStringRepresentation(BoundaryOnlyTransactionData data) {

        String stringData = "";

        if (data.getSubNodeCount() > 0) {

            StringBuffer buf = new StringBuffer(data.getResource());

            if (data.getSubNode(0) != null) {
                buf.append(data.getSubNode(0).getResource());
                if (buf != null) {
                    stringData = buf.toString();
                    stringData = stringData.toLowerCase().trim();
                }
                return stringData;
            }
        }

        return data.getResource();
    }

    /**
     * Snapshots are not produced; the shared empty snapshot is returned for any component.
     */
    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    public boolean IBlameStack_isEmpty() {
        return fComponentStack.isEmpty();
    }

    //IBlameStack
    public void IBlameStack_tearDown() {
        // Only per-stack state is reset; the thread-local uniqueness sets are left alone, so edges
        // seen in earlier transactions stay suppressed until a flush.
        fComponentStack.clear();
        fDependencyArray = new ArrayList();
        fTouchedBackend = false;
        fFoundUniqueCrossProcessEdge = false;
        fFoundUniqueDependency = false;
    }

    public boolean noteBoundaryError() {
        return false;
    }

    /**
     * The top of the stack is the list tail; the result is null when the stack is empty.
     */
    private TransactionStackElement peek() {
        return fComponentStack.getTail();
    }

    /**
     * Returns whether the stack was empty before the add, so it is true only when pushing the
     * root.
     */
    private boolean push(TransactionStackElement component) {
        final boolean result = fComponentStack.isEmpty();
        final boolean doAdd = true;
        if (doAdd) {
            fComponentStack.add(component);
        }
        return result;
    }

    /**
     * Removes and returns the tail, or null when the stack is empty.
     */
    private TransactionStackElement pop() {
        Assertion.wilyAssert(false);
        return fComponentStack.removeLast();
    }

    // record of stack elements, stored in the fComponentStack.
    protected class TransactionStackElement {
        /**
         * The owning stack, used so callback parameters are gathered with its error handling and
         * logging.
         */
        private final BoundaryOnlyBlameStack fParent;
        final String fComponent;

        /**
         * Data of the children attached by handleAdd, created lazily and cleared whenever the
         * parent's edge is built.
         */
        private List fSubElements;

        /**
         * May be replaced by a compound wrapper in addCallbackParams; it is invoked each time this
         * element's data is built.
         */
        public IComponentParameterCallback fCallback;
        public ParameterGatheringCallback fParamCallback;
        /**
         * Holds kOutgoingNode; these entries are not copied into the data built by markDependency
         * or finish.
         */
        HashMap fParams;

        /**
         * Links managed by StackLinkedList; fPrevious lets removeLast step back to the new top.
         */
        TransactionStackElement fPrevious = null;
        TransactionStackElement fNext = null;

        public TransactionStackElement(BoundaryOnlyBlameStack parent, String component, IComponentParameterCallback callback) {
            fParent = parent;
            fComponent = component;
            fCallback = callback;
            fParamCallback = null;
            fSubElements = null;
            fNext = null;
            fPrevious = null;
        }

        public void setParameters(HashMap parameters) {
            fParams = parameters;
        }

        /**
         * Created lazily, so callers can always put into the returned map.
         */
        public HashMap getParameters() {
            if (fParams == null) {
                fParams = new HashMap();
            }
            return fParams;
        }

        public String getComponent() {
            return fComponent;
        }


        public void addSubElement(BoundaryOnlyTransactionData elementData) {
            if (fSubElements == null) {
                fSubElements = new ArrayList();
            }
            fSubElements.add(elementData);
        }

        /**
         * Links only this element and the old tail; StackLinkedList updates its own tail and size.
         */
        void addAfter(TransactionStackElement oldTail) {
            oldTail.fNext = this;
            this.fPrevious = oldTail;
            this.fNext = null;
        }

        TransactionStackElement getPrevious() {
            return fPrevious;
        }

        //builds the transaction data of this element, optionally clearing its sub elements
        public BoundaryOnlyTransactionData markDependency(boolean resetSubElements) {
            // The sub-element list is copied to an array before any reset, so the returned data
            // keeps the children even when the list is cleared.
            BoundaryOnlyTransactionData[] subElements = null;
            if (fSubElements != null) {
                subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
                subElements = (BoundaryOnlyTransactionData[]) fSubElements.toArray(subElements);
            }

            if (resetSubElements) {
                fSubElements = null;
            }

            // Parameters are gathered from the callback anew on each call, so repeated calls run
            // the callback again.
            HashMap parameters = new HashMap(3);
            fParent.addCallbackParameters(fCallback, parameters);
            return new BoundaryOnlyTransactionData(fComponent, parameters, subElements);
        }

        //builds the final transaction data of this element once it has been popped
        public BoundaryOnlyTransactionData finish(boolean shouldIncludeOneTimeParams) {
            // Builds data the same way as markDependency without clearing: the current
            // sub-elements plus parameters freshly gathered from the callback.
            BoundaryOnlyTransactionData[] subElements = null;
            if (fSubElements != null) {
                subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
                subElements = (BoundaryOnlyTransactionData[]) fSubElements.toArray(subElements);
            }

            HashMap parameters = new HashMap(3);
            fParent.addCallbackParameters(fCallback, parameters);
            return new BoundaryOnlyTransactionData(fComponent, parameters, subElements);
        }


        /**
         * The first call wraps the existing callback, possibly null, together with a new gatherer;
         * later calls add to that same gatherer. For example, foo=1 creates the wrapper and bar=2
         * is then added to it.
         */
        public void addCallbackParams(String paramName, String paramValue) {
            if (fParamCallback == null) {
                fParamCallback = new ParameterGatheringCallback();
                fCallback = new CompoundComponentParameterCallback(fCallback, fParamCallback);
            }
            fParamCallback.addParameter(paramName, paramValue);
        }
    }

    public void debug_reportTransactions(BoundaryOnlyTransactionData data) {
    }


    /**
     * No default backend data is kept, so null is returned.
     */
    public String[] getDefaultBackendData() {
        return null;
    }

    public void setDefaultBackendComponent(String componentToReplace, String backendComponent) {
    }

    public BlameStackSnapshot getDefaultBackendSnapshot() {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * Number of elements currently on the stack, with the root counted.
     */
    public int getSize() {
        return fComponentStack.getSize();
    }


    // holds the head and tail components, allowing easy access and removal
    // of the elements at both ends.
    private static class StackLinkedList {
        /**
         * Head is the root, the first element added; tail is the current top.
         */
        private TransactionStackElement head;
        private TransactionStackElement tail;
        private int size;

        StackLinkedList() {
            init();
        }

        private void init() {
            tail = null;
            head = null;
            size = 0;
        }

        void clear() {
            init();
        }

        void add(TransactionStackElement e) {
            // Invariant: either all three are empty or null, or both ends are set and size is
            // positive.
            Assertion.wilyAssert(
                    (head == null && tail == null && size == 0) ||
                            (head != null && tail != null && size > 0)
            );
            // The first element becomes both head and tail; a later element is linked after the
            // current tail.
            if (tail == null) {
                tail = e;
                head = e;
            } else {
                e.addAfter(tail);
            }
            tail = e;
            size++;
        }

        TransactionStackElement getHead() {
            return head;
        }

        TransactionStackElement getTail() {
            Assertion.wilyAssert(
                    (head == null && tail == null && size == 0) ||
                            (head != null && tail != null && size > 0)
            );
            return tail;
        }

        public int getSize() {
            return size;
        }

        /**
         * Steps back through fPrevious, clears the new tail's forward link and nulls head when the
         * list becomes empty; an empty list returns null and size is unchanged.
         */
        TransactionStackElement removeLast() {
            Assertion.wilyAssert(
                    (head == null && tail == null && size == 0) ||
                            (head != null && tail != null && size > 0)
            );
            final TransactionStackElement result = tail;

            if (result != null) {
                tail = result.getPrevious();
                if (tail != null) {
                    tail.fNext = null;
                } else {
                    head = null;
                }
                size--;
            }
            return result;
        }

        boolean isEmpty() {
            Assertion.wilyAssert(
                    (head == null && tail == null && size == 0) ||
                            (head != null && tail != null && size > 0)
            );
            return size == 0;
        }

        /**
         * Same value as getSize, but checked against the invariant first.
         */
        int size() {
            Assertion.wilyAssert(
                    (head == null && tail == null && size == 0) ||
                            (head != null && tail != null && size > 0)
            );
            return size;
        }
    }

    public void removeMapComponent(IStackType type, String component) {
        // The type is compared by reference with kStackType; other stack types are ignored.
        if (type == getStackType()) {
            handleRemove(component);
        }
    }

    public void addMapComponent(IStackType type, String component) {
        if (type == getStackType()) {
            handleAdd(component, null, null);
        }
    }

    public void addMapComponent(IStackType type, String component, String paramName, String paramVal) {
        if (type == getStackType())
        // have to create a callback to add parameters.
        {
            // The single name and value pair is wrapped in a callback so it is gathered whenever
            // the element's data is built.
            handleAdd(component, new PreformedCallback(paramName, paramVal), null);
        }
    }

    public boolean getHeadFilteringStatus() {
        return false;
    }

    public boolean shouldCurrentTraceBePropagated() {
        return false;
    }

    /**
     * Caller parameters are added only when a correlation id is present; the incoming node id and
     * type may be null. They use the same keys that logical edges use.
     */
    private void includeCorParams(Map parameters) {

        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null) {
            String corid = cache.getCorrelationID();
            if (corid != null) {
                String calledByNodeId = cache.getIncomingCalledByNodeId();
                String calledByNodeType = cache.getIncomingCalledByNodeType();
                parameters.put("CallerName", calledByNodeId);
                parameters.put("CallerNodeType", calledByNodeType);
            }
        }
    }

    /**
     * The caller's map is changed: kOutgoingNode is removed even when the type does not match, and
     * the map must not be null.
     */
    public void addMapComponent(final IStackType type, final String component, final HashMap params)
    {
        // the outgoing node is taken out of the parameters and kept on the new stack element
        final String currentOutgoingNode = (String) params.remove(KIntroscopeExtensionConstants.kOutgoingNode);

        if (type == getStackType()) {
            // The remaining entries become the element's callback parameters, and the removed
            // value is stored as the element's outgoing node.
            handleAdd(component, new PreformedCallback(params), currentOutgoingNode);
        }
    }

    public static final IStackType getStackType() {
        return kStackType;
    }

    public boolean hasFrontBoundary() {
        return false;
    }

    /**
     * Popping by this call has no effect; elements are removed through removeMapComponent.
     */
    public void popMapComponent(IStackType stackType, String component){}

    /**
     * Shows the root and the top component names; both print as null when the stack is empty.
     */
    public String toString(){
        String head = null;
        String tail = null;
        TransactionStackElement headEle = fComponentStack.getHead();
        TransactionStackElement tailEle = fComponentStack.getTail();
        if(headEle != null) head = headEle.getComponent();
        if(tailEle != null) tail = tailEle.getComponent();
        return "[DependencyMapStack: head=" + head + ", tail=" + tail+"]";
    }
}
