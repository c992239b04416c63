/*
 * Reads every LeakHunter property once, checks and converts it, and keeps the result in a final
 * field, so a profile change takes effect only when a new settings object is made. The timeout is
 * given in minutes and stored in milliseconds: 30 becomes 1800000. A negative value stays
 * negative, and the controller treats zero or less as no timeout. The settings also keep the
 * feedback channel and localizer used to report bad values.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The LeakHunter settings read from the agent profile once, when the controller is made.
 */
public class LeakHunterSettings
{
	public static final String kEnableProperty = "introscope.agent.leakhunter.enable";
	public static final String kLeakSensitivityProperty = "introscope.agent.leakhunter.leakSensitivity";
	public static final String kCollectAllocationStackTracesProperty = "introscope.agent.leakhunter.collectAllocationStackTraces";
	public static final String kLogFileProperty = "introscope.agent.leakhunter.logfile.location";
	public static final String kTimeoutProperty = "introscope.agent.leakhunter.timeoutInMinutes";
	public static final String kIgnoreProperty = "introscope.agent.leakhunter.ignore";

	private static final int kDefaultLeakSensitivity = 5;
	private static final int kMaximumLeakSensitivity = 10;
	private static final String kDefaultLogFile = "../logs/LeakHunter.log";

	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final boolean fEnabled;
	private final int fLeakSensitivity;
	private final boolean fCollectAllocationStackTraces;
	private final String fLogFileName;
	private final long fTimeoutInMillis;
	private final BadCollectionFilter fBadCollectionFilter;

	public LeakHunterSettings(IAgent agent)
	{
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
		IndexedProperties properties = agent.IAgent_getIndexedProperties();

		// LeakHunter stays off unless the profile enables it.
		fEnabled = properties.safeGetBooleanProperty(kEnableProperty, false, fFeedback, fLocalizer);

		// the sensitivity indexes the detector's tables, so only 1 to 10 is taken
		int sensitivity = properties.safeGetPositiveIntProperty(kLeakSensitivityProperty, kDefaultLeakSensitivity, fFeedback,
			fLocalizer);
		// Example: a value of 12 is reported and replaced by 5, not clamped to 10.
		if (sensitivity > kMaximumLeakSensitivity)
		{
			fFeedback.warn(kLeakSensitivityProperty + " must be between 1 and " + kMaximumLeakSensitivity + "; using "
				+ kDefaultLeakSensitivity); // $NON-NLS-1$
			sensitivity = kDefaultLeakSensitivity;
		}
		fLeakSensitivity = sensitivity;

		fCollectAllocationStackTraces = properties.safeGetBooleanProperty(kCollectAllocationStackTracesProperty, false,
			fFeedback, fLocalizer);
		// A relative value, such as the default, is resolved later by LeakHunterLogFile against
		// the profile's location.
		fLogFileName = properties.getTrimmedProperty(kLogFileProperty, kDefaultLogFile);
		// 0 (the default) never stops tracking new objects
		fTimeoutInMillis = properties.getLongProperty(kTimeoutProperty, 0) * 60000L;

		String[] globs = properties.getAndCondenseAllTrimmedIndexedProperties(kIgnoreProperty);
		// A missing ignore list gives an empty array, so the filter always receives an array.
		fBadCollectionFilter = new BadCollectionFilter(globs == null ? new String[0] : globs);
	}

	public boolean isEnabled()
	{
		return fEnabled;
	}

	public int getLeakSensitivity()
	{
		return fLeakSensitivity;
	}

	public boolean collectAllocationStackTraces()
	{
		return fCollectAllocationStackTraces;
	}

	public String getLogFileName()
	{
		return fLogFileName;
	}

	public long getTimeoutInMillis()
	{
		return fTimeoutInMillis;
	}

	public BadCollectionFilter getBadCollectionFilter()
	{
		return fBadCollectionFilter;
	}

	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fFeedback;
	}

	public IStringLocalizer getStringLocalizer()
	{
		return fLocalizer;
	}
}
