/*
 * Schedules periodic callbacks on a single thread made by the given ThreadFactory. addBehavior
 * returns a handle whose calls change enablement, period or membership. Every change and every
 * addition takes this object's monitor and calls notifyAll, so the waiting thread scans again. The
 * thread picks the most overdue enabled behavior and advances its next run under the lock, then
 * calls it outside the lock. Behaviors can be added before start(), but none runs until start() is
 * called.
 */
package com.dorratra.util.heartbeat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * One thread that runs each added behavior on its own period, once start() has been called. A
 * behavior that throws is reported and stays on.
 */
public class IntervalHeartbeat
{
	/**
	 * Marks fRunsLeft for a behavior with no run limit. addBehavior turns every runCount of zero
	 * or less into this value.
	 */
	private static final int kUnlimitedRuns = -1;

	private final String fName;
	private final ThreadFactory fThreadFactory;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	/**
	 * Every registered behavior, enabled or not. It is guarded by this object's monitor, which
	 * beat() also waits on.
	 */
	private final List<RegisteredBehavior> fBehaviors = new ArrayList<RegisteredBehavior>();
	/**
	 * Set once by start() and never cleared, so a second call to start() returns at once.
	 */
	private Thread fThread;

	public IntervalHeartbeat(String name, ThreadFactory threadFactory, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		fName = name;
		fThreadFactory = threadFactory;
		fFeedback = feedback;
		fLocalizer = localizer;
	}

	/**
	 * Starts the heartbeat's thread; later calls do nothing.
	 */
	public synchronized void start()
	{
		if (fThread != null)
			return;
		fThread = fThreadFactory.newThread(new Runnable()
		{
			public void run()
			{
				beat();
			}
		});
		fThread.setName(fName);
		fThread.start();
	}

	/**
	 * @param enabled whether the behavior runs from the start, or only once it is enabled
	 * @param runNow whether the first run comes at once rather than one period from now
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean enabled, long periodInMillis, boolean runNow)
	{
		return addBehavior(runnable, name, enabled, periodInMillis, runNow, kUnlimitedRuns);
	}

	/**
	 * @param runCount the number of runs after which the behavior is taken off; zero or less
	 *        does not limit them
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean enabled, long periodInMillis, boolean runNow,
		int runCount)
	{
		long now = MasterClock.currentTimeMillis();
		// Example: with now = 1000, period 250 and runNow false, the first run is due at 1250. A
		// runCount of 3 stays 3, while 0 or -2 becomes kUnlimitedRuns.
		return add(new RegisteredBehavior(runnable, name, enabled, periodInMillis, runNow ? now : after(now, periodInMillis),
			(runCount > 0) ? runCount : kUnlimitedRuns));
	}

	/**
	 * @param firstRunInMillis the time of the first run, in milliseconds since the epoch
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean enabled, long periodInMillis, long firstRunInMillis)
	{
		return add(new RegisteredBehavior(runnable, name, enabled, periodInMillis, firstRunInMillis, kUnlimitedRuns));
	}

	/**
	 * time + period, kept from overflowing: a period of Long.MAX_VALUE means never.
	 */
	private static long after(long time, long period)
	{
		// Example: time 1000 with period Long.MAX_VALUE - 10 would overflow, so the result is
		// Long.MAX_VALUE. When beat() finds no earlier run, it treats that value as no deadline.
		return (period > Long.MAX_VALUE - time) ? Long.MAX_VALUE : time + period;
	}

	public void removeBehavior(IRegisteredBehavior behavior)
	{
		// Only closes the handle, so it does the same for a handle from any heartbeat.
		behavior.close();
	}

	private synchronized IRegisteredBehavior add(RegisteredBehavior behavior)
	{
		fBehaviors.add(behavior);
		// Wakes beat(), so that it sees a new behavior due sooner than the end of its current
		// wait.
		notifyAll();
		return behavior;
	}

