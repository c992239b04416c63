/*
 * Exercises DataAccumulatorFactory directly: accumulators are fetched by metric name, fed, and
 * read back through harvest, which fills parallel name and value lists. The tests cover what each
 * kind reports across two harvests. They also check that a counter loses no increment while it is
 * harvested repeatedly, and how a malformed name or a name reused for another kind is handled.
 */
package com.dorratra.introscope.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.util.feedback.ApplicationFeedback;

public class DataAccumulatorFactoryTest
{
	private final DataAccumulatorFactory fFactory = new DataAccumulatorFactory(new ApplicationFeedback("test", false));

	/**
	 * Pairs the parallel lists as "name = value" in harvest order and renders them with
	 * List.toString, so each test compares a single string.
	 */
	private String harvest()
	{
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		fFactory.harvest(names, values);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++)
			lines.add(names.get(i) + " = " + values.get(i));
		return lines.toString();
	}

	@Test
	public void eachKindReportsItsIntervalValue()
	{
		// The same name yields the same accumulator, so both points go into one average.
		fFactory.safeGetIntegerAverageDataAccumulator("A|B:Average").IIntegerAggregatingDataAccumulator_recordDataPoint(10);
		fFactory.safeGetIntegerAverageDataAccumulator("A|B:Average").IIntegerAggregatingDataAccumulator_recordDataPoint(21);
		fFactory.safeGetIntegerFluctuatingCounterDataAccumulator("A|B:Concurrent").IIntegerFluctuatingCounterDataAccumulator_increment();
		fFactory.safeGetLongIntervalCounterDataAccumulator("A|B:Count").ILongIntervalCounterDataAccumulator_addSingleIncident();
		fFactory.safeGetStringEveryEventDataAccumulator("A|B:Event").IStringEveryEventDataAccumulator_addString("x");
		fFactory.safeGetStringEveryEventDataAccumulator("A|B:Event").IStringEveryEventDataAccumulator_addString("y");
		// The average of 10 and 21 is 31/2, reported as the integer 15; both event strings appear
		// as separate lines.
		assertEquals("[A|B:Average = 15, A|B:Concurrent = 1, A|B:Count = 1, A|B:Event = x, A|B:Event = y]", harvest());
		// With no new data, the average and event metrics are absent; the fluctuating counter
		// keeps its level of 1 and the interval counter restarts at 0.
		assertEquals("[A|B:Concurrent = 1, A|B:Count = 0]", harvest());
	}

	@Test
	public void noIncidentIsLostToAHarvestOnAnotherThread() throws InterruptedException
	{
		ILongIntervalCounterDataAccumulator counter = fFactory.safeGetLongIntervalCounterDataAccumulator("A:Count");
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++)
		{
			threads.add(new Thread(() -> {
				for (int i = 0; i < 200000; i++)
					counter.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}));
		}
		threads.forEach(Thread::start);
		long harvested = 0;
		boolean running = true;
		while (running)
		{
			// Liveness is read before harvesting, so the final pass runs after every thread has
			// ended and collects whatever remained.
			running = threads.stream().anyMatch(Thread::isAlive);
			List<String> values = new ArrayList<String>();
			fFactory.harvest(new ArrayList<String>(), values);
			// The counter is the only metric, so its value is element 0; each harvest returns the
			// incidents since the previous one.
			harvested += Long.parseLong(values.get(0));
		}
		// The sum must be exactly 4 × 200000 = 800000.
		assertEquals(4 * 200000, harvested);
	}

	@Test
	public void aBadlyFormedNameGivesAShutOffAccumulatorAndOneOfAnotherKindThrows() throws Exception
	{
		fFactory.safeGetLongIntervalCounterDataAccumulator("A:Count").ILongIntervalCounterDataAccumulator_addSingleIncident();
		// "A||B:C" has an empty segment; the safe getter returns a shut-off accumulator instead of
		// throwing.
		assertTrue(fFactory.safeGetLongAverageDataAccumulator("A||B:C").IDataAccumulator_isShutOff());
		try
		{
			fFactory.getLongIntervalCounterDataAccumulator("A||B:C");
			fail();
		}
		catch (BadlyFormedNameException e)
		{
			// expected
		}
		try
		{
			// "A:Count" is already an interval counter, so asking for a fluctuating counter under
			// that name throws.
			fFactory.getIntegerFluctuatingCounterDataAccumulator("A:Count");
			fail();
		}
		catch (ConflictingTypesException e)
		{
			// expected
		}
		// The rejected requests leave the existing counter working, and its single incident is
		// still harvested.
		assertFalse(fFactory.getLongIntervalCounterDataAccumulator("A:Count").IDataAccumulator_isShutOff());
		assertEquals("[A:Count = 1]", harvest());
	}
}
