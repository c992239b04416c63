/*
 * Only narrows the type, so that callers can tell an unsupported platform apart from other library
 * failures.
 */
package com.dorratra.introscope.agent.platform;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * The platform monitor does not support the platform the agent runs on.
 */
public class PlatformLibraryNotSupportedException extends PlatformLibraryException {
	public PlatformLibraryNotSupportedException(ILocalizableMessage message) {
		super(message);
	}
}
