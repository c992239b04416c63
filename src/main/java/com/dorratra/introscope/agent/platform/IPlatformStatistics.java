/*
 * Lists what pollers ask of a platform monitor: its name, a one-time initialization, the process
 * ID, the CPU count, and a get/reset pair of utilization figures for the current process and for
 * each processor. A figure fails with PlatformLibraryException when the library cannot work, or
 * with PlatformStatUnavailableException when only that figure is unreadable at the moment.
 */
package com.dorratra.introscope.agent.platform;

/**
 * A platform monitor: the process and CPU figures of the machine the agent runs on.
 * CPUs are addressed by their linear zero-based index; utilizations are percentages (0..100).
 */
public interface IPlatformStatistics {
	public String IPlatformStatistics_getName();

	public void IPlatformStatistics_initializePlatformSpecificStatistics() throws PlatformLibraryException;

	public long IPlatformStatistics_getProcessID() throws PlatformLibraryException, PlatformStatUnavailableException;

	public int IPlatformStatistics_getCPUCount() throws PlatformLibraryException, PlatformStatUnavailableException;

	public double IPlatformStatistics_getCPUUtilizationForCurrentProcess() throws PlatformLibraryException,
		PlatformStatUnavailableException;

	public void IPlatformStatistics_resetCPUUtilizationForCurrentProcess() throws PlatformLibraryException,
		PlatformStatUnavailableException;

	/**
	 * Maps a linear index to the processor's number as the OS names it, and declares no
	 * exceptions.
	 */
	public int IPlatformStatistics_mapLinearZeroBasedCPUIndexToOSName(int linearZeroBasedIndex);

	public double IPlatformStatistics_getAggregateCPUUtilizationForProcessor(int linearZeroBasedIndex)
		throws PlatformLibraryException, PlatformStatUnavailableException;

	public void IPlatformStatistics_resetAggregateCPUUtilizationForProcessor(int linearZeroBasedIndex)
		throws PlatformLibraryException, PlatformStatUnavailableException;
}
