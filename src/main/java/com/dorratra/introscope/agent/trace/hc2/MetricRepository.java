/*
 * Adapts one agent accumulator to IRepository. The kind chosen at construction fixes which
 * accumulator bind fetches and how record applies a value, and records are dropped until the
 * repository is bound.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IRepository;

/**
 * A repository over one of the agent's accumulators: an average of durations, a count of
 * incidents per interval, or a level that goes up and down.
 */
final class MetricRepository implements IRepository
{
	static final int kAverage = 0;
	static final int kIntervalCount = 1;
	static final int kLevel = 2;

	private final int fKind;
	private volatile IDataAccumulator fAccumulator;

	MetricRepository(int kind)
	{
		fKind = kind;
	}

	public synchronized void IRepository_bind(DataAccumulatorFactory factory, String metricName)
	{
		// Only the first bind takes effect, so a repository shared through the gatherer keeps the
		// first metric it was bound to.
		if (fAccumulator != null)
			return;
		// Any kind other than kAverage or kIntervalCount binds, and records, as a level.
		if (fKind == kAverage)
			fAccumulator = factory.safeGetIntegerAverageDataAccumulator(metricName);
		else if (fKind == kIntervalCount)
			fAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(metricName);
		else
			fAccumulator = factory.safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
	}

	public IDataAccumulator IRepository_getDataAccumulator()
	{
		return fAccumulator;
	}

	/**
	 * An average takes value as a duration, a count adds value incidents, a level goes up by one
	 * for a positive value and down by one for a negative one.
	 */
	public void IRepository_record(long value)
	{
		// The volatile field is read once, so the kind test and the cast use the same accumulator
		// without locking.
		IDataAccumulator accumulator = fAccumulator;
		if (accumulator == null)
			return;
		// Durations are clamped before the int cast: 3,000,000,000 ms records as 2,147,483,647.
		if (fKind == kAverage)
			((IIntegerAverageDataAccumulator) accumulator).IIntegerAggregatingDataAccumulator_recordDataPoint((int) Math.min(value, Integer.MAX_VALUE));
		else if (fKind == kIntervalCount)
		{
			// Each unit adds one incident: 3 adds three, and 0 or a negative value adds none.
			for (long i = 0; i < value; i++)
				((ILongIntervalCounterDataAccumulator) accumulator).ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
		else if (value > 0)
			((IIntegerFluctuatingCounterDataAccumulator) accumulator).IIntegerFluctuatingCounterDataAccumulator_increment();
		else if (value < 0)
			((IIntegerFluctuatingCounterDataAccumulator) accumulator).IIntegerFluctuatingCounterDataAccumulator_decrement();
	}
}
