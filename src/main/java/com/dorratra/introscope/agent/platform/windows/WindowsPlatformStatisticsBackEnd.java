/*
 * Declares the Java side of the native Windows statistics library, with each statistic read
 * through a native method. The constructor hands protocol version 3 to the shared back-end base
 * class. WindowsPlatformStatistics builds one back end, calls initialize right away and throws
 * PlatformLibraryException if it returns false, so counters are only read after a successful
 * initialize.
 */
package com.dorratra.introscope.agent.platform.windows;

import com.dorratra.introscope.agent.platform.ADefaultPlatformStatisticsBackEnd;
import com.dorratra.introscope.agent.platform.PlatformLibraryVersionMismatchException;
import com.dorratra.introscope.agent.platform.PlatformStatUnavailableException;

/**
 * Native back end of the platform statistics for Windows operating systems.
 */
public class WindowsPlatformStatisticsBackEnd extends ADefaultPlatformStatisticsBackEnd {

	/**
	 * The protocol version this Java class is written against; it is passed to the base class on
	 * construction.
	 */
	private static final int kExpectedWindowsPlatformStatsProtocolVersion = 3;

	
	public WindowsPlatformStatisticsBackEnd(String platformMonitorName) throws PlatformLibraryVersionMismatchException {
		super(platformMonitorName, kExpectedWindowsPlatformStatsProtocolVersion);
	}
	
	// ----------------------------------------------------------------------------------------------
	//		Interface Methods
	// ----------------------------------------------------------------------------------------------

	public int IPlatformStatisticsBackEnd_getProtocolVersion()
	{
		return getProtocolVersion();
	}

	/**
	 * Return the numeric protocol version this native DLL implements
	 */
	private native int getProtocolVersion();
	
	/**
	 * WindowsPlatformStatistics passes its fValidateCounter here, and a false result makes its
	 * constructor fail.
	 */
	public native boolean initialize(long validationPlatformStatsClassURLHashCode);
	
	public native void terminate();
	
	public native int getCPUCount() throws PlatformStatUnavailableException;
	
	/**
	 * The caller passes an int index widened to long, after an identity mapping from the
	 * zero-based CPU index.
	 */
	public native double getAggregateCPUUtilization(long osProcessorId) throws PlatformStatUnavailableException;
	
	public native double getProcessCPUUtilization() throws PlatformStatUnavailableException;

	public native int getProcessID() throws PlatformStatUnavailableException;
}
