/*
 * Drives behaviors on an IntervalHeartbeat. A counted behavior stops after its count even though
 * it throws, and a disabled one waits to be enabled. A WaitAndExecuteBehavior repeats until
 * execute returns true, and a behavior slower than its period does not starve others. Each test
 * builds a fresh started heartbeat, with feedback off on a null stream and a localizer that
 * returns keys.
 */
package com.dorratra.util.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.text.IStringLocalizer;

public class HeartbeatTest
{
	private static IntervalHeartbeat startedHeartbeat()
	{
		IStringLocalizer localizer = new IStringLocalizer()
		{
			public String IStringLocalizer_getLocalizedString(String key)
			{
				return key;
			}

			public String IStringLocalizer_getFormattedLocalizedString(String key, String... arguments)
			{
				return key;
			}
		};
		// The tests never stop their heartbeats, so daemon threads keep them from holding the JVM
		// open.
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("test heartbeat", runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}, new ApplicationFeedback("test", new Module("test"), SeverityLevel.OFF, new PrintStream(OutputStream.nullOutputStream())) {}, localizer);
		heartbeat.start();
		return heartbeat;
	}

	@Test
	public void countedBehaviorRunsItsCountAndDisabledOneWaitsToBeEnabled() throws Exception
	{
		IntervalHeartbeat heartbeat = startedHeartbeat();
		CountDownLatch counted = new CountDownLatch(3);
		AtomicInteger countedRuns = new AtomicInteger();
		// The throw is reported rather than ending the behavior, so it still reaches its count of
		// 3.
		IRegisteredBehavior countedBehavior = heartbeat.addBehavior(now -> {
			countedRuns.incrementAndGet();
			counted.countDown();
			throw new IllegalStateException("reported, and the behavior stays on");
		}, "counted", true, 20L, true, 3);
		AtomicInteger disabledRuns = new AtomicInteger();
		CountDownLatch enabled = new CountDownLatch(1);
		IRegisteredBehavior disabled = heartbeat.addBehavior(now -> {
			disabledRuns.incrementAndGet();
			enabled.countDown();
		}, "disabled", false, 10L, true);

		assertTrue(counted.await(1, TimeUnit.SECONDS));
		// The 100 ms pause leaves time for a fourth run, so a count of exactly 3 shows the count
		// held and the behavior went inactive.
		Thread.sleep(100);
		assertEquals(3, countedRuns.get());
		assertFalse(countedBehavior.IRegisteredBehavior_isActive());
		// The disabled behavior never ran while off; once enabled, it runs within a second.
		assertEquals(0, disabledRuns.get());

		disabled.IRegisteredBehavior_setEnableState(true);
		assertTrue(enabled.await(1, TimeUnit.SECONDS));
		disabled.close();
	}

	@Test
	public void waitAndExecuteRunsUntilDone() throws Exception
	{
		IntervalHeartbeat heartbeat = startedHeartbeat();
		AtomicInteger runs = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(2);
		// No reference is kept, so the behavior must register itself with the heartbeat in its
		// constructor.
		new WaitAndExecuteBehavior(heartbeat, 20L, "until second run")
		{
			protected boolean execute()
			{
				done.countDown();
				// The method returns true on the second run, and the count staying at 2 after 100
				// ms shows that true ends the repeats.
				return runs.incrementAndGet() == 2;
			}
		};
		assertTrue(done.await(1, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals(2, runs.get());
	}

	@Test
	public void aBehaviorSlowerThanItsPeriodLeavesTheOthersTheirTurn() throws Exception
	{
		IntervalHeartbeat heartbeat = startedHeartbeat();
		// Each run sleeps 5 ms against a 1 ms period, so this behavior is always behind, yet
		// "other" must still run within a second.
		heartbeat.addBehavior(now -> {
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
			}
		}, "busy", true, 1L, true);
		CountDownLatch other = new CountDownLatch(1);
		heartbeat.addBehavior(now -> other.countDown(), "other", true, 10L, false);
		assertTrue(other.await(1, TimeUnit.SECONDS));
	}
}
