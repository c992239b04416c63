/*
 * Routes each incoming slice to an average gatherer for its blame snapshot, created lazily in a
 * LinkedHashMap so iteration follows first-seen order. Only getGathererForBlameStackSnapshot and
 * gatherers() hold this object's lock over the map. Every bulk operation iterates a copy taken
 * under that lock and calls each gatherer outside it, so slices can keep arriving meanwhile.
 */
package com.dorratra.introscope.stat.gatherer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Gathers a metric's data apart for each blame stack it was taken under, one average gatherer
 * per snapshot; data taken without blame goes to the empty snapshot's.
 */
public class BlameHandlingGatherer implements IGatherer
{
	private final boolean fInteger;
	/**
	 * Keys compare by snapshot contents, so equal snapshots share one gatherer.
	 */
	private final Map<BlameStackSnapshot, LongAverageGatherer> fGatherers = new LinkedHashMap<BlameStackSnapshot, LongAverageGatherer>();

	/**
	 * @param integer whether the snapshots get IntegerAverageGatherers rather than LongAverageGatherers
	 */
	public BlameHandlingGatherer(boolean integer)
	{
		fInteger = integer;
	}

	/**
	 * The snapshot's gatherer, made empty the first time it is asked for; null stands for the
	 * empty snapshot.
	 */
	public synchronized IGatherer getGathererForBlameStackSnapshot(BlameStackSnapshot snapshot)
	{
		// Mapping null to the empty snapshot puts unblamed data in the same gatherer as data whose
		// snapshot is empty.
		BlameStackSnapshot key = (snapshot == null) ? BlameStackSnapshot.kEmptyBlameStackSnapshot : snapshot;
		LongAverageGatherer gatherer = fGatherers.get(key);
		if (gatherer == null)
		{
			// fInteger picks the subclass, and that choice makes each snapshot's gatherer accept
			// only slices of the matching type.
			gatherer = fInteger ? new IntegerAverageGatherer() : new LongAverageGatherer();
			fGatherers.put(key, gatherer);
		}
		return gatherer;
	}

	public void IGatherer_reinitialize()
	{
		for (LongAverageGatherer gatherer : gatherers())
			gatherer.IGatherer_reinitialize();
	}

	public void IGatherer_acceptAggregateTimeslicedValue(LongTimeslicedValue value) throws IncompatibleTypesException
	{
		getGathererForBlameStackSnapshot(value.getBlameStackSnapshot()).IGatherer_acceptAggregateTimeslicedValue(value);
	}

	/**
	 * Ends the interval of every snapshot's gatherer and returns the sum and the count of the data
	 * points it held; each gatherer is read and ended under its lock, so no data point recorded
	 * meanwhile is lost.
	 */
	public long[] endIntervalWithSumAndCount()
	{
		long sum = 0;
		long count = 0;
		for (LongAverageGatherer gatherer : gatherers())
		{
			// Holding the gatherer's lock across the three calls keeps a data point from landing
			// between the reads and endInterval. Example: gatherers with sum 30 over 3 points and
			// sum 10 over 1 point give {40, 4}.
			synchronized (gatherer)
			{
				sum += gatherer.getSum();
				count += gatherer.getDataPointCount();
				gatherer.endInterval();
			}
		}
		return new long[] { sum, count };
	}

	/**
	 * The sum of the snapshots' values (for counters, whose snapshots each hold a value).
	 */
	public long getTotal()
	{
		long total = 0;
		for (LongAverageGatherer gatherer : gatherers())
			total += gatherer.getLongValue();
		return total;
	}

	public void endInterval()
	{
		for (LongAverageGatherer gatherer : gatherers())
			gatherer.endInterval();
	}

	private synchronized List<LongAverageGatherer> gatherers()
	{
		// The copy lets callers iterate while new snapshots are being added.
		return new ArrayList<LongAverageGatherer>(fGatherers.values());
	}
}
