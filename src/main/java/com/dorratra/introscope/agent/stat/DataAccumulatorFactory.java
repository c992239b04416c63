/*
 * Maps each metric name to one accumulator, which is created on the first request for that name
 * and kept in the order of those requests. Every public getter funnels into get, which, under the
 * map's lock, either creates the accumulator, rejects a different kind by exact class, or updates
 * a constant's value. The safe variants catch name and type errors, log a warning and return a new
 * shut-off accumulator that is never registered, so harvest never reaches it. harvest copies the
 * registered accumulators under the lock, asks each one for its values outside the lock, and pairs
 * every value with the metric name.
 */
package com.dorratra.introscope.agent.stat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * The agent's registry of accumulators, one per metric name. Asking again for a name gives the
 * same accumulator. The get methods throw for a badly formed name or a name already used by
 * another kind; the safeGet methods log that and hand out a shut-off accumulator instead, so
 * they never return null.
 */
public class DataAccumulatorFactory
{
	/**
	 * Each kind code indexes kKindClasses and selects a case in create, so the two must stay
	 * aligned. If they drift apart, get reports a conflict for a repeat request of the correct
	 * type.
	 */
	private static final int kLongIntervalCounter = 0;
	private static final int kIntegerFluctuatingCounter = 1;
	private static final int kLongFluctuatingCounter = 2;
	private static final int kIntegerAverage = 3;
	private static final int kLongAverage = 4;
	private static final int kStringConstant = 5;
	private static final int kStringEveryEvent = 6;
	private static final int kIntegerAggregatingFluctuatingCounter = 7;
	private static final int kIntegerPercentage = 8;
	private static final int kLongConstant = 9;
	/**
	 * These classes are compared exactly with != in get, so a subclass such as IntegerPercentage
	 * is a kind of its own. Asking for an integer average under a name that holds a percentage
	 * therefore conflicts.
	 */
	private static final Class<?>[] kKindClasses = { LongIntervalCounter.class, IntegerFluctuatingCounter.class,
		LongFluctuatingCounter.class, IntegerAverage.class, LongAverage.class, StringConstant.class, StringEveryEvent.class,
		IntegerAggregatingFluctuatingCounter.class, IntegerPercentage.class, LongConstant.class };

	private final IModuleFeedbackChannel fFeedback;
	/**
	 * Keyed by the metric's attribute URL and guarded by locking on the map itself. Insertion
	 * order is the order harvest reports in.
	 */
	private final Map<String, ADataAccumulator> fAccumulators = new LinkedHashMap<String, ADataAccumulator>();

	public DataAccumulatorFactory(IModuleFeedbackChannel feedback)
	{
		fFeedback = feedback;
	}

