/*
 * Carries a localizable message, optionally with a detail string, for failures of the platform
 * monitor or its library; the more specific library failures extend it.
 */
package com.dorratra.introscope.agent.platform;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * The platform monitor or its native library cannot work.
 */
public class PlatformLibraryException extends ALocalizableException {
	public PlatformLibraryException(ILocalizableMessage message) {
		super(message);
	}

	public PlatformLibraryException(String detail, ILocalizableMessage message) {
		super(detail, message);
	}
}
