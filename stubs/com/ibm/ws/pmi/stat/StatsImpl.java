// Stand-in for the WebSphere PMI statistics group: the live statistics of one server component.
package com.ibm.ws.pmi.stat;

import java.util.ArrayList;

import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.ws.pmi.wire.WpdCollection;

public class StatsImpl implements WpdCollection
{
	private final String fName;
	private final ArrayList<WSStatistic> fStatistics = new ArrayList<WSStatistic>();
	private final ArrayList<StatsImpl> fSubCollections = new ArrayList<StatsImpl>();

	public StatsImpl(String name)
	{
		fName = name;
	}

	public synchronized void add(WSStatistic statistic)
	{
		fStatistics.add(statistic);
	}

	public synchronized void add(StatsImpl subCollection)
	{
		fSubCollections.add(subCollection);
	}

	public String getName()
	{
		return fName;
	}

	public synchronized WSStatistic[] getStatistics()
	{
		return fStatistics.toArray(new WSStatistic[fStatistics.size()]);
	}

	public synchronized ArrayList dataMembers()
	{
		return new ArrayList<WSStatistic>(fStatistics);
	}

	public synchronized ArrayList subCollections()
	{
		return new ArrayList<StatsImpl>(fSubCollections);
	}

	public String toString()
	{
		return fName + fStatistics.size() + "/" + fSubCollections.size();
	}
}
