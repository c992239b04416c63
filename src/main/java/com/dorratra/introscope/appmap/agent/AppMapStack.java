/*
 * Keeps one thread's app-map entries in a list used as a stack. An add records the component, its
 * parameters with nodeType taken out as the node type, and the current owner. A remove finds the
 * latest entry with that name, reports the edge from the entry just beneath it through the oracle,
 * and drops it with everything above it. pop drops entries without reporting.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.appmap.agent.trace.AUniqueCandidate;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One thread's app-map components of one stack type, outermost first. When a component that was
 * added under another one ends, the edge from that one to it, owned by the owner current when it
 * was added, goes to the oracle; only an edge the oracle finds new is sent, with its two nodes, and
 * a failed send makes it new again.
 */
public class AppMapStack implements IAppMapStack
{
	/**
	 * Parameter key taken out of the copied properties and kept as the node's type.
	 */
	private static final String kNodeTypeParameter = "nodeType";

	private final IAgent fAgent;
	private final String fLevel;
	private final String fOwnerType;
	private final List<Entry> fEntries = new ArrayList<Entry>();

	private static final class Entry
	{
		final String fComponent;
		final String fType;
		final Map fProperties;
		final IAppMapOwner fOwner;

		Entry(String component, Map properties, IAppMapOwner owner)
		{
			fComponent = component;
			// The parameters are copied, so removing nodeType here and adding end-time parameters
			// through the callback later leave the caller's map untouched.
			fProperties = new HashMap(properties);
			fType = (String) fProperties.remove(kNodeTypeParameter);
			fOwner = owner;
		}
	}

	public AppMapStack(IAgent agent, String level, String ownerType)
	{
		fAgent = agent;
		fLevel = level;
		fOwnerType = ownerType;
	}

	public void directAddMapComponent(String component, Map parameters)
	{
		IAppMapNameHelper names = AppMapNameHelperFactory.getNameHelper(fAgent, fOwnerType);
		// A null current owner is stored as the helper's null owner rather than as null.
		IAppMapOwner owner = names.peekCurrentOwnerName();
		fEntries.add(new Entry(component, parameters, (owner == null) ? names.getNullOwner() : owner));
	}

	/**
	 * Removes the component and those added after it; nothing if it is not on the stack. The
	 * callback adds the parameters known only at the end to its node; sent is told whether its
	 * edge reached the Enterprise Manager (false when there was none to send).
	 */
	public void directRemoveMapComponent(String component, IComponentParameterCallback callback, final IAppMapDecisionSupportBean.ICallBackOnSent sent)
	{
		// The search runs from the top, so when the same name appears twice the newest entry is
		// the one removed. A name that is not on the stack returns at once, and sent is not
		// called.
		int index = indexOf(component);
		if (index < 0)
			return;
		Entry entry = fEntries.get(index);
		// Parameters are added before the edge is reported, so the called node is sent with them.
		if (callback != null)
			callback.IComponentParameterCallback_addParameters(entry.fProperties);
		// Only an entry with another beneath it has a caller. Example: on [A, B, C], removing B
		// reports A to B and leaves [A], while removing A reports nothing and empties the stack.
		boolean handedOver = (index > 0) && reportEdge(fEntries.get(index - 1), entry, sent);
		while (fEntries.size() > index)
			fEntries.remove(fEntries.size() - 1);
		// When no edge was handed to the oracle, sent learns of it here; otherwise the edge
		// callback in reportEdge tells it.
		if (!handedOver && sent != null)
			sent.onSent(false);
	}

	/**
	 * Takes the component and those added after it off without reporting; nothing if it is not on
	 * the stack.
	 */
	public void pop(String component)
	{
		int index = indexOf(component);
		while (index >= 0 && fEntries.size() > index)
			fEntries.remove(fEntries.size() - 1);
	}

	/**
	 * Whether the component on top is the given one.
	 */
	public boolean isTop(String component)
	{
		return !fEntries.isEmpty() && fEntries.get(fEntries.size() - 1).fComponent.equals(component);
	}

	private int indexOf(String component)
	{
		for (int i = fEntries.size() - 1; i >= 0; i--)
		{
			if (fEntries.get(i).fComponent.equals(component))
				return i;
		}
		return -1;
	}

	/**
	 * @return false if the oracle did not find the edge new; else sent hears from the send
	 */
	private boolean reportEdge(Entry caller, Entry called, final IAppMapDecisionSupportBean.ICallBackOnSent sent)
	{
		final IAppMapDecisionSupportBean oracle = AppMapService.getOracleInstance();
		// The uniqueness key is the called entry's owner name, the level and both component names,
		// so the same pair of components under another owner counts as a new edge.
		final AUniqueCandidate candidate = AUniqueCandidate.getInstance(called.fOwner.getName(), fLevel, caller.fComponent, called.fComponent);
		if (!oracle.evaluateDependencyUniqueness(candidate))
			return false;
		// the edge runs from its tail (the caller) to its head (the one called)
		IAppMapStackCollectDataStructure tail = oracle.getNode(null, null, null, caller.fComponent, caller.fType, fLevel, false, caller.fProperties, caller.fOwner);
		IAppMapStackCollectDataStructure head = oracle.getNode(null, null, null, called.fComponent, called.fType, fLevel, false, called.fProperties, called.fOwner);
		List edges = new ArrayList();
		edges.add(oracle.getEdge(called.fOwner, head, tail, called.fOwner, caller.fOwner));
		// the edge's two nodes go first, without metrics; a failed send makes the edge new again
		Map nodes = new LinkedHashMap();
		// A LinkedHashMap keeps the tail ahead of the head when the nodes are sent.
		nodes.put(tail, new HashMap());
		nodes.put(head, new HashMap());
		oracle.reportMetrics(new IAppMapDecisionSupportBean.ICallBackOnSent()
		{
			public void onSent(boolean successfullySent)
			{
				if (!successfullySent)
					oracle.revertDependencyUniqueness(candidate);
			}
		}, nodes);
		// Both callbacks revert uniqueness on failure, but only this one, the edge's, passes the
		// result on to sent.
		oracle.reportEdge(new IAppMapDecisionSupportBean.ICallBackOnSent()
		{
			public void onSent(boolean successfullySent)
			{
				if (!successfullySent)
					oracle.revertDependencyUniqueness(candidate);
				if (sent != null)
					sent.onSent(successfullySent);
			}
		}, edges);
		return true;
	}
}
