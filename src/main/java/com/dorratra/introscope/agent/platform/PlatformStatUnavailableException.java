/*
 * A checked exception without a message, for a figure that cannot be read this time only.
 */
package com.dorratra.introscope.agent.platform;

/**
 * One statistic cannot be read now.
 */
public class PlatformStatUnavailableException extends Exception {
	public PlatformStatUnavailableException() {
		super();
	}
}
