/*
 * Checks, while a native back end is being built, that its library reports the protocol version
 * the subclass expects. If not, it throws a version mismatch exception that names the monitor and
 * both versions.
 */
package com.dorratra.introscope.agent.platform;

import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * The common part of the native back ends: the library loaded must implement the protocol version
 * the back end expects.
 */
public abstract class ADefaultPlatformStatisticsBackEnd implements IPlatformStatisticsBackEnd {
	protected ADefaultPlatformStatisticsBackEnd(String platformMonitorName, int expectedProtocolVersion)
		throws PlatformLibraryVersionMismatchException {
		// This runs the subclass's implementation before the subclass constructor body, so that
		// implementation must not depend on the subclass's own fields.
		int version = IPlatformStatisticsBackEnd_getProtocolVersion();
		if (version != expectedProtocolVersion)
			throw new PlatformLibraryVersionMismatchException(new FormattedLocalizableMessage(
				"Agent_Platform_Monitor_Library_Version_Mismatch_Message", platformMonitorName, Integer.valueOf(version),
				Integer.valueOf(expectedProtocolVersion)));
	}
}
