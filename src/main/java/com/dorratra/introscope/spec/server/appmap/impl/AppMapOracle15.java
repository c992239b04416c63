/*
 * Builds application-map vertices and edges for the agent and queues them, along with node metric
 * paths and parent-child links, as dependency-map commands on the server connection. One lazily
 * created instance serves all callers. Four aged sets, held in atomic references, are created on
 * first use and started aging with the interval last stored by startDataStructureAging. That
 * method then restarts aging on all four sets. Nearly every public method first checks
 * shouldNotRun and then returns a null-object vertex or edge, or false. The reporting methods tell
 * the caller's callback onSent(false) when the connection is missing or refuses the command.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.appmap.agent.connection.DependencyMapEdgeCommand;
import com.dorratra.introscope.appmap.agent.connection.DependencyMapNodeCommand;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.util.adt.ConcurrentAgingThreadLocalHashMap;
import com.dorratra.util.adt.IAgedSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AppMapOracle15 extends AppMapOracle implements ITraceSupport {

    /**
     * Names of the out-of-the-box hierarchy levels, kept in enum declaration order; isParentLevel
     * relies on each name's position, so the order matters.
     */
    List<String> parentTypes;

    private AppMapOracle15() {
        this.parentTypes = new ArrayList<String>(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.values().length);
        // record the out of the box hierarchy levels
        for (AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel level : Arrays.asList(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.values())) {
            this.parentTypes.add(level.name());
        }
    }

    /**
     * Holder idiom: the nested class is initialized only on the first getInstance call, and the
     * JVM's class initialization guarantees the instance is created once even under concurrent
     * first calls.
     */
    private static final class AppMapOracleInstancer {

        private static final AppMapOracle15 kInstance = new AppMapOracle15();

    }

    static AppMapOracle15 getInstance() {
        return AppMapOracleInstancer.kInstance;
    }

    /**
     * Set view over the aging map: every key maps to the same Boolean, so only whether a key is
     * present carries meaning.
     */
    private static class MyConcurrentSet extends ConcurrentAgingThreadLocalHashMap<Object, Boolean> implements IAgedSet {

        private static final Boolean kStaticValue = Boolean.TRUE;

        private static final long serialVersionUID = 1L;

        public MyConcurrentSet(IntervalHeartbeat fHeart, IModuleFeedbackChannel fFeedback, boolean useTLS, long quietPeriod, long maxTime) {
            super(fHeart, fFeedback, useTLS, quietPeriod, maxTime);
        }

        public MyConcurrentSet(IModuleFeedbackChannel fFeedback, boolean useTLS) {
            super(fFeedback, useTLS);
        }

        public MyConcurrentSet(IModuleFeedbackChannel fFeedback, boolean useTLS, int numProcs, int expSize) {
            super(fFeedback, useTLS, numProcs, expSize);
        }

        /**
         * Returns true only when putAged returns null for this key.
         */
        public boolean addAged(Object o) {
            return (this.putAged(o, kStaticValue) == null);
        }

        public boolean containsAged(Object o) {
            return containsKey(o);
        }

    }

    /**
     * All four start null and are filled by getOrInitializeConcurrentSet; the atomic reference
     * lets concurrent first callers settle on one instance.
     */
    private final AtomicReference<IAgedSet> fCrossProcessEdgeMap = new AtomicReference<IAgedSet>();
    private final AtomicReference<IAgedSet> fNoticedDependenciesMap = new AtomicReference<IAgedSet>();
    private final AtomicReference<IAgedSet> fNoticedMetrics = new AtomicReference<IAgedSet>();
    private final AtomicReference<IAgedSet> fParentChildMap = new AtomicReference<IAgedSet>();

    /**
     * Aging interval shared between startDataStructureAging and threads that lazily create sets;
     * it stays 0 until that method has run.
     */
    private volatile long edgeAgingValueFromCommand;

    /**
     * Only delegates: the result is always the same as the superclass result.
     */
    @Override
    public boolean setAgent(IAgent agent) {

        if (!super.setAgent(agent)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a vertex with label, creation and last-reported dates, abstraction level (true gives
     * Physical, false gives Logical), hierarchy level, host, process, agent, owner and the
     * caller's user-defined properties. Any null host, process or agent is filled from the agent's
     * triplet.
     */
    @Override
    public IAppMapStackCollectDataStructure getNode(String hostName, String process, String agent, String nodeName, String type,
            String hierarchyLevel, boolean abstractionLevel, Map targetProperties, IAppMapOwner owner) {
        if (shouldNotRun()) {
            return AAppMapVertex.getNullInstance();
        }
        AAppMapVertex result = new AAppMapVertex();
        result.setType(type);
        result.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.Label, nodeName);
        result.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.CreationDate, new AAppMapDate());
        result.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.LastReportedDate, new AAppMapDate());

        if (abstractionLevel) {
            result.getProperties().put(AAppMapVertex.VertexAppMapProperties.AbstractionLevel,
                    AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Physical);
        } else {
            result.getProperties().put(AAppMapVertex.VertexAppMapProperties.AbstractionLevel,
                    AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Logical);
        }

        //This throws an IllegalArgumentException if hierarchyLevel is not a valid value.
        result.getProperties().put(AAppMapVertex.VertexAppMapProperties.HierarchyLevel,
                AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.valueOf(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.class,
                        hierarchyLevel));

        // Example: host "web1" with null process and agent fills only process and agent from
        // triplet[1] and triplet[2]; host stays "web1" and no fully qualified host name is stored.
        if (hostName == null || agent == null || process == null) {
            try {
                String[] triplet = getAgent().IAgent_getHostProcessAgentTriplet();
                // A triplet of the wrong length is handled like an unavailable agent, so the catch
                // below fills each missing field.
                if (triplet.length != 3) {
                    throw new AgentNotAvailableException();
                }
                if (hostName == null) {
                    hostName = triplet[0];

                    // set the fully qualified host name for the vertex
                    try {
                        // Stored only when the host name came from the agent; any failure here is
                        // traced and ignored, so the vertex is still built without this property.
                        result.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.FullyQualifiedHostName,
                                getAgent().IAgent_getEnvironmentAdministrator().getFullyQualifiedHostname());
                    } catch (Throwable t) {
                        if (getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
                            getAgent().IAgent_getModuleFeedback().trace(kModule,
                                    "Cannot get fully qualified host name:" + t.getMessage());
                        }
                    }
                }
                if (process == null) {
                    process = triplet[1];
                }
                if (agent == null) {
                    agent = triplet[2];
                }

            } catch (AgentNotAvailableException e) {

                // Fields that were already filled from the triplet before the exception keep their
                // values; only the ones still null become "Unavailable".
                if (hostName == null) {
                    hostName = "Unavailable";
                }
                if (process == null) {
                    process = "Unavailable";
                }
                if (agent == null) {
                    agent = "Unavailable";
                }

            }
        }

        result.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.HostName, hostName);
        result.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.ProcessName, process);
        result.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.AgentName, agent);
        // set owner
        if (owner == null) {
            // Substituted so owner.getId() and getName() below can be called without a null owner.
            owner = AbstractAppMapElement.NoInfoAppMapOwner.getInstance();
        }

        // Stores a new owner built from the id and name, not the passed owner object itself.
        result.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.agentSideOwner, AAppMapOwner.getInstance(owner.getId(), owner.getName()));

        result.getUserDefinedProperties().putAll(targetProperties);

        return result;
    }

    /**
     * Both ends must be non-null IAppMapVertex instances. Otherwise an error is logged and null is
     * returned, unlike the null-object edge returned when the oracle should not run. edgeGroup is
     * dereferenced, so it must be non-null.
     */
    @Override
    public IAppMapStackCollectDataStructure getEdge(IAppMapOwner edgeGroup, IAppMapStackCollectDataStructure batHead,
            IAppMapStackCollectDataStructure batTail, IAppMapOwner headOwner, IAppMapOwner tailOwner) {

        if (shouldNotRun()) {
            return AAppMapEdge.getNullInstance();
        }
        // instanceof is false for null, so this test only catches wrong types and null is reported
        // separately below.
        if (batHead != null && !(batHead instanceof IAppMapVertex)) {
            getAgent().IAgent_getModuleFeedback().error(kModule, "Illegal object vertex of type " + batHead.getClass() + " used for edge");
            return null;
        }

        if (batHead == null) {
            getAgent().IAgent_getModuleFeedback().error(kModule, "null object vertex used for edge");
            return null;
        }

        if (batTail != null && !(batTail instanceof IAppMapVertex)) {
            getAgent().IAgent_getModuleFeedback().error(kModule, "Illegal object vertex of type " + batTail.getClass() + " used for edge");
            return null;
        }

        if (batTail == null) {
            getAgent().IAgent_getModuleFeedback().error(kModule, "null object vertex used for edge");
            return null;
        }

        IAppMapVertex iHead = (IAppMapVertex) batHead;
        IAppMapVertex iTail = (IAppMapVertex) batTail;

        // An AppDef group makes an Application edge; any other group, including an unknown type,
        // makes a BusinessTransactionComponent edge.
        IAppMapEdge.IAppMapEdgeOwnerType edgeGroupType = (edgeGroup instanceof AppDef) ? AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application
                : AAppMapEdge.OutOfTheBoxAppMapOwnerType.BusinessTransactionComponent;
        AAppMapOwner tempEdgeGroup = AAppMapOwner.getInstance(edgeGroup.getId(), edgeGroup.getName());

        // Missing end owners become the shared no-info owner, so the edge always has both owners
        // set.
        headOwner = (headOwner == null) ? AbstractAppMapElement.NOINFO_EDGE_OWNER : headOwner;
        tailOwner = (tailOwner == null) ? AbstractAppMapElement.NOINFO_EDGE_OWNER : tailOwner;

        AAppMapEdge result = new AAppMapEdge(iHead, iTail, tempEdgeGroup, edgeGroupType, headOwner, tailOwner);

        // Runs after the edge is constructed, so the vertices passed to the constructor still
        // carried their metrics at that point.
        if (batHead instanceof AAppMapVertex) {
            ((AAppMapVertex) batHead).eraseMetrics();
        }

        if (batTail instanceof AAppMapVertex) {
            ((AAppMapVertex) batTail).eraseMetrics();
        }

        return result;

    }

    /**
     * Queues the whole edge list as one command and returns true if the queue accepts it. A
     * missing connection, a null list or a refused command calls onSent(false) and returns false.
     * When the oracle should not run, the callback is not called.
     */
    @Override
    public boolean reportEdge(IAppMapDecisionSupportBean.ICallBackOnSent callback, List edges) {
        if (shouldNotRun()) {
            return false;
        }
        IsengardServerConnectionManager connManager = getAgent().IAgent_getIsengardServerConnection();
        if (connManager == null || edges == null) {
            callback.onSent(false);
            return false;
        }
        if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            getAgent().IAgent_getModuleFeedback().debug(kModule, "Sending edges" + edges);
        }

        if (connManager.addToCommandQueue(new DependencyMapEdgeCommand(callback, getAgent().IAgent_getModuleFeedback(), edges))) {
            return true;
        }

        callback.onSent(false);
        return false;

    }

    /**
     * Each key of metrics is cast to AAppMapVertex and each value is a map from type to metric
     * name. Example: {v: {"t1": "m1", "t2": "m2"}} appends two metric paths to v, and v is sent in
     * a single node command. Non-vertex keys fail with ClassCastException.
     */
    public boolean reportMetrics(IAppMapDecisionSupportBean.ICallBackOnSent callback, Map metrics) {
        if (shouldNotRun()) {
            return false;
        }
        IsengardServerConnectionManager connManager = getAgent().IAgent_getIsengardServerConnection();
        if (connManager == null || metrics == null) {
            callback.onSent(false);
            return false;
        }

        ArrayList<IAppMapVertex> nodes = new ArrayList<IAppMapVertex>();

        for (Iterator i = metrics.entrySet().iterator(); i.hasNext();) {
            // Inside the loop, so the whole map is logged once per entry.
            if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
                getAgent().IAgent_getModuleFeedback().debug(kModule, "Sending metrics" + metrics);
            }
            Map.Entry entry = (Map.Entry) i.next();
            AAppMapVertex currentNode = (AAppMapVertex) entry.getKey();
            Map<String, String> currentValue = (Map) entry.getValue();

            for (Iterator<Map.Entry<String, String>> j = currentValue.entrySet().iterator(); j.hasNext();) {
                Map.Entry<String, String> currentEntry = j.next();
                String type = currentEntry.getKey();
                String metricName = currentEntry.getValue();
                IMetricPath currentMetric = getMetricPath(type, metricName);

                currentNode.getMetricPaths().add(currentMetric);

            }

            nodes.add(currentNode);
        }
        // Fetches the connection again instead of reusing connManager.
        if (getAgent().IAgent_getIsengardServerConnection().addToCommandQueue(
                new DependencyMapNodeCommand(callback, getAgent().IAgent_getModuleFeedback(), nodes))) {
            return true;
        }
        callback.onSent(false);
        return false;

    }

    /**
     * The type argument is ignored; the path is built from the name alone.
     */
    private IMetricPath getMetricPath(String type, String name) {
        return new AMetricPath(name);
    }

    /**
     * Case-sensitive exact match against the vertex-type enum names; a null or unknown value is
     * logged as a warning and gives false.
     */
    public boolean isNodeTypeValid(String value) {
        if ( shouldNotRun()) {
        	return false;
        }
        for (AAppMapVertex.OutOfTheBoxAppMapVertexType temp : Arrays.asList(AAppMapVertex.OutOfTheBoxAppMapVertexType.values())) {
            if (temp.name().equals(value)) {
                return true;
            }
        }
        getAgent().IAgent_getModuleFeedback().warn(kModule, 
        		"Value " + value + " is not in the collection of valid values " + 
        		Arrays.asList(AAppMapVertex.OutOfTheBoxAppMapVertexType.values()));
        return false;
    }

    /**
     * Each of these four getters creates its set and starts it aging on the first call.
     */
    @Override
    protected IAgedSet getCrossProcessEdgeMap() {
        return getOrInitializeConcurrentSet(fCrossProcessEdgeMap);
    }

    @Override
    protected IAgedSet getNoticedDependenciesMap() {
        return getOrInitializeConcurrentSet(fNoticedDependenciesMap);
    }

    @Override
    protected IAgedSet getNoticedMetrics() {
        return getOrInitializeConcurrentSet(fNoticedMetrics);
    }

    @Override
    protected IAgedSet getNoticedParentChildDependency() {
        return getOrInitializeConcurrentSet(fParentChildMap);
    }

    /**
     * Example: two threads both see null and each build a set; one wins compareAndSet, and the
     * other returns the winner's set and drops its own without aging it. Only the winner starts
     * aging, using the current interval, which is 0 if startDataStructureAging has not run. The
     * constructor arguments are useTLS false, numProcs 8 and expSize 256.
     */
    private IAgedSet getOrInitializeConcurrentSet(AtomicReference<IAgedSet> reference) {
        IAgedSet result = reference.get();
        if (result == null) {
            // create lazily; if another thread set one first, use that one
            IModuleFeedbackChannel f = getAgent().IAgent_getModuleFeedback();
            result = new MyConcurrentSet(f, false, 8, 256);
            if (!reference.compareAndSet(null, result)) {
                return reference.get();
            }
            long checkAging = getCheckAging(edgeAgingValueFromCommand);
            result.startAging(getAgent().IAgent_getConfigHeartbeat(), edgeAgingValueFromCommand, checkAging);
        }
        return result;
    }

    /**
     * Example: the first declared level has index 0 and gives false, and every later level gives
     * true. An unknown name gives -1, logs a warning and also gives false.
     */
    public boolean isParentLevel(String hierarchyLevel) {
        if (shouldNotRun()) {
            return false;
        }
        int index = parentTypes.indexOf(hierarchyLevel);
        if (index < 0) {
            getAgent().IAgent_getModuleFeedback().warn(kModule,
                    "Value " + hierarchyLevel + " is not in the collection of valid values " + Arrays.asList(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.values()));
        }
        return index > 0;
    }

    /**
     * Wraps child and parent in parent-child vertices and sends only the child, which links to its
     * parent. A missing connection or a child that is not an AAppMapVertex calls onSent(false).
     */
    public boolean reportParentChildRelation(IAppMapDecisionSupportBean.ICallBackOnSent callback, IAppMapStackCollectDataStructure inputParent,
            IAppMapStackCollectDataStructure inputChild) {
        if (shouldNotRun()) {
            return false;
        }
        IsengardServerConnectionManager connManager = getAgent().IAgent_getIsengardServerConnection();
        if (connManager == null || inputChild == null || !(inputChild instanceof AAppMapVertex)) { 
            callback.onSent(false);
        } else if (inputParent != null && inputParent instanceof AAppMapVertex) {
            AParentChildVertex child = new AParentChildVertex((AAppMapVertex) inputChild);
            AParentChildVertex iParent = new AParentChildVertex((AAppMapVertex) inputParent);
            child.setParent(iParent);

            ArrayList<IAppMapVertex> toSend = new ArrayList<IAppMapVertex>();
            toSend.add(child);
            if (getAgent().IAgent_getIsengardServerConnection().addToCommandQueue(
                    new DependencyMapNodeCommand(callback, getAgent().IAgent_getModuleFeedback(), toSend))) {
                return true;
            }
            callback.onSent(false);
        }
        // Reached on every unsuccessful path, including the case where the parent is unusable.
        getAgent().IAgent_getModuleFeedback().debug(kModule, "Unable to sent parent child relation");
        return false;
    }

    /**
     * A non-positive interval falls back to getEdgeAging. The value is stored before the getters
     * run, so a set created by a getter here starts with it. That set then gets startAging a
     * second time below with the same values.
     */
    @Override
    public void startDataStructureAging(long aging) {
        // fall back to the default aging when the input is not positive
        if (aging <= 0) {
            getAgent().IAgent_getModuleFeedback().warn(kModule, "Aging input value is " + aging);
            aging = getEdgeAging();
        }
        this.edgeAgingValueFromCommand = aging;
        long checkAging = getCheckAging(this.edgeAgingValueFromCommand);

        IAgedSet map = getCrossProcessEdgeMap();
        if (map != null) {
            map.startAging(getAgent().IAgent_getConfigHeartbeat(), this.edgeAgingValueFromCommand, checkAging);
        }

        map = getNoticedDependenciesMap();
        if (map != null) {
            map.startAging(getAgent().IAgent_getConfigHeartbeat(), this.edgeAgingValueFromCommand, checkAging);
        }

        map = getNoticedMetrics();
        if (map != null) {
            map.startAging(getAgent().IAgent_getConfigHeartbeat(), this.edgeAgingValueFromCommand, checkAging);
        }

        map = getNoticedParentChildDependency();
        if (map != null) {
            map.startAging(getAgent().IAgent_getConfigHeartbeat(), this.edgeAgingValueFromCommand, checkAging);
        }

        getAgent().IAgent_getModuleFeedback().info(kModule, "App Map Aging set to " + aging + " ms, checking every " + checkAging + " ms.");
    }

    /**
     * Does nothing here, so setup never fails.
     */
    @Override
    protected boolean initializeAgingStructures(IAgent agent) {
        // the aged sets are created and started on demand
        return true;
    }

}
