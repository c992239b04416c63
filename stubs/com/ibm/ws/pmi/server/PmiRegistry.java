// Stand-in for the WebSphere PMI registry: the server's modules, their configuration and statistics.
package com.ibm.ws.pmi.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.ws.pmi.stat.StatsImpl;
import com.ibm.ws.pmi.wire.WpdCollection;

public class PmiRegistry
{
	private static final Map<String, PmiModuleConfig> sConfigs = new LinkedHashMap<String, PmiModuleConfig>();
	private static final Map<String, StatsImpl> sStats = new LinkedHashMap<String, StatsImpl>();
	private static boolean sDisabled;

	/**
	 * The server registers each module with the root collection of its statistics.
	 */
	public static synchronized void registerModule(String name, PmiModuleConfig config, StatsImpl stats)
	{
		sConfigs.put(name, config);
		sStats.put(name, stats);
	}

	public static synchronized void setDisabled(boolean disabled)
	{
		sDisabled = disabled;
	}

	public static synchronized boolean isDisabled()
	{
		return sDisabled;
	}

	/**
	 * One descriptor per registered module.
	 */
	public static synchronized DataDescriptor[] listMembers()
	{
		ArrayList<DataDescriptor> members = new ArrayList<DataDescriptor>();
		for (String name : sConfigs.keySet())
			members.add(new DataDescriptor(new String[] { name }));
		return members.toArray(new DataDescriptor[members.size()]);
	}

	/**
	 * Null for a module not registered.
	 */
	public static synchronized PmiModuleConfig getConfig(String moduleName)
	{
		return sConfigs.get(moduleName);
	}

	/**
	 * The collection at the descriptor's path, with its sub-collections when recursive; null when
	 * there is none or PMI is disabled.
	 */
	public static synchronized WpdCollection get(DataDescriptor descriptor, boolean recursive)
	{
		if (sDisabled)
			return null;
		String[] path = descriptor.getPath();
		StatsImpl current = sStats.get(path[0]);
		for (int i = 1; i < path.length && current != null; i++)
		{
			StatsImpl next = null;
			for (Object sub : current.subCollections())
			{
				if (((StatsImpl) sub).getName().equals(path[i]))
					next = (StatsImpl) sub;
			}
			current = next;
		}
		if (current == null || recursive)
			return current;
		StatsImpl flat = new StatsImpl(current.getName());
		for (Object statistic : current.dataMembers())
			flat.add((com.ibm.websphere.pmi.stat.WSStatistic) statistic);
		return flat;
	}
}
