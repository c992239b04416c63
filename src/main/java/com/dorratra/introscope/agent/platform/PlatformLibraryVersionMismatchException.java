/*
 * The default back end's constructor throws this subtype when the library's protocol version
 * differs from the expected one.
 */
package com.dorratra.introscope.agent.platform;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * The native library implements another protocol version than its Java back end expects.
 */
public class PlatformLibraryVersionMismatchException extends PlatformLibraryException {
	public PlatformLibraryVersionMismatchException(ILocalizableMessage message) {
		super(message);
	}
}
