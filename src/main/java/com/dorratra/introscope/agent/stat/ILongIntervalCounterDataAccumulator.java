/*
 * An incident may name its blame stack. The no-argument form counts it under the empty snapshot,
 * and both add to the one reported count.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Counts incidents; each harvest reports the count since the last one and starts again at zero.
 */
public interface ILongIntervalCounterDataAccumulator extends IDataAccumulator
{
	public void ILongIntervalCounterDataAccumulator_addSingleIncident();

	public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot snapshot);
}
