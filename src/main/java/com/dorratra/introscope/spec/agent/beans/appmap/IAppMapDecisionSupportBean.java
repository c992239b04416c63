/*
 * Declares the agent side of app-map reporting: a caller asks an evaluate method whether a
 * candidate is new, builds nodes and edges with getNode and getEdge, sends them with a report
 * method and an ICallBackOnSent, and calls the matching revert method when the send failed, so the
 * candidate counts as new next time. There are four uniqueness sets (cross-process, dependency,
 * node metric and parent-child), each with its own evaluate and revert pair, and
 * startDataStructureAging ages them.
 */
package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.util.List;
import java.util.Map;

/**
 * Decides which app-map nodes, edges and metrics are new (and so sent to the Enterprise Manager),
 * builds them and sends them.
 */
public interface IAppMapDecisionSupportBean
{
	/**
	 * A candidate for a uniqueness check; equal candidates are the same node, edge or metric.
	 */
	public interface IUniqueCandidate
	{
		public IUniqueCandidate getMetricEnabledCandidateFromCandidate(String metric);

		public String getMetric();
	}

	/**
	 * Told whether the data a report queued reached the Enterprise Manager.
	 */
	public interface ICallBackOnSent
	{
		public void onSent(boolean successfullySent);
	}

	/**
	 * Returns the owners of the current call for the given owner type, split into local and remote
	 * owners as IOwnerRepository holds them.
	 */
	public IOwnerRepository getCurrentOwnerList(String ownerType);

	/** @return true the first time the candidate is seen while it has not aged out */
	public boolean evaluateCrossProcessUniqueness(IUniqueCandidate component);

	public boolean evaluateDependencyUniqueness(IUniqueCandidate dependencyCandidate);

	public boolean evaluateNodeMetricUniquenes(IUniqueCandidate metricCandidate);

	public boolean evaluateParentChildUniqueness(IUniqueCandidate component);

	/** Forgets the candidate, so that it counts as new again (after a failed send). */
	public void revertCrossProcessUniqueness(IUniqueCandidate component);

	public void revertDependencyUniqueness(IUniqueCandidate dependencyCandidate);

	public void revertNodeMetricUniquenes(IUniqueCandidate metricCandidate);

	public void revertParentChildUniqueness(IUniqueCandidate dependency);

	/**
	 * Host, process, agent, name, type and hierarchy level are the same fields that make an
	 * AAppMapVertex's unique key; abstraction level, extra properties and owner come on top of
	 * them.
	 */
	public IAppMapStackCollectDataStructure getNode(String hostName, String process, String agent, String nodeName, String type,
			String hierarchyLevel, boolean abstractionLevel, Map targetProperties, IAppMapOwner owner);

	/**
	 * The edge gets its own group owner besides the owners of its head and tail.
	 */
	public IAppMapStackCollectDataStructure getEdge(IAppMapOwner edgeGroup, IAppMapStackCollectDataStructure head,
			IAppMapStackCollectDataStructure tail, IAppMapOwner headOwner, IAppMapOwner tailOwner);

	public boolean reportEdge(ICallBackOnSent callback, List edges);

	public boolean reportMetrics(ICallBackOnSent callback, Map metrics);

	public boolean reportParentChildRelation(ICallBackOnSent callback, IAppMapStackCollectDataStructure parent,
			IAppMapStackCollectDataStructure child);

	public boolean isNodeTypeValid(String value);

	public boolean isParentLevel(String hierarchyLevel);

	/** Ages the uniqueness sets with the given time in milliseconds (the profile's when not positive). */
	public void startDataStructureAging(long aging);
}