	/**
	 * The heartbeat thread: waits for the next behavior that is due, runs it, and so on until the
	 * thread is interrupted.
	 */
	private void beat()
	{
		while (true)
		{
			RegisteredBehavior due;
			long now;
			// The scan and the bookkeeping for the chosen run happen under the monitor; the run
			// itself happens outside it.
			synchronized (this)
			{
				try
				{
					while (true)
					{
						now = MasterClock.currentTimeMillis();
						due = null;
						long next = Long.MAX_VALUE;
						for (RegisteredBehavior behavior : fBehaviors)
						{
							// A disabled behavior neither runs nor shortens the wait.
							if (!behavior.fEnabled)
								continue;
							if (behavior.fNextRun <= now)
							{
								// Among the due behaviors, the one with the earliest fNextRun runs
								// first. On a tie the one added earlier wins, because the list
								// keeps order. The others are still due on the next pass.
								if (due == null || behavior.fNextRun < due.fNextRun)
									due = behavior;
								continue;
							}
							next = Math.min(next, behavior.fNextRun);
						}
						if (due != null)
							break;
						// next - now is always positive, because only behaviors that are not yet
						// due set next. With no enabled future run, wait(0) sleeps until
						// notifyAll. Any wakeup leads to a fresh scan.
						wait((next == Long.MAX_VALUE) ? 0 : next - now);
					}
				}
				catch (InterruptedException e)
				{
					// An interrupt, which can only arrive here through wait, ends the thread. A
					// behavior due at that moment does not run.
					return;
				}
				// The next run counts from this pass's now, not from the old fNextRun, so a late
				// run shifts the schedule instead of catching up. Example: period 100, due at 500
				// and picked at 530 gives a next run at 630.
				due.fNextRun = after(now, due.fPeriod);
				// A limited behavior leaves the list before its last run. With 1 run left, the
				// count drops to 0 and the behavior is removed, but it still runs on this pass.
				if (due.fRunsLeft != kUnlimitedRuns && --due.fRunsLeft == 0)
					fBehaviors.remove(due);
			}
			try
			{
				// Runs outside the lock, so handle calls from other threads do not wait for a long
				// run. The behavior receives the same now that was used for scheduling.
				due.fRunnable.ITimestampedRunnable_execute(now);
			}
			catch (Throwable t)
			{
				// Any Throwable, errors included, is reported and the loop goes on. The behavior
				// stays registered, with its next run already advanced.
				fFeedback.error(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Heartbeat_Behavior_Failed", due.fName, fName), t);
			}
		}
	}

	/**
	 * Both the handle and the schedule state of one behavior. Every mutable field is read and
	 * written under IntervalHeartbeat.this.
	 */
	private final class RegisteredBehavior implements IRegisteredBehavior
	{
		final ITimestampedRunnable fRunnable;
		final String fName;
		boolean fEnabled;
		long fPeriod;
		long fNextRun;
		int fRunsLeft;

		RegisteredBehavior(ITimestampedRunnable runnable, String name, boolean enabled, long period, long firstRun, int runs)
		{
			fRunnable = runnable;
			fName = name;
			fEnabled = enabled;
			fPeriod = period;
			fNextRun = firstRun;
			fRunsLeft = runs;
		}

		public boolean IRegisteredBehavior_isActive()
		{
			synchronized (IntervalHeartbeat.this)
			{
				// Answers false after close, and also after a limited behavior has used its last
				// run.
				return fEnabled && fBehaviors.contains(this);
			}
		}

		public void IRegisteredBehavior_setEnableState(boolean enabled)
		{
			synchronized (IntervalHeartbeat.this)
			{
				// Only a change from disabled to enabled resets the next run, so enabling twice
				// keeps the schedule. Disabling leaves fNextRun as it was.
				if (enabled && !fEnabled)
					fNextRun = after(MasterClock.currentTimeMillis(), fPeriod);
				fEnabled = enabled;
				IntervalHeartbeat.this.notifyAll();
			}
		}

		public void IRegisteredBehavior_setPeriod(long periodInMillis)
		{
			synchronized (IntervalHeartbeat.this)
			{
				fPeriod = periodInMillis;
				// The old next run is dropped, even if it was sooner than the new one.
				fNextRun = after(MasterClock.currentTimeMillis(), periodInMillis);
				IntervalHeartbeat.this.notifyAll();
			}
		}

		public void close()
		{
			synchronized (IntervalHeartbeat.this)
			{
				// Removing a behavior that is no longer in the list, such as one whose runs are
				// used up, does nothing.
				fBehaviors.remove(this);
				IntervalHeartbeat.this.notifyAll();
			}
		}
	}
}