	public ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String name)
		throws BadlyFormedNameException, ConflictingTypesException
	{
		return (ILongIntervalCounterDataAccumulator) get(name, kLongIntervalCounter, null);
	}

	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name)
	{
		return (ILongIntervalCounterDataAccumulator) safeGet(name, kLongIntervalCounter, null);
	}

	// a frontend's counter bumped from another thread (TIBCO jobs): a long interval counter
	public ILongIntervalCounterDataAccumulator safeGetFrontendLongIntervalCounterDataAccumulator(String name)
	{
		// Uses the same registry entry and kind as the plain safe getter; there is no separate
		// kind for frontends.
		return safeGetLongIntervalCounterDataAccumulator(name);
	}

	public IIntegerFluctuatingCounterDataAccumulator getIntegerFluctuatingCounterDataAccumulator(String name)
		throws BadlyFormedNameException, ConflictingTypesException
	{
		return (IIntegerFluctuatingCounterDataAccumulator) get(name, kIntegerFluctuatingCounter, null);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name)
	{
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerFluctuatingCounter, null);
	}

	// blame-stack accumulators
	public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(String name)
	{
		// A distinct kind, so a name first used here conflicts with an ordinary int fluctuating
		// counter, even though both are used through the same interface.
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerAggregatingFluctuatingCounter, null);
	}

	public IIntegerAverageDataAccumulator safeGetIntegerPercentageDataAccumulator(String name)
	{
		// Returned through the average interface, since IntegerPercentage extends IntegerAverage.
		return (IIntegerAverageDataAccumulator) safeGet(name, kIntegerPercentage, null);
	}

	public ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name)
	{
		return (ILongFluctuatingCounterDataAccumulator) safeGet(name, kLongFluctuatingCounter, null);
	}

	public IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String name)
	{
		return (IIntegerAverageDataAccumulator) safeGet(name, kIntegerAverage, null);
	}

	public ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String name)
	{
		return (ILongAverageDataAccumulator) safeGet(name, kLongAverage, null);
	}

	/**
	 * The constant takes value, also when it was known with another value before.
	 */
	public IStringConstantDataAccumulator safeGetStringConstantDataAccumulator(String name, String value)
	{
		return (IStringConstantDataAccumulator) safeGet(name, kStringConstant, value);
	}

	// the platform monitor's processor count: a constant reported as its decimal string
	public IStringConstantDataAccumulator safeGetIntegerConstantDataAccumulator(String name, int value)
	{
		// The value 4 is registered as the string constant "4". A name already used by a long
		// constant conflicts.
		return safeGetStringConstantDataAccumulator(name, String.valueOf(value));
	}

	// LeakHunter's allocation time: a constant of milliseconds since the epoch
	public ILongConstantDataAccumulator safeGetTimestampConstantDataAccumulator(String name, long value)
	{
		// The long travels as its decimal string and is parsed back in get or create, because
		// safeGet carries values only as strings.
		return (ILongConstantDataAccumulator) safeGet(name, kLongConstant, String.valueOf(value));
	}

	public IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String name)
	{
		return (IStringEveryEventDataAccumulator) safeGet(name, kStringEveryEvent, null);
	}

	/**
	 * Stops reporting the accumulator's metric; one not (or no longer) registered is ignored.
	 */
	public void removeDataAccumulator(IDataAccumulator accumulator)
	{
		synchronized (fAccumulators)
		{
			AgentMetric metric = accumulator.IDataAccumulator_getMetric();
			// The identity test means a shut-off accumulator, which is never put in the map,
			// cannot remove the registered one that has the same name. A null metric comes from a
			// badly formed name.
			if (metric != null && fAccumulators.get(metric.getAttributeURL()) == accumulator)
				fAccumulators.remove(metric.getAttributeURL());
		}
	}

	public void removeMetric(String name) throws BadlyFormedNameException, MetricNotFoundException
	{
		// Checked before locking, so a badly formed name throws BadlyFormedNameException rather
		// than MetricNotFoundException.
		AgentMetric.verifyValidMetricName(name);
		synchronized (fAccumulators)
		{
			// Removes whatever kind is registered. Accumulators already handed out keep working
			// but are no longer harvested, and a later request for the name creates a fresh one.
			if (fAccumulators.remove(name) == null)
				throw new MetricNotFoundException(new FormattedLocalizableMessage("Metric_Not_Found", name));
		}
	}

	/**
	 * How many metrics are reported now.
	 */
	public int getMetricCount()
	{
		synchronized (fAccumulators)
		{
			return fAccumulators.size();
		}
	}

	/**
	 * Adds one name and value per value each accumulator reports for the interval now ending, in
	 * the order the metrics were first asked for, and starts the next interval.
	 */
	public void harvest(List<String> names, List<String> values)
	{
		List<ADataAccumulator> accumulators;
		synchronized (fAccumulators)
		{
			// Copying under the lock lets each accumulator's own harvest run without holding the
			// map, so concurrent registrations wait only for the copy.
			accumulators = new ArrayList<ADataAccumulator>(fAccumulators.values());
		}
		List<String> reported = new ArrayList<String>();
		for (ADataAccumulator accumulator : accumulators)
		{
			// One scratch list is reused for every accumulator. Clearing it first keeps the
			// previous accumulator's values from being reported again under this name.
			reported.clear();
			accumulator.harvest(reported);
			for (String value : reported)
			{
				// The name is added once per value, so a string-every-event accumulator holding
				// three events yields three pairs with the same name.
				names.add(accumulator.IDataAccumulator_getMetric().getAttributeURL());
				values.add(value);
			}
		}
	}

	/**
	 * Whether the accumulator the metric belongs to is shut off. A metric that is not the
	 * registered accumulator's own belongs to one handed out shut off (over a conflicting type) or
	 * removed; no metric at all, to one made for a badly formed name.
	 */
	public boolean isShutOff(AgentMetric metric)
	{
		if (metric == null)
			return true;
		synchronized (fAccumulators)
		{
			ADataAccumulator accumulator = fAccumulators.get(metric.getAttributeURL());
			// Compares metric objects by identity. Each request builds a new AgentMetric, so only
			// the one held by the registered accumulator matches.
			return accumulator == null || accumulator.IDataAccumulator_getMetric() != metric || accumulator.IDataAccumulator_isShutOff();
		}
	}

	private IDataAccumulator get(String name, int kind, String value) throws BadlyFormedNameException, ConflictingTypesException
	{
		// Constructing the AgentMetric validates the name and throws BadlyFormedNameException.
		return get(new AgentMetric(name), kind, value);
	}

	private IDataAccumulator get(AgentMetric metric, int kind, String value) throws ConflictingTypesException
	{
		String name = metric.getAttributeURL();
		synchronized (fAccumulators)
		{
			ADataAccumulator accumulator = fAccumulators.get(name);
			// The first request wins: the kind given here fixes the name's type until the name is
			// removed.
			if (accumulator == null)
			{
				accumulator = create(kind, metric, false, value);
				fAccumulators.put(name, accumulator);
			}
			else if (accumulator.getClass() != kKindClasses[kind])
			{
				// Thrown only when the classes differ, and the existing accumulator is left
				// unchanged.
				throw new ConflictingTypesException(new FormattedLocalizableMessage("Metric_Conflicting_Types", name));
			}
			else if (kind == kStringConstant)
			{
				((StringConstant) accumulator).setValue(value);
			}
			else if (kind == kLongConstant)
			{
				((LongConstant) accumulator).setValue(Long.parseLong(value));
			}
			// A repeat request for the same non-constant kind returns the existing accumulator
			// untouched, so its counts and averages carry on.
			return accumulator;
		}
	}

	private IDataAccumulator safeGet(String name, int kind, String value)
	{
		// Declared outside the try so the conflict handler can give the shut-off accumulator the
		// parsed metric. It stays null when the name is badly formed.
		AgentMetric metric = null;
		try
		{
			metric = new AgentMetric(name);
			return get(metric, kind, value);
		}
		catch (BadlyFormedNameException e)
		{
			fFeedback.warn("Metric name \"" + name + "\" is badly formed; it is not reported"); // $NON-NLS-1$
			// Not registered, so callers may record into it freely and nothing is reported.
			return create(kind, null, true, value);
		}
		catch (ConflictingTypesException e)
		{
			fFeedback.warn("Metric \"" + name + "\" is already reported as another type; this use is not reported"); // $NON-NLS-1$
			// Not registered either. It keeps the conflicting metric object, which lets isShutOff
			// tell it apart from the registered one.
			return create(kind, metric, true, value);
		}
	}

	private static ADataAccumulator create(int kind, AgentMetric metric, boolean shutOff, String value)
	{
		// Maps kind codes to constructors. kStringEveryEvent falls to default, so any unlisted
		// code also yields a StringEveryEvent.
		switch (kind)
		{
			case kLongIntervalCounter:
				return new LongIntervalCounter(metric, shutOff);
			case kIntegerFluctuatingCounter:
				return new IntegerFluctuatingCounter(metric, shutOff);
			case kLongFluctuatingCounter:
				return new LongFluctuatingCounter(metric, shutOff);
			case kIntegerAverage:
				return new IntegerAverage(metric, shutOff);
			case kLongAverage:
				return new LongAverage(metric, shutOff);
			case kStringConstant:
				return new StringConstant(metric, shutOff, value);
			case kIntegerAggregatingFluctuatingCounter:
				return new IntegerAggregatingFluctuatingCounter(metric, shutOff);
			case kIntegerPercentage:
				return new IntegerPercentage(metric, shutOff);
			case kLongConstant:
				// value must hold a decimal long here; only the timestamp getter passes this kind.
				return new LongConstant(metric, shutOff, Long.parseLong(value));
			default:
				return new StringEveryEvent(metric, shutOff);
		}
	}
}
