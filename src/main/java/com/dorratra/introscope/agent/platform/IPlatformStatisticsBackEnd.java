package com.dorratra.introscope.agent.platform;

/**
 * The native side of a platform monitor.
 */
public interface IPlatformStatisticsBackEnd {
	/**
	 * The protocol version the native library implements.
	 */
	public int IPlatformStatisticsBackEnd_getProtocolVersion();
}
