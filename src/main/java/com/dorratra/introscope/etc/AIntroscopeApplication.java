/*
 * Base class that holds three collaborators fixed at construction and exposes them through
 * getters, for subclasses to pass up.
 */
package com.dorratra.introscope.etc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * A program of the product: its feedback channel, its texts and its version.
 */
public abstract class AIntroscopeApplication
{
	/**
	 * All three fields are final and set only by the constructor, so each getter returns the same
	 * object for the life of the application.
	 */
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final IVersion fVersion;

	/**
	 * @param longName the name shown in titles
	 * @param shortName the name shown in short messages
	 * @param isServer whether the program is a server
	 */
	protected AIntroscopeApplication(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IVersion version, String longName,
		String shortName, boolean isServer)
	{
		fFeedback = feedback;
		fLocalizer = localizer;
		fVersion = version;
	}

	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fFeedback;
	}

	public IStringLocalizer getStringLocalizer()
	{
		return fLocalizer;
	}

	public IVersion getVersion()
	{
		return fVersion;
	}
}
