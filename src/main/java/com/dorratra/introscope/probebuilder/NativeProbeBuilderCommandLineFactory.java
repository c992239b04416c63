/*
 * Static factory that always returns a JavaProbeBuilderCommandLine over the given arguments and
 * localizer, typed as the abstract command line.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.util.text.IStringLocalizer;

/**
 * Makes the command line of the platform this runs on: Java.
 */
public final class NativeProbeBuilderCommandLineFactory
{
	private NativeProbeBuilderCommandLineFactory()
	{
	}

	public static AProbeBuilderCommandLine newNativeProbeBuilderCommandLine(String[] args, IStringLocalizer localizer)
	{
		return new JavaProbeBuilderCommandLine(args, localizer);
	}
}
