/*
 * Creates a single process-wide controller on the first getController call and wires the parts
 * together. These are the settings read from the profile, the tracker and the ID factory, plus,
 * only when LeakHunter is enabled, the log file and a periodic check on the agent's common
 * heartbeat. The tracked-reference code reaches the controller through the static hand-off to
 * ATrackedLeakReference.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * The one LeakHunter of the agent: it holds the settings, the tracked references and the log file,
 * and checks every tracked object for leaks once per metric interval. New objects are tracked
 * until introscope.agent.leakhunter.timeoutInMinutes has passed (0: always); the ones already
 * tracked are checked as long as LeakHunter is enabled.
 */
public class LeakHunterController
{
	private static final String kIntervalSecondsProperty = "introscope.agent.metrics.intervalSeconds";
	private static final int kDefaultIntervalSeconds = 15;

	private static LeakHunterController sController;

	private final IAgent fAgent;
	private final LeakHunterSettings fSettings;
	private final PotentialLeakTracker fTracker;
	private final PotentialLeakIDFactory fIDFactory;
	private final long fStartInMillis;
	private LeakHunterLogFile fLogFile;

	public static synchronized LeakHunterController getController(IAgent agent)
	{
		// The agent passed to later calls is ignored; the first caller's agent is kept for the
		// life of the process.
		if (sController == null)
		{
			sController = new LeakHunterController(agent);
		}
		return sController;
	}

	private LeakHunterController(IAgent agent)
	{
		fAgent = agent;
		fSettings = new LeakHunterSettings(agent);
		fTracker = new PotentialLeakTracker();
		fIDFactory = new PotentialLeakIDFactory();
		// Start of the window for tracking new objects that shouldTrackNewReferences measures.
		fStartInMillis = System.currentTimeMillis();
		ATrackedLeakReference.setController(this);

		// When LeakHunter is disabled, fLogFile stays null and no check is scheduled, so
		// getLeakHunterLogFile returns null.
		if (fSettings.isEnabled())
		{
			fLogFile = new LeakHunterLogFile(agent, fSettings.getLogFileName());
			// Example: the default of 15 seconds gives a check every 15000 ms. The long multiplier
			// keeps the product from overflowing int.
			int intervalSeconds = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(kIntervalSecondsProperty,
				kDefaultIntervalSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
			agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable()
			{
				public void ITimestampedRunnable_execute(long nowInMillis)
				{
					fTracker.checkForLeaks(nowInMillis);
				}
			}, "LeakHunter", true, intervalSeconds * 1000L, false); // $NON-NLS-1$
			agent.IAgent_getModuleFeedback().info("LeakHunter is enabled, sensitivity " + fSettings.getLeakSensitivity()); // $NON-NLS-1$
		}
	}

	public boolean isEnabled()
	{
		return fSettings.isEnabled();
	}

	public boolean shouldTrackNewReferences()
	{
		long timeout = fSettings.getTimeoutInMillis();
		// Example: a 30-minute timeout is 1800000 ms, so new objects stop being tracked 30 minutes
		// after the controller was made. A timeout of zero or less never stops tracking.
		return isEnabled() && (timeout <= 0 || System.currentTimeMillis() - fStartInMillis < timeout);
	}

	public IAgent getAgent()
	{
		return fAgent;
	}

	public LeakHunterSettings getLeakHunterSettings()
	{
		return fSettings;
	}

	public LeakHunterLogFile getLeakHunterLogFile()
	{
		return fLogFile;
	}

	public PotentialLeakTracker getPotentialLeakTracker()
	{
		return fTracker;
	}

	PotentialLeakIDFactory getPotentialLeakIDFactory()
	{
		return fIDFactory;
	}
}
